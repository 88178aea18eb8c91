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
  private KeyedNode parent = null;

  public ResultExtractor()
  {
  }

  /**
   * Set all entries to selected/unselected.
   * @param state True to select, false otherwise.
   */
  public void setAllSelected(boolean state)
  {
    DocumentSettings entry = null;
    int size = entries.size();
    for (int i = 0; i < size; i++)
    {
      entry = ((DocumentSettings)entries.elementAt(i));
      entry.setFlagged(state); 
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
    DocumentSettings entry = null;
    boolean changed = false;
    boolean inUse = false;
    while (entries.size() > 0)
    {
      entry = (DocumentSettings)entries.get(0);
      inUse = removeEntry(entry, null);
      changed = changed || inUse;
    }
    return changed;
  }

  /**
   * Remove the entry from the result set..
   * @param entry The object to be removed
   * @param parent The parent result extractor
   * @return True if the entry is still in use
  */
  public boolean removeEntry(DocumentSettings entry, ResultExtractor parent)
  {
    if (parent == null)
    {
      parent = entry.getParent();
    }
    if (entry.getRefCount() <=1)
    {
      // The last use of the entry is being deleted, so dispose properly
      // of the entry
      entry.decrementRefCount();
      entry.setDeleted(true);
      entries.remove(entry);
      setState(1);
      return false;
    }
    if (this != entry.getParent())
    {
      entry.decrementRefCount();
      entries.remove(entry);
      setState(1);
      entry.getParent().setState(1);
    }
    else
    {
      ResultManager.replaceInResult(entry, parent);
    }
    // The page is still in use
    return true;
  }

  /**
   * Move the result from the given result group to the current group.
   * @param entry The object to be moved
   * @param fromResult The container the entry is removed from. Nothing is
   * moved when it is the current container
   * @return The position of the entry in the current group, or -1 if it was
   * not added
  */
  public int moveEntry(DocumentSettings entry, ResultExtractor fromResult)
  {
    int pos = -1;
    ResultExtractor parentResult = entry.getParent();
    if (fromResult == this)
    {
      return pos;
    }
    if (parentResult != this)
    {
      pos = addEntry(entry);
      if (entry.getRefCount() <= 2)
      {
        entry.setParent(this);
      }
    }
    if (isDebugEnabled())
    {
      logMessage(0, " moving    From Parent this  " 
                  + entry.getContent() + "    " 
                  + parentResult.getName() 
                  + "   " + parentResult.getName() + "   "
                  + getName());
    }
    entry.decrementRefCount();
    fromResult.getEntries().remove(entry); 
    fromResult.setState(1);
 
    // Now establish file locations where move needs to take place
    StringBuilder fromFile = entry.getFilePath();
    if (fromFile != null && fromFile.length() != 0)
    {
      StringBuilder newPath = null;
      try
      {
        File targetDir = ResultManager.resultDirectory(this);
        // Append filename to path
        newPath = new StringBuilder(targetDir.getCanonicalPath());
        newPath.append(fromFile.substring(fromFile.lastIndexOf(fileSeparator)));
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
  public int addEntry(DocumentSettings entry)
  {
    int pos = -1;
    if (!getEntries().contains(entry))
    {
    	entry.incrementRefCount();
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
  public DocumentSettings findEntry(StringBuilder match)
  {
    DocumentSettings found = null;
    DocumentSettings tested = null;
    int size = entries.size();
    for (int i = 0; i < size; i++)
    {
      tested = (DocumentSettings) entries.elementAt(i);
      if (StringUtils.contentEquals(match, tested.getContent()))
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
  public DocumentSettings getEntry(StringBuilder name)
  {
    return getOrCreateEntry(name, null, null, null, -1, false, false, null);
  } 
  
  
  /**
   * Obtain the named entry, and optionally create it in case it does not
   * exist.
  */
  public synchronized DocumentSettings getOrCreateEntry(StringBuilder name, StringBuilder desc,
                                     StringBuilder sectionName, ConfigNode engine,
                                     int index, boolean create, 
                                     boolean dedupOnly,
                                     ResultDownloader dl)
  {
    StringBuilder lookup = name;
    DocumentSettings entry = null;
    boolean foundIt = false;
    if (isRemoveDuplicates())
    {
      lookup = StringUtils.afterLast(name, "/", getMatchFolders());
    }
    for (int i = 0; i < entries.size(); i++)
    {
      entry = ((DocumentSettings)entries.elementAt(i));
      if (StringUtils.contentEquals(isRemoveDuplicates() ? StringUtils.afterLast(entry.getContent(), "/", getMatchFolders()) : entry.getContent(), lookup))
      {
        entry.addEngine(sectionName, desc, engine, index);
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
  private int insertSorted(DocumentSettings entry)
  {
    double priority = entry.getPriority();
    int engineCount = entry.getSections().size();
    DocumentSettings current = null;
    for (int i = 0; i < entries.size(); i++)
    {
      current = (DocumentSettings)entries.get(i);
      if (current.getPriority() > priority)
      {
        entries.insertElementAt(entry, i);
        return i;
      }
      else if (current.getPriority() == priority)
      {
        if (current.getSections().size() <= engineCount)
        {
          entries.insertElementAt(entry, i);
          return i;
        }
      }
    }
    entries.addElement(entry);
    return entries.size() - 1;
  }

  private DocumentSettings createEntry(StringBuilder name, StringBuilder desc,
                                 StringBuilder sectionName, ConfigNode engine,
                                 int index, boolean create, 
                                 ResultDownloader dl)
  {
    DocumentSettings entry = ResultManager.findMatch(this, name);
    if (entry == null)
    {
      entry = new DocumentSettings(this, name, desc, sectionName, engine, index);
      if (!create || !isRemoveDeadUrls())
      {
        return entry;
      }
      try
      {
        dl.feedDownload(entry, 1);
        if (dl.getQueue().getState() == 2)
        {
          return null;
        }
        if (entry.getRequest() != null)
        {
          entry.setResult(entry.getRequest());
        }
      }
      catch (Exception e)
      {
        printException(e);
      }
    }
    else
    {
      entry.incrementRefCount();
    }
    return entry;
  }

  public StringBuilder getName()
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
   * @return Returns the group.
  */
  public IncrementTable getGroup()
  {
    return parent.getOwner();
  }

  /**
   * @return Return the parent.
  */
  public KeyedNode getParent()
  {
    return parent;
  }

  /**
   * @param parent The parent to set.
  */
  public void setParent(KeyedNode parent)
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
    name.append(getName());
    name.append(".rsx");
    return name;
  }
  
  public void deleteFile()
  {
    FileUtils.deleteStem(getFileName());
  }

  public void delete()
  {
    ResultManager.deleteResult(this, 0);
  }

  @Override
  public String toString()
  {
    return getName().toString();
  }
}
