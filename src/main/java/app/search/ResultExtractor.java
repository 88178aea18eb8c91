package app.search;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the cached result entries of one result set, kept sorted by priority.
*/
public class ResultExtractor extends BaseRecord
{
  private Vector entries = new Vector(100, 25);
  private int state = 2;
  private ResultEntry parent = null;

  public ResultExtractor()
  {
  }

  /**
   * Set all entries to selected/unselected.
   * @param state True to select, false otherwise.
   */
  public void setAllSelected(boolean state)
  {
    CachedPage container = null;
    int size = entries.size();
    for (int i = 0; i < size; i++)
    {
      container = ((CachedPage)entries.elementAt(i));
      container.setSelected(state); 
    }
  }

  public Vector getEntries()
  {
    return entries;
  }

  public int getEntryCount()
  {
    return entries.size();
  }
  
  public boolean removeAllEntries()
  {
    CachedPage cached = null;
    boolean changed = false;
    boolean state = false;
    while (entries.size() > 0)
    {
      cached = (CachedPage)entries.get(0);
      state = removeEntry(cached, null);
      changed = changed || state;
    }
    return changed;
  }

  /**
   * Remove the entry from the result set..
   * @param entry The object to be removed
   * @param parent The parent result extractor
   * @return True if the entry is still in use
  */
  public boolean removeEntry(CachedPage entry, ResultExtractor parent)
  {
    if (parent == null)
    {
      parent = entry.getParent();
    }
    if (entry.getCount() <=1)
    {
      // The last use of the entry is being deleted, so dispose properly
      // of the entry
      entry.detach();
      entry.setDeleted(true);
      entries.remove(entry);
      setState(1);
      return false;
    }
    if (this != entry.getParent())
    {
      entry.detach();
      entries.remove(entry);
      setState(1);
      entry.getParent().setState(1);
    }
    else
    {
      FilterControls.replaceInResult(entry, parent);
    }
    // The page is still in use
    return true;
  }

  /**
   * Move the result from the given result group to the current group.
   * @param entry The object to be moved
   * @param targetResult The container the entry is removed from. Nothing is
   * moved when it is the current container
   * @return The position of the entry in the current group, or -1 if it was
   * not added
  */
  public int moveEntry(CachedPage entry, ResultExtractor targetResult)
  {
    int pos = -1;
    ResultExtractor sourceResult = entry.getParent();
    if (targetResult == this)
    {
      return pos;
    }
    if (sourceResult != this)
    {
      pos = addEntry(entry);
      if (entry.getCount() <= 2)
      {
        entry.setParent(this);
      }
    }
    if (isDebugEnabled())
    {
      logMessage(0, " moving    From Parent this  " 
                  + entry.getName() + "    " 
                  + sourceResult.getParentPath() 
                  + "   " + sourceResult.getParentPath() + "   "
                  + getParentPath());
    }
    entry.detach();
    targetResult.getEntries().remove(entry); 
    targetResult.setState(1);
 
    // Now establish file locations where move needs to take place
    StringBuilder fromFile = entry.getFilePath();
    if (fromFile != null && fromFile.length() != 0)
    {
      StringBuilder newPath = null;
      try
      {
        File targetDir = FilterControls.resultDirectory(this);
        // Append filename to path
        newPath = new StringBuilder(targetDir.getCanonicalPath());
        newPath.append(fromFile.substring(fromFile.lastIndexOf("\\\\")));
        newPath = normalizeSeparators(newPath);
      }
      catch (IOException e)
      {
        return pos;
      }
      entry.setFilePath(newPath);
      moveResultFiles(fromFile, newPath); 
    }
    return pos;
  }

  /**
   * Add the result to the list of entries managed by the current object.
  */
  public int addEntry(CachedPage entry)
  {
    int pos = -1;
    if (!getEntries().contains(entry))
    {
    	entry.markDirty();
      pos = insertSorted(entry);
      setState(1);
    }    
    return pos; 
  }

  /**
   * Locate a specific entry by name.
   * @param match The name to find.
   * @return The found entry, or null if it cannot be found.
  */
  public CachedPage findEntry(StringBuilder match)
  {
    CachedPage found = null;
    CachedPage tested = null;
    int size = entries.size();
    for (int i = 0; i < size; i++)
    {
      tested = (CachedPage) entries.elementAt(i);
      if (StringUtils.contentEquals(match, tested.getName()))
      {
        found = tested;
        break;
      }
    }
    return found;
  }

  /**
   * Obtain the named entry without the optional parameters.
  */
  public CachedPage getEntry(StringBuilder name)
  {
    return getOrCreateEntry(name, null, null, null, -1, false, false, null);
  } 
  
  
  /**
   * Obtain the named entry, and optionally create it in case it does not
   * exist.
  */
  public CachedPage getOrCreateEntry(StringBuilder name, StringBuilder desc,
                                     StringBuilder sectionName, Engine engine,
                                     int index, boolean create, 
                                     boolean dedupOnly,
                                     ResultDownloader dl)
  {
    StringBuilder lookup = name;
    CachedPage entry = null;
    boolean foundIt = false;
    if (isRooted())
    {
      lookup = StringUtils.afterLast(name, "/", getDepth());
    }
    for (int i = 0; i < entries.size(); i++)
    {
      entry = ((CachedPage)entries.elementAt(i));
      if (entry.getName().indexOf(lookup.toString()) > -1)
      {
        entry.update(sectionName, desc, engine, index);
        foundIt = true;
        entries.remove(entry);
        break;
      }
    }
    if (foundIt == false)
    {
      entry = createEntry(name, desc, sectionName, engine, index, create, dl);
    }
    if (entry != null)
    {
      insertSorted(entry);
    }
    if (dedupOnly && foundIt == true)
    {
      // When only deduplicating, an entry that already existed yields null
      return null;
    }
    
    return entry;
  }

  /*
   * locates position of insertion into the entries collections, and
   * inserts. Return position at which insertion took place.
  */
  private int insertSorted(CachedPage entry)
  {
    double priority = entry.getPriority();
    int size = entry.getSections().size();
    CachedPage current = null;
    for (int i = 0; i < entries.size(); i++)
    {
      current = (CachedPage)entries.get(i);
      if (current.getPriority() > priority)
      {
        entries.insertElementAt(entry, i);
        return i;
      }
      else if (current.getPriority() == priority)
      {
        if (current.getSections().size() <= size)
        {
          entries.insertElementAt(entry, i);
          return i;
        }
      }
    }
    entries.addElement(entry);
    return entries.size();
  }

  private CachedPage createEntry(StringBuilder name, StringBuilder desc,
                                 StringBuilder sectionName, Engine engine,
                                 int index, boolean create, 
                                 ResultDownloader dl)
  {
    CachedPage entry = FilterControls.findMatch(this, name);
    if (entry == null)
    {
      entry = new CachedPage(this, name, desc, sectionName, engine, index);
      if (!create || !isDownloadEnabled())
      {
        return entry;
      }
      try
      {
        dl.feedDownload(entry, 1);
        if (dl.getQueue().getStatus() == 2)
        {
          return null;
        }
        if (entry.getWorker().notifyNext())
        {
          entry.setResult(entry.getWorker().getTask());
        }
      }
      catch (Exception e)
      {
        printException(e);
      }
    }
    else
    {
      entry.markDirty();
    }
    return entry;
  }

  public StringBuilder getParentPath()
  {
    return parent.buildKey();
  }
 
  
  /**
   * @return Returns the state.
  */
  public int getState()
  {
    return state;
  }

  /**
   * @param state The state to set.
  */
  public void setState(int state)
  {
    if (state == -1)
    {
      return;
    }
    if (this.state == 2 && 
        state == 1)
    {
      return;
    }
    this.state = state;
  }

  /**
   * @return Returns the library.
  */
  public ResultGroup getLibrary()
  {
    return parent.getOwner();
  }

  /**
   * @return Return the parent.
  */
  public ResultEntry getParent()
  {
    return parent;
  }

  /**
   * @param parent The parent to set.
  */
  public void setParent(ResultEntry parent)
  {
    this.parent = parent;
  } 

  /**
   * Return the path where this object is saved to disk, built from the
   * parent path.
  */
  public StringBuilder getFileName()
  {
    StringBuilder name = new StringBuilder(resultsDir);
    name.append(getParentPath());
    name.append(".rsx");
    return name;
  }
  
  public void deleteFile()
  {
    FileUtils.deleteStem(getFileName());
  }

  public void markDirty()
  {
    FilterControls.deleteResult(this, 0);
  }
}
