/*
 * Holds one search engine's settings as lists of SearchRecord entries, which may be nested inside
 * ListHolder groups, picked by an integer index through getChildren. Lookups and updates walk
 * these trees depth-first by key: setters store a value as a record's tag, and getters read a
 * record's first phrase or first label. registerTags turns the keys that are present into a state
 * code. applyTo either queues dependent jobs, or copies values into another engine and applies
 * that engine instead, and it tags type-1 records from their first phrase. buildSummary joins
 * labels and values into one string, and the selection flag is mirrored into an attached tree
 * node.
 */
package app.search;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The set of search phrases and values for one Search Engine.
 */

public class ConfigNode extends Base{
	/**
	 * Only setSelected changes this, and only for nodes with a non-empty group path.
	 */
	private boolean selected = false;
	
    private StringBuilder name = null;
    private StringBuilder iconName = null;
    private StringBuilder testComment = null;
    private StringBuilder testString = null;
    private StringBuilder groupPath = null;
    /**
     * Record lists returned by getChildren: index 0 is primary, 1 secondary, 2 tertiary, 4 extra
     * and 5 dependents, and index 3 or any other index gets the other list.
     */
    private Vector primaryChildren = new Vector(5,1);
    private Vector secondaryChildren = new Vector(5,1);
    private Vector tertiaryChildren = new Vector(5,1);
    private Vector otherChildren = new Vector(10,1);
    private ImageIcon icon = null;
    private Vector extraChildren = new Vector(5,1);
    private Vector dependents = new Vector(5,1);
    private TriStateNode treeNode = null;
    /**
     * Stays -1 until registerTags runs, which sets a value from 0 to 4 based on which keys are
     * present.
     */
    private int state = -1;
    /**
     * Set when another engine delegates to this one in applyTo; getIcon and getResolvedIconName
     * then take their result from it.
     */
    private ConfigNode parent = null;
    /**
     * Records whose query begins with this prefix are left out of buildSummary.
     */
    private static String tempPrefix = "tTg";

    /**
     * Keeps the caller's builders as given rather than copying them, and loads the icon at once,
     * so iconName must be usable when the constructor runs.
     */
    public ConfigNode(StringBuilder name, StringBuilder groupPath, StringBuilder iconName, StringBuilder testComment, StringBuilder testString) {
        this.name = name;
        this.groupPath = groupPath;
        this.iconName = iconName;
        this.testComment = testComment;
        this.testString = testString;
        loadIcon();
    }


    /**
     * When Text.isHttpUrl accepts the name, state is taken from the primary records. It is 2 when
     * both the count and page-number keys have values. Otherwise it is 0 when the start-number key
     * has a non-empty first value and a count exists, else 3 when the next-page key has a value,
     * else 1. A name that is rejected gives 4. For example, a count record holding 10 with no page
     * record skips 2, and a start record holding 1 then gives 0.
     */
    public void registerTags() {
    	if (Text.isHttpUrl(name)) {
	        // getIntFrom returns -1 only when no record with values exists for the key, so the -1
	        // tests below check whether the key is present, not the number itself.
	        int maxCount = getMaxCount();
	        int pageNo = getPageNo();
	        if ((maxCount != -1)&&(pageNo != -1)){
	            state = 2;
	        }else if ((getValueOrEmpty(resStartNoKey).length() > 0)&&(maxCount != -1) ) {
	            state = 0;
	        } else if (getValueOrEmpty(parsNextPageKey).length() > 0){
	            state = 3;
	        } else {
	            state = 1;
	        }
    	} else {
    		state = 4;
    	}
    }

    private void loadIcon(){
        try {
            // The path joins imagesDir, the icon name and .gif without adding a separator, so
            // imagesDir has to end with one.
            File imgFile = new File(imagesDir+iconName+".gif");
            // A missing file or a read error leaves the icon null instead of making construction
            // fail.
            if (!imgFile.exists()) {
                icon = null;
            } else {
                icon = new ImageIcon(ImageIO.read(imgFile));
        	}
        } catch (IOException e1) {
            icon = null;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public int selectedAsInt() {
        if (isSelected()) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setSelected(boolean selected) {
        // A node without a group path cannot be selected: the call is ignored and the tree node is
        // left unchanged.
        if ((groupPath == null) || (groupPath.length() == 0) ){
            return;
        }
        this.selected = selected;
        // Keeps the attached tree node's check mark in step with this flag, when a tree node is
        // attached.
        if (getTreeNode() != null) {
            getTreeNode().setChecked(selected);
        }
    }

    /**
     * Returns the engine found by SearchEngines.findEngineByKey for the uses-engine value, or this
     * node when that value is missing or empty.
     */
    public ConfigNode resolveTarget() {
        ConfigNode target = this;
        if (getValueOrEmpty(paramUsesEngineKey).length() > 0) {
            target = SearchEngines.findEngineByKey(getValueOrEmpty(paramUsesEngineKey));
        }
        return target;
    }

    /**
     * If there are dependents, this queues a child job on the queue's downloader, resets the queue
     * when its state is 0, and then still applies this node's own records. If there are no
     * dependents and a uses-engine value exists, it copies the primary values into target, makes
     * this node target's parent, applies target and returns target. In every other case it tags
     * the primary records, then the secondary ones when isBasicSearch is true or the tertiary ones
     * otherwise, and returns this node.
     */
    public ConfigNode applyTo(ConfigNode target, EngineQueue queue) {
        if (getChildren(5).size() > 0) {
            // A default of 0 makes getIntFrom return the first listed value; a missing key gives
            // -1, which is passed to Text.extractPart as it is.
            int index = getIntFrom(getChildren(5), sessionUrlTypeKey, 0);
            queue.getDownloader().queueChildJob(Text.extractPart(name, index), this, 5);
            if (queue.getState() == 0) {
            	queue.reset();
            }
        } else if (getValueOrEmpty(paramUsesEngineKey).length() > 0 ) {
            //copy values into the referred engine and apply it instead
            ConfigNode sharedEngine = target;
            copyValues(sharedEngine, 0);
            // From this point target reports this node's icon and icon name.
            sharedEngine.setParent(this);
            sharedEngine.applyTo(null, queue);
            return sharedEngine;
        }
        applyChildren(getChildren(0));
        if (isBasicSearch()) {
            applyChildren(getChildren(1));
        } else {
            applyChildren(getChildren(2));
        }
        return this;
    }

    /**
     * Walks the tree depth-first and gives each type-1 SearchRecord that has no tag its first
     * phrase as the tag. It returns false and stops at this level on the first such record that
     * has no phrases; a false from a nested group is ignored and the walk continues. Classes are
     * compared exactly, so a subclass of either type is only logged as unknown.
     */
    private boolean applyChildren(Vector values) {
        int n = values.size();
        Object child;
        for (int i=0; i<n; i++) {
            Class c;
        	child = values.elementAt(i);
        	c = child.getClass();
            try {
				if (c == Class.forName("app.search.ListHolder")) {
				    //flatten out tree of values
				    applyChildren(((ListHolder) child).getItems());
				} else if (c == Class.forName("app.search.SearchRecord")) {
				    SearchRecord record = (SearchRecord) values.elementAt(i);
				    if (record.getType() == 1) {
				        if (record.getTag() == null) {
				            //process normal values
				            Vector phrases = record.getPhrases();
				            if (phrases.size() == 0) {
				            	return false;
				            }
				            record.setTag((StringBuilder) (phrases.get(0)));
				        }
				    }
				} else {
					if (isDebugEnabled()) {
		            	logMessage(0, "Unknown Class");
		            }
		        }
			} catch (ClassNotFoundException e) {
		        printException(e);
			}
        }
        return true;
    }

    /**
     * Spaces are replaced in a copy, so the caller's builder is not changed. The value goes to the
     * secondary simple-search record; if that record is absent, it goes to the primary
     * search-string record. DownloadException reaches the caller only when both records are
     * absent.
     */
    public void setSearchString(StringBuilder searchString) throws DownloadException {
        searchString = fillSpaces(new StringBuilder(searchString));
        try {
            setChildValue(getChildren(1), simpSearchStringKey, searchString);
        } catch (DownloadException e) {
            setChildValue(getChildren(0), searchStringKey, searchString);
        }
    }

    /**
     * A missing start-number record throws before the count is set; a missing count record is only
     * logged, and only when debugging is on.
     */
    public void setResultCounts(int startNo, int count) throws DownloadException {
        setChildValue(getChildren(0), resStartNoKey, new StringBuilder("" + startNo));
        setResultsToGet(count);
    }

    /**
     * The missing-record exception is caught here, so despite the throws clause this method never
     * reports a failure to its caller.
     */
    public void setResultsToGet(int n) throws DownloadException {
        try {
            setChildValue(getChildren(0), noOfResToGetKey, new StringBuilder("" + n));
        } catch (DownloadException e) {
        	if (isDebugEnabled()) {
	            logMessage(0,"Unable to set tNoOfResToGet to "+ n);
	        }
        }
    }

    /**
     * Unlike setResultsToGet, a missing page-number record throws DownloadException.
     */
    public void setPageNo(int pageNo) throws DownloadException {
            setChildValue(getChildren(0), pageNoKey, new StringBuilder("" + pageNo));
    }

    /**
     * Stores value as the tag of the first record that findChild finds for key, nested groups
     * included; if there is no such record, a DownloadException naming the key is thrown.
     */
    private void setChildValue(Vector children, StringBuilder key, StringBuilder value) throws DownloadException {
        SearchRecord child = findChild(children, key);
        if (child != null) {
            child.setTag(value);
        } else {
            StringBuilder errorMessage = new StringBuilder().append("\"").append(key).append("\" not found");
            throw new DownloadException(errorMessage.toString());
        }
    }

    /**
     * Copies the first phrase of each top-level SearchRecord in list choice into the tag of
     * sharedEngine's record with the same key, skipping the uses-engine and URL records. Nested
     * ListHolder groups are not copied. A key missing from sharedEngine is printed and skipped,
     * and the remaining keys are still copied.
     */
    private void copyValues(ConfigNode sharedEngine, int choice) {
        Vector values = getChildren(choice);
        int n = values.size();
        for (int i=0; i<n; i++) {
            Class c = values.elementAt(i).getClass();
			try {
			    StringBuilder fieldKey;
			    SearchRecord record = null;
				if (c == Class.forName("app.search.ListHolder")) {
				    //flatten out tree of values
				    if (isDebugEnabled()) {
				    	logMessage(0, "Code not implemented to handle");
				    }
				} else if (c == Class.forName("app.search.SearchRecord")) {
				    record = (SearchRecord) values.elementAt(i);
				    fieldKey = record.getQuery();
				    // StringBuilder keeps Object's identity equals, so these exclusions, like
				    // every key match in this class, only match the very same shared key objects.
				    if (!fieldKey.equals(paramUsesEngineKey)&&!fieldKey.equals(urlKey)) {
				        Vector phrases = record.getPhrases();
				        StringBuilder fieldValue;
				        fieldValue = (StringBuilder)(phrases.get(0));
				        try {
				            sharedEngine.setChildValue(sharedEngine.getChildren(choice), fieldKey, fieldValue);
				            if (isDebugEnabled())
				            	{logMessage(0, "Setting Value "+fieldKey+"   "+ record.getWords()+ fieldValue);}
				        } catch (DownloadException e) {
				            printException(e);
				        }
                    }
                } else {
					if (isDebugEnabled()) {
		            	logMessage(0, "Unknown Class");
		            }
		        }
			} catch (ClassNotFoundException e) {
		        printException(e);
			}
        }
    }

    /**
     * Never returns null: a missing primary record, or one with no phrases, gives a new empty
     * builder.
     */
    private StringBuilder getValueOrEmpty(StringBuilder key) {
        StringBuilder value = getFirstValue(0, key);
        if (value!=null) {
           return value;
        }
        return new StringBuilder("");
    }

    /**
     * Same as getValueOrEmpty, but reads the record's first label instead of its first phrase.
     */
    private StringBuilder getLabelOrEmpty(StringBuilder key) {
        StringBuilder value = getFirstLabel(0, key);
        if (value!=null) {
           return value;
        }
        return new StringBuilder("");
    }

    public int getResultStartNo() {
        return getIntValue(resStartNoKey, 0);
    }

    /**
     * A default of 0 picks the first listed count; getMaxCount passes Integer.MAX_VALUE to pick
     * the last one.
     */
    public int getMinCount() {
        return getIntValue(noOfResToGetKey, 0);
    }

    public int getMaxCount() {
        return getIntValue(noOfResToGetKey, Integer.MAX_VALUE);
    }

    public int getCountWithDefault(int defaultValue) {
        return getIntValue(noOfResToGetKey, defaultValue);
    }

    public int getPageNo() {
        return getIntValue(pageNoKey, 0);
    }

    private int getIntValue(StringBuilder key, int defaultValue){
        return getIntFrom(getChildren(0), key, defaultValue);
    }

    /**
     * defaultValue does not act as a fallback here; it picks which number to take from the first
     * matching record's values. 0 gives the first value, Integer.MAX_VALUE gives the last, and any
     * other number gives the first value not below it, or the last value if none qualifies. With
     * values 10, 20 and 50: 0 gives 10, MAX_VALUE gives 50, 15 gives 20 and 60 gives 50. A missing
     * key gives -1, and a non-numeric value throws NumberFormatException.
     */
    public int getIntFrom(Vector children, StringBuilder key, int defaultValue) {
        int result;
        Vector values = findValues(children, key);
        if (values!=null) {
            result = Integer.parseInt(((StringBuilder) values.get(0)).toString());
            if (defaultValue==0) {
                return result;
            }
            if (defaultValue==Integer.MAX_VALUE) {
                return Integer.parseInt(((StringBuilder) values.get(values.size()-1)).toString());
            }
            for (int i=0;i<values.size(); i++) {
                result = Integer.parseInt(((StringBuilder) values.get(i)).toString());
                if (defaultValue<=result) {
                    return result;
                }
            }
        } else {
            return -1;
        }
        return result;
    }

    /**
     * Returns the first phrase of the first record with key in list choice, or null when that
     * record is missing or has no phrases; unlike findValues, it does not go on to later records
     * that do have phrases.
     */
    private StringBuilder getFirstValue(int choice, StringBuilder key) {
        SearchRecord child=null;
        StringBuilder result = null;
        child = findChild(getChildren(choice), key);
        if (child!=null&&child.getPhrases().size()>0) {
            result =(StringBuilder) child.getPhrases().get(0);
        }
        return result;
    }

    private StringBuilder getFirstLabel(int choice, StringBuilder key) {
        SearchRecord child=null;
        StringBuilder result = null;
        child = findChild(getChildren(choice), key);
        if (child!=null&&child.getWords().size()>0) {
            result =(StringBuilder) child.getWords().get(0);
        }
        return result;
    }

    /**
     * Depth-first search that returns the phrase list of the first record whose query is key and
     * that has at least one phrase. Matching records with no phrases are passed over, and null
     * means none was found.
     */
    private Vector findValues(Vector children, StringBuilder key) {
        int n = children.size();
        SearchRecord record = null;
        Vector result = null;
        for (int i=0; i<n; i++) {
        	Class c = children.elementAt(i).getClass();
            try {
            	if (c == Class.forName("app.search.ListHolder")) {
				    //flatten out tree of values
            		result = findValues(((ListHolder) children.elementAt(i)).getItems(), key);
				    if (result != null) {
				    	return result;
				    }
				} else if (c == Class.forName("app.search.SearchRecord")) {
				    record = (SearchRecord) children.elementAt(i);
				    if (record.getQuery().equals(key)&&record.getPhrases().size()>0) {
				        return record.getPhrases();
				    }
				} else {
					if (isDebugEnabled()) {
		            	logMessage(0, "Unknown Class");
		            }
		        }
			} catch (ClassNotFoundException e) {
				printException(e);
			}
        }
        return result;
    }

    /**
     * Depth-first search for the first record whose query is key, whether or not it has phrases. A
     * group is searched fully before the entries after it, and null means none was found.
     */
    public SearchRecord findChild(Vector children, StringBuilder key) {
        int n = children.size();
        SearchRecord record = null;
        SearchRecord result = null;
        for (int i=0; i<n; i++) {
        	Class c = children.elementAt(i).getClass();
            try {
            	if (c == Class.forName("app.search.ListHolder")) {
				    //flatten out tree of values
				    result = findChild(((ListHolder) children.elementAt(i)).getItems(),key);
				    if (result!= null) {
				        return result;
				    }
				} else if (c == Class.forName("app.search.SearchRecord")) {
				    record = (SearchRecord) children.elementAt(i);
				    if (record.getQuery().equals(key)) {
				        return record;
				    }
				} else {
					if (isDebugEnabled()) {
		            	logMessage(0, "Unknown Class");
		            }
		        }
			} catch (ClassNotFoundException e) {
				printException(e);
			}
        }
        return result;
    }

    /**
     * Joins the labels and values of the primary records, then the secondary ones, with no
     * separators; a label q= with the tag java adds q=java.
     */
    public StringBuilder buildSummary() {
        StringBuilder summary = new StringBuilder();
        appendChildren(getChildren(0), summary);
        appendChildren(getChildren(1), summary);
        return summary;
    }

    /**
     * Skips records whose query starts with tempPrefix. A record with labels adds its first label,
     * and the record is skipped if that label is null. A record with no labels is kept only when
     * it is the URL record. Each record that is kept then adds its tag, or its first phrase when
     * it has no tag.
     */
    private StringBuilder appendChildren(Vector children, StringBuilder summary) {
        int n = children.size();
        SearchRecord record = null;
        StringBuilder value = new StringBuilder(0);
        for (int i=0; i<n; i++) {
        	Class c = children.elementAt(i).getClass();
            try {
            	if (c == Class.forName("app.search.ListHolder")) {
				    //flatten out tree of values
				    appendChildren(((ListHolder) children.elementAt(i)).getItems(),summary);
				} else if (c == Class.forName("app.search.SearchRecord")) {
				    record = (SearchRecord) children.elementAt(i);
				    // An indexOf of 0 means the query begins with the prefix; a prefix that
				    // appears later in the query does not exclude the record.
				    if (record.getQuery().indexOf(tempPrefix)!=0) {
				        if (record.getWords().size()>0) {
				            StringBuilder word = (StringBuilder) record.getWords().get(0);
				            if (word!=null) {
				                summary.append((StringBuilder) record.getWords().get(0));
				            } else {
				            	continue;
				            }
				        } else if (!record.getQuery().equals(urlKey)) {
				            continue;
				        }
				        if (record.getTag()!=null) {
				            value = record.getTag();
				        } else if (record.getPhrases().size()>0) {
				            value = (StringBuilder) record.getPhrases().get(0);
				        }
				        if (value!=null && value.length()>0) {
				            summary.append(value);
			            }
			        }
				} else {
					if (isDebugEnabled()){
		            	logMessage(0, "Unknown Class");
		            }
		        }
			} catch (ClassNotFoundException e) {
				printException(e);
			}
        }
        return summary;
    }

    /**
     * Follows the parent chain to its root, so an engine applied on behalf of another shows the
     * icon of the engine that delegated to it.
     */
    public ImageIcon getIcon() {
        if (parent==null) {
            return icon;
        }
        return parent.getIcon();
    }

    public TriStateNode getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TriStateNode treeNode) {
        this.treeNode = treeNode;
    }

    public Vector getChildren(int i){
        switch (i) {
            case 0: return primaryChildren;
            case 1: return secondaryChildren;
            case 2: return tertiaryChildren;
            case 4: return extraChildren;
        }
        if (i==5)
            return dependents;
        return otherChildren;
    }

    public StringBuilder getGroupPath() {
        return groupPath;
    }

    public StringBuilder getName() {
        return name;
    }

    public StringBuilder getIconName() {
        return iconName;
    }

    /**
     * Goes up only one level: it returns the parent's own iconName, not the parent's resolved one.
     */
    public StringBuilder getResolvedIconName() {
        if (parent==null) {
            return iconName;
        } else {
            return parent.getIconName();
        }
    }

    public int getState() {
        return state;
    }

    public void setParent(ConfigNode parent) {
        this.parent = parent;
    }

    /**
     * Replaces each spaceString in text, in place, with the configured space filler, or with %20
     * when none is set. A filler made only of whitespace leaves text unchanged. The same builder
     * is returned.
     */
    public StringBuilder fillSpaces(StringBuilder text) {
        StringBuilder spaceFiller = getValueOrEmpty(paramSpaceFillerKey);
        if (spaceFiller.length() == 0){
            spaceFiller.append("%20");
        }
        if (spaceFiller.toString().trim().length() > 0){
            StringUtils.replaceAll(text,spaceString,spaceFiller);
        }
        return text;
    }

    /**
     * True whenever a cookie record exists in the primary tree, even if it has no labels or
     * phrases.
     */
    public boolean attachesCookie() {
        if (findChild(getChildren(0),paramAttachCookieKey)!=null) {
            return true;
        }
        return false;
    }

    /**
     * Drops the first character of the cookie record's first label; with no label, the empty
     * builder makes substring(1) throw StringIndexOutOfBoundsException.
     */
    public StringBuilder getCookieName() {
        StringBuilder tail = getLabelOrEmpty(paramAttachCookieKey);
        return new StringBuilder(tail.substring(1));
    }

}
