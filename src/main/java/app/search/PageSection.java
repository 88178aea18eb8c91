package app.search;

/**
 * This class stores one name/value combination that represents a section of
 * a page.
*/
public class PageSection extends Text implements Cloneable
{
  private StringBuilder name = null;
  private StringBuilder value = null;
  private String label = null;
  private ConfigNode engine;
  private int index; 
  
  /**
   * Constructor
   */
  public PageSection()
  {
  }
  
  /**
   * Constructor
   * @param name A name describing the section
   * @param value The section value
   * @param engine The engine of the section
   * @param index The index of the section
  */
  public PageSection(StringBuilder name, StringBuilder value, ConfigNode engine, int index)
  {
    this.name = name;
    setValue(value);
    this.engine = engine;
    this.index = index;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    return super.clone();
  }
 
  /**
   * @return Returns the value.
  */
  public StringBuilder getValue()
  {
    return value;
  }

  /**
   * @return Returns the name.
  */
  public StringBuilder getName()
  {
    return name;
  }
 
  /**
   * @return Returns the engine.
  */
  public ConfigNode getEngine()
  {
    return engine;
  }

  /**
   * @return Returns the index.
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * @param value The value to set.
   */
  public void setValue(StringBuilder value)
  {
    if (value != null)
    {
      // Remove line breaks
      StringUtils.replaceLineBreaksWithSpace(value);
      value = decodePercentEncoding(value);
    }
    this.value = value;
  }

  /**
   * @param name The name to set.
   */
  public void setName(StringBuilder name)
  {
    this.name = name;
  }

  public String getLabel()
  {
    return label;
  }
 
  public void setLabel(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    // the Filter's highlighted copy of the value while one is set
    String text = (engine == null ? "" : engine.getName() + ": ") + (name == null || name.length() == 0 ? "" : name + " - ")
        + (label == null ? value : label);
    return (label == null) ? text : htmlOpen + text + htmlClose;
  }

}
