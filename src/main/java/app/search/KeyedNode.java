/*
 * Links one numbered slot of an IncrementTable to the ResultExtractor stored there. It carries a
 * flag that can be switched and builds its key from the owner's name and the index.
 */
package app.search;

/**
 * One item "key~index" of a result group: the result set stored under that
 * index.
*/
public class KeyedNode
{
  private int index;
  private IncrementTable owner;
  private ResultExtractor content;
  private boolean flagged = false;

  public KeyedNode(int index, IncrementTable owner, int state, ResultExtractor content)
  {
    this.index = index;
    this.owner = owner;
    this.content = content;
    // The state is pushed into the extractor at once, so content must not be null.
    content.setState(state);
  }

  public int getIndex()
  {
    return index;
  }

  public ResultExtractor getContent()
  {
    return content;
  }

  public IncrementTable getOwner()
  {
    return owner;
  }

  public StringBuilder buildKey()
  {
    // Example: an owner named "news" with index 3 gives the key "news~3".
    StringBuilder key = new StringBuilder(owner.getName());
    key.append("~").append(index);
    return key;
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  public void setFlagged(boolean flagged)
  {
    this.flagged = flagged;
  }
}
