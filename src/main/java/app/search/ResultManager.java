/*
 * Keeps every loaded search result in one static list of groups, each group holding result
 * extractors under integer indexes, and maps names of the form base~index.ext onto a group and an
 * index. Loading, creating and deleting all reach that list through the group name. findMatch
 * walks the same list with per-item flags that it clears first, so each item is searched at most
 * once per call. Temporary file names come from creating, and at once deleting, an "Sx"-prefixed
 * file under resultsDir.
 */
package app.search;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

public class ResultManager extends BaseRecord
{
	/**
	 * Holds IncrementTable groups in insertion order; every static method here reads or changes
	 * this one list, so a group added or removed is seen by all later lookups.
	 */
	private static Vector groups = new Vector(10,5);
	private final static DateFormat prefixDateFormat = new SimpleDateFormat("ddMMyyyy");
	private final static ResultManager INSTANCE= new ResultManager();

	public static ResultManager getInstance() {
		return INSTANCE;
	}
	




	private ResultManager() 
	{


	}

	/**
	 * Creates a temporary file in the directory of the page's extractor only to obtain an unused
	 * name, records its canonical path on the page and returns what setFilePath returns.
	 */
	public static StringBuilder assignTempFilePath(DocumentSettings page) throws IOException {
		File fileHandle = createTempFile(page.getExtension(), page);
		StringBuilder path = new StringBuilder(fileHandle.getCanonicalPath());
		fileHandle.delete();                       //Delete the temporary file.
		return page.setFilePath(path);
	}

	/**
	 * Works like assignTempFilePath but in the given directory, creating it first if needed. It
	 * returns only the part after the last separator, that is the prefix, the generated digits and
	 * the extension, with no directory.
	 */
	public static StringBuilder tempFileName(StringBuilder strpath, String extension) throws IOException
	{
		File dir = ensureDirectory(strpath);
		File fileHandle = createTempFileIn(extension, dir);
		String canonicalPath = fileHandle.getCanonicalPath();
		fileHandle.delete();                        
		int sepIdx = canonicalPath.lastIndexOf(fileSeparator.charAt(0));
		return new StringBuilder(canonicalPath.substring(sepIdx + 1));
	}

	public static File createTempFile(String extension, DocumentSettings page) throws IOException
	{
		return createTempFileIn(extension, resultDirectory(page.getParent()));
	}

	private static File createTempFileIn(String extension, File dir) throws IOException
	{
		if (extension == null || extension != null && !StringUtils.containsString(documentExtensions, extension))
			extension = ".html";
	
		try {
			// File.createTempFile creates a new empty file named prefix, generated number,
			// extension; the prefix is always ten characters, above the three the method requires.
			return File.createTempFile(newFilePrefix(), extension, dir);
		}
		catch (IOException ioExep)
		{
			StringBuilder sb = new StringBuilder(ioExep.getMessage());
			sb.append(":  Cant create file starting with prefix ");
			sb.append(newFilePrefix());
			sb.append(" extension ");
			sb.append(extension);
			sb.append(" in directory ");
			sb.append(dir);
			throw new IOException(StringUtils.copyContents(sb));
		}
	}

	private static String newFilePrefix()
	{
		// "Sx" plus day, month and four-digit year, so all files made on one day share the same
		// prefix.
		return "Sx" + prefixDateFormat.format(now());
	}
		
	/**
	 * No separator is inserted between resultsDir and the extractor name, so resultsDir has to end
	 * with one; loadStoredResults relies on the same by appending bare file names.
	 */
	public static File resultDirectory(ResultExtractor extractor) throws IOException
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append(resultsDir);
		sb.append(extractor.getName());
		return ensureDirectory(sb);
	}

	/**
	 * mkdirs also creates missing parent directories; a path that already exists is returned as
	 * is, even when it names a plain file.
	 */
	public static File ensureDirectory(StringBuilder path) throws IOException
	{
		File file = null;
		file = new File(StringUtils.copyContents(path));
		if (!file.exists())
		{
			if(!file.mkdirs())
				throw new IOException("Cant create directory " + path);
		}
		return file;		
	}	


	/* Returns a copy of the name with everything from "~" onwards removed.
	 * The stripped name is the key under which the result group is looked up.
	 */
	public static StringBuilder stripIndex(StringBuilder name)
	{
		StringBuilder sb = new StringBuilder(name);
		// For example "news~3.rsx" becomes "news"; a name without "~" is copied unchanged.
		int idx = name.indexOf("~");
		if (idx  > -1)
			sb.replace(idx, sb.length(), "");
		return sb;
	}
	
	/**
	 * Returns the number between "~" and the next ".", or -1 when there is no "~"; an empty or
	 * non-numeric part throws NumberFormatException. For "news~12.rsx" the dot at 7 cuts the copy
	 * to "news~12", "~" is at 4, and "12" parses to 12.
	 */
	private static int parseResultIndex(StringBuilder name)
	{
		int idx = -1;
		int dotIdx = -1;
		StringBuilder sb = new StringBuilder(name);
		dotIdx = name.indexOf(".", name.indexOf("~"));
		if (dotIdx > -1)
			sb.replace(dotIdx, sb.length(), "");
		idx = name.indexOf("~");
		if (idx  > -1)
		{
			String strIdx = sb.substring(idx + 1);
			idx = Integer.parseInt(strIdx);
		}
		return idx;
	}

	private static IncrementTable findGroup(StringBuilder strpath)
	{
		IncrementTable group = null;
		int jdx = 0;
		int grpsize = groups.size();
		for (jdx = 0; jdx < grpsize; jdx++)
		{
			group = (IncrementTable) groups.get(jdx);
			if (StringUtils.contentEquals(strpath, group.getName()))
				break;
			else
				group  = null;
		}
		return group;
	}

	/**
	 * Adds a new result to the group matching the given path,
	 * creating the group if none exists yet.
	 */
	public static synchronized ResultExtractor createResult(StringBuilder strpath, int state)
	{
		ResultExtractor newResult = null;
		IncrementTable group = null;
		newResult = new ResultExtractor();
		group = findGroup(strpath);
		if (group == null)
		{
			group = new IncrementTable(strpath, 0, state, newResult);
			groups.add(group);
		}
		else
		{
			int increment = group.getNextIncrement();
			group.addItem(increment, state, newResult);
		}
		return newResult;
	}

	/**
	 * Returns the existing extractor when the name's index is already held by its group. If not,
	 * it creates one when createOption is set, and otherwise returns null. Every extractor
	 * returned has had setState(state) applied. For "news~2.rsx" a new extractor keeps index 2;
	 * for "news.rsx" it gets the group's next increment.
	 */
	public static ResultExtractor loadResult(StringBuilder strpath, boolean purgeEnabled
											, int state, boolean createOption)
	{
		ResultExtractor extractor = null;
		IncrementTable group = null;
		StringBuilder groupName = stripIndex(strpath);
		int searchItemIndex = parseResultIndex(strpath);
		
		if (searchItemIndex != -1)  // Attempt to reload a file
		{
			group = findGroup(groupName);
			if (group != null)
			{
				extractor = group.getResult(searchItemIndex);
				if (extractor != null)
				{
					// With purgeEnabled the user must confirm discarding the loaded entries;
					// declining returns null and leaves the extractor and its state unchanged.
					if (purgeEnabled)
					{
						if (Dialogs.confirmMessage("File is already loaded. "
												+ "Reloading will discard all changes."))
						{
							extractor.removeAllEntries();
						}
						else 
							return null;
					}
					extractor.setState(state);
					return extractor;
				}
			}
		}
		// Also reached when the group exists but holds nothing under the index; group then still
		// refers to that group, so the new extractor joins it.
		if (createOption)
		{
			if (searchItemIndex != -1)
			{
				// keep the index the file was saved under
				extractor = new ResultExtractor();
				if (group == null)
					groups.add(new IncrementTable(groupName, searchItemIndex, state, extractor));
				else
					group.addItem(searchItemIndex, state, extractor);
			}
			else
			extractor = createResult(groupName, state);
			extractor.setState(state);
			return extractor;
		}
		return null;		
	}

	/**
	 * Mode 0 empties the extractor, deletes its file unless its state is 2, and at the end saves
	 * all remaining results if removeAllEntries returned true. Any other mode only detaches the
	 * extractor from its group. A group left with no items is dropped either way.
	 */
	public static void deleteResult(ResultExtractor extractor, int deleteMode)
	{
		boolean deleteResults = false;
		IncrementTable group = null;

		if (deleteMode == 0)
		{
			deleteResults = extractor.removeAllEntries();
			if (isDebugEnabled())
				logMessage(0, "delete fileName status     " + extractor.getName()
										+ "    " + extractor.getState());
			if (extractor.getState() != 2)
			{
				if (isDebugEnabled())
					logMessage(0, "deleteAll deleting      "
											+ extractor.getName());
				extractor.deleteFile();
			}
		}
		group = extractor.getGroup();
		if (group == null)
		{
			if (isDebugEnabled())
				logMessage(0, "File Not found to delete");
		}
		else
			group.removeItem(extractor.getParent());
		// If the group has no items left remove the group itself.
		if (group != null && group.getItems().size() == 0)  // Remove Group
	 		groups.remove(group);
		
		if ((deleteMode == 0) && deleteResults)
			saveAllResults(); // Save the remaining results
	}	
	
	/**
	 * Opens a ResultViewer on the extractors whose state is not 0, taken from the wrappers' user
	 * objects; nothing opens when none qualify. Each user object must be a ResultExtractor, or the
	 * cast fails.
	 */
	public static void saveResults(Vector nodeList)
	{
		ResultExtractor extractor = null;
		TreeNodeInfo wrapper = null;
		Vector newNodeList = null;
		
		newNodeList = new Vector(5,5);
		
		Enumeration elements = nodeList.elements();
		while(elements.hasMoreElements())
		{
			wrapper = (TreeNodeInfo) elements.nextElement();
			extractor = (ResultExtractor) wrapper.getUserObject();
			if (extractor.getState() != 0)
				newNodeList.add(extractor);
		}
		if (newNodeList.size() > 0)
			new ResultViewer(newNodeList);
	}
	
	/**
	 * Builds a new vector with the content of every item, in group order and then item order.
	 */
	public static Vector allResults()
	{
		Vector enteredNodes = null;
		Vector items = null;
		IncrementTable group = null;
		
		enteredNodes = new Vector(1,1);
		Enumeration elements = groups.elements();
		while (elements.hasMoreElements())
		{
			group = (IncrementTable) elements.nextElement();
			items = group.getItems();
			Enumeration  nestedEnum = items.elements();
			while (nestedEnum.hasMoreElements())
			{
				KeyedNode entry = (KeyedNode) nestedEnum.nextElement();

				enteredNodes.add(entry.getContent());
			}
		}
		return enteredNodes;
	}

	public static void saveAllResults()
	{
		ResultExtractor extractor = null;
		Vector list = null;
		
		list = new Vector(1,1);
		
		Enumeration elements = allResults().elements();
		while(elements.hasMoreElements())
		{
			extractor = (ResultExtractor) elements.nextElement();
			
			list.add(extractor);
		}
		if (list.size() > 0)
			new ResultViewer(list);
	}

	/**
	 * Makes sure resultsDir exists and hands each ".rsx" file in it to ProjectFileReader; a file
	 * that fails to read is logged and the loop goes on.
	 */
	public static void loadStoredResults()
	{
		String[] names = null;
		File directory = null;
		FilenameFilter filter = null;
		
		try {
			directory = ensureDirectory(resultsDir);
		} catch (IOException e) {
			StringBuilder message = new StringBuilder("Unable to create directory ");
			message.append(resultsDir).append(" for storing results");
			logError(message);
		}
		if (directory != null)
		{
			filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.endsWith(".rsx"));
				}};
			names = directory.list(filter);
			if (names != null)
			{
				StringBuilder strpath = new StringBuilder(resultsDir);
				int length = strpath.length();
				for (int idx = 0; idx < names.length; idx++)
				{
					try {
							strpath.append(names[idx]);
							new ProjectFileReader(strpath, false, null, false);
					} catch (IOException e) {
						StringBuilder message = new StringBuilder("Unable to read file ");
						message.append(names[idx]);
						logError(message);
					}
					// Cuts strpath back to resultsDir after every file, read or not, so the next
					// name is not appended to the previous one.
					strpath.replace(length, strpath.length(), "");
				}
			}
		}
	}

	//Accessors
	public static Vector getGroups() 
	{
		return groups;
	}

/**
 * Splits basePath with Tokenizer on " +" and returns true as soon as any token occurs anywhere in
 * the extractor's name.
 */
private static boolean containsTerm(ResultExtractor extractor, StringBuilder basePath)
{
	Tokenizer tokenizer = null;
	StringBuilder sb = null;
	
	sb = new StringBuilder(32);
	tokenizer = new Tokenizer(basePath, " +", false);
	while (tokenizer.hasMoreTokens())
	{
		sb.setLength(0);
		sb.append(tokenizer.nextToken());
		if (extractor.getName().indexOf(sb.toString()) > -1)
			return true;
	}
	return false;
}

/**
 * Tries each token of basePath as a whole group name and returns the first entry for targetUrl
 * found in such a group.
 */
private static DocumentSettings findByTerms(ResultExtractor extractor, StringBuilder targetUrl
								, StringBuilder basePath)
{
	DocumentSettings match = null;
	Tokenizer tokenizer = null;
	StringBuilder sb = null;
	
	sb = new StringBuilder(64);
	tokenizer = new Tokenizer(basePath, " +", false);
	while (tokenizer.hasMoreTokens())
	{
		sb.setLength(0);
		sb.append(tokenizer.nextToken());
		match = findInGroups(extractor, targetUrl, sb, false);
		if (match != null)
			return match;
	}
	return null;
}

/**
 * Searches in three widening passes: first the group named like the extractor without its index,
 * then groups named after single tokens of that name, then every group. Flags are cleared once at
 * the start, so an item already checked in an earlier pass is skipped in later ones.
 */
public static DocumentSettings findMatch(ResultExtractor extractor, StringBuilder targetUrl)
{
	DocumentSettings match = null;
	StringBuilder basePath = null;
	StringBuilder strippedPath = null;
	
	basePath = extractor.getName();
	strippedPath = stripIndex(basePath);
	resetFlags(false);
	match = findInGroups(extractor, targetUrl, strippedPath, false);
	if (match != null)
		return match;
	match = findByTerms(extractor, targetUrl, strippedPath);
	if (match != null)
		return match;
	return findInGroups(extractor, targetUrl, strippedPath, true);
}
	
	/**
	 * With matchTerms false only groups whose name equals basePathToFind are searched; with true
	 * every group is. Each visited item is flagged before it is checked, and the extractor passed
	 * in never matches itself.
	 */
	private static DocumentSettings findInGroups(ResultExtractor extractor, StringBuilder targetUrl
									, StringBuilder basePathToFind, boolean matchTerms)
	{
		Enumeration nestedEnum = null;
		KeyedNode entry = null;
		ResultExtractor resultExt = null;
		IncrementTable group = null;
		
		Enumeration elements = groups.elements();
		while (elements.hasMoreElements())
		{
			group = (IncrementTable) elements.nextElement();
			nestedEnum = group.getItems().elements();
			if (matchTerms || (StringUtils.contentEquals(group.getName(), basePathToFind)))
			{
				while (nestedEnum.hasMoreElements())
				{
					entry = (KeyedNode) nestedEnum.nextElement();
					if (entry.isFlagged())
						continue;
					entry.setFlagged(true);
					resultExt = entry.getContent();
					if (resultExt != extractor && resultExt.findEntry(targetUrl) != null)
						return resultExt.findEntry(targetUrl);
				}
			}
		}
		return null;
	}

	/**
	 * Returns 1 without asking when the group names are equal or a token of the second group's
	 * name occurs in the first extractor's name. Otherwise it shows "OK to All", "OK" and "Cancel"
	 * at 0, 1 and 2, with Cancel preselected, and returns the dialog's result. Both extractors
	 * must belong to a group.
	 */
	public static int confirmMerge(ResultExtractor extractor1, ResultExtractor extractor2)
	{
		IncrementTable group1 = null;
		IncrementTable group2 = null;
		int option = 0;
		StringBuilder sb = null;
		StringBuilder basePath1 = null;
		StringBuilder basePath2 = null;
		Object options[] = null;
		
		
		group1 = extractor1.getGroup();
		group2 = extractor2.getGroup();
		
		basePath1 = group1.getName();
		basePath2 = group2.getName();
		boolean proceed = false;
		if (basePath2.equals(basePath1))
			proceed = true;
		if (!proceed && containsTerm(extractor1, basePath2))
		{
			proceed = true;
		}
		if (!proceed)
		{
			options = new Object[3];
			options[0]= "OK to All";
			options[1]= "OK";
			options[2]= "Cancel";
			sb = new StringBuilder("No match between the selected result groups ");
			sb.append(basePath1).append(" and ").append(basePath2).append(".");
			sb.append(" Do you want to merge?");
			option = Dialogs.showOptions(sb.toString(), "", getMainFrame()
											, options, options[2]);
		}
		else
			option = 1;
		return option;
	}
	
	public static void markAll(boolean status)
	{
		ResultExtractor extractor = null;

		Enumeration elements = allResults().elements();
		while (elements.hasMoreElements())
		{
			extractor = (ResultExtractor) elements.nextElement();
			extractor.setAllSelected(status);
		}
	}
	
	private static void resetFlags(boolean state)
	{
		KeyedNode entry = null;
		IncrementTable group = null;
		Enumeration nestedEnum = null;
		
		Enumeration elements = groups.elements();
		while (elements.hasMoreElements())
		{
			group = (IncrementTable) elements.nextElement();
			nestedEnum = group.getItems().elements();
			while (nestedEnum.hasMoreElements())
			{
				entry = (KeyedNode) nestedEnum.nextElement();
				entry.setFlagged(state);
			}
		}
	}

	/**
	 * Deletes the file of each result that has no entries or has state 2, but leaves those results
	 * in their groups.
	 */
	public static void pruneEmptyResults()
	{
		ResultExtractor extractor = null;
		
		Enumeration elements = allResults().elements();
		while (elements.hasMoreElements())
		{
			extractor = (ResultExtractor) elements.nextElement();
			if (extractor.getEntries().size() == 0 || (extractor.getState() == 2))
				extractor.deleteFile();			
		}
	}
	
	public static boolean hasResults()
	{
		Enumeration elements = allResults().elements();
		while (elements.hasMoreElements())
			if (((ResultExtractor) elements.nextElement()).getState() != 0)
				return true;
		return false;
	}
	
	/**
	 * Calls moveEntry(page, fromResult) on the first result other than the page's own parent whose
	 * entries contain page, then stops; nothing happens if no such result exists.
	 */
	public static void replaceInResult(DocumentSettings page, ResultExtractor fromResult)
	{
		ResultExtractor extractor = null;
		
		Enumeration elements = allResults().elements();
		while (elements.hasMoreElements())
		{
			extractor = (ResultExtractor) elements.nextElement();
			//Ensure the host extractor is not being searched
			if ((extractor != page.getParent()) && extractor.getEntries().contains(page))
			{
				extractor.moveEntry(page, fromResult);
				break;
			}
		}
	}

}
