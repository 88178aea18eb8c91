/*
 * Loads search engine definitions from the file at engineConfigPath into a shared static list and
 * manages which engines are selected. loadEngines(0) makes a first pass through readEngines, which
 * builds one ConfigNode per entry ended by ';'. Any other mode runs parseEngineFile, which looks
 * up those nodes by URL key and fills their child lists with SearchRecord values, so the first
 * pass must already have run. The remaining methods select, toggle or look up engines in that list
 * and refresh the TriStateNode tree under engineRoot.
 */
package app.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTree;

public class SearchEngines extends EngineTagNames {

    /**
     * Shared by every static method here. readEngines only appends to it, so calling
     * loadEngines(0) twice would add each engine again.
     */
    static private Vector engines = new Vector(50,50);
    static public JTree   engineTree = null;
    /**
     * Root of the selection tree. setAllSelected and mode-1 loading refresh from here after
     * changing engine selection.
     */
    static public TriStateNode engineRoot = new TriStateNode(new StringBuilder("Search Engines"));
   
    public SearchEngines () {
        // load the search engines
        loadEngines(0);
    }
    
    /**
     * Mode 0 builds the engine list. Any other value fills the already-built engines with records
     * and then refreshes the whole tree.
     */
    public static void loadEngines(int mode) {

        BufferedReader reader = null;
        
        StringBuilder errorMessage = new StringBuilder("Could not open search engine data file ");
        errorMessage.append(engineConfigPath);
        reader = FileUtils.openBufferedReader(engineConfigPath, errorMessage);
        // An unopened file leaves the engine list unchanged; the failure is reported only through
        // the message passed to FileUtils.
        if (reader == null) {
            return;
        }

        try {
            switch(mode) 
            {
                case 0:
                    readEngines(reader);
                    break;
                default:
                    parseEngineFile(reader);
                    engineRoot.updateSubtree(engineRoot);
                    break;
            }
        } catch(IOException e) {
            StringBuilder message = new StringBuilder("Error in reading engine data file ");
            message.append(engineConfigPath);
            logError(message);
        } finally {
            StringBuilder errorMsg = new StringBuilder("Error in closing engine data file ");
            errorMsg.append(engineConfigPath);
            FileUtils.closeReader(reader, errorMsg);
        }
    }
    
    /**
     * Collects keyed values line by line and turns them into one ConfigNode when a line containing
     * ';' ends the entry. Keys other than the five compared here are ignored.
     */
    private static void readEngines(BufferedReader reader) throws IOException {

        String          line            = null;
        StringBuilder   key             = null;
        StringBuilder   name            = null;
        StringBuilder   exampleNickName = null;
        StringBuilder   exampleComment  = null;
        StringBuilder   exampleString   = null;
        StringBuilder   group           = null;

        while((line = reader.readLine()) != null) {
            
            // Lines starting with "//" and empty lines are skipped before any tag parsing.
            if(line.startsWith("//") || line.length() == 0) {
                continue;
            }
            
            key = parseEngineTag(line);
            
            if(key != null){
                if (key.equals(urlKey)) {
                    name   = parseValue(line, false);
                }
                else if (key.equals(ignoreEngGroupKey)) {
                    group    = parseValue(line, false);
                } else if (key.equals(ignoreEngNickNameKey)) {
                    exampleNickName   = parseValue(line, false);
                } else if (key.equals(ignoreEngTestCommentKey)) {
                    exampleComment   = parseValue(line, false);
                }else if (key.equals(ignoreEngTestStringKey)) {
                    exampleString   = parseValue(line, false);
                }
            }
                    
            // The line that holds ';' is still parsed above first, so a value given on that same
            // line belongs to the entry being closed. An entry without a URL key is dropped, and
            // all fields are reset so nothing leaks into the next entry.
            if(line.indexOf(";") != -1) {
                if (name != null) {
                    engines.addElement(new ConfigNode(name, group, exampleNickName, exampleComment, exampleString));
                }
                
                name   = null;
                group = null;
                exampleString = null;
                exampleComment = null;
                exampleNickName = null;
            }
        }  
    }
    
    /**
     * Second pass over the file. Each URL key line must name an engine already loaded by
     * readEngines, since the lookup result is dereferenced. Every later line of that entry adds
     * one SearchRecord to a list of that engine, chosen by tag and bracket nesting.
     */
    public static void parseEngineFile(BufferedReader reader) throws IOException {

        String        line          = null;
        ConfigNode    engineData    = null;
        StringBuilder currentTag    = null;
        StringBuilder fieldName     = null;
        int           closings      = 0;
        // Stack of record lists by nesting level. lists[0] is the section list of the engine, and
        // lists[n] holds the items of the holder opened at level n, so at most four nested levels
        // fit.
        Vector[]      lists = {null, null, null, null, null};
        int           closedCount   = 0;
        SearchRecord  record        = null;
        
        while((line = reader.readLine()) != null) {
            
            int            type          = 0;
            StringBuilder  fieldValue    = null;
            
            if(line.startsWith("//") || line.length() == 0) {
                continue;
            }

            // Lines starting with "<tIgnore" carry no records for this pass.
            if(line.startsWith("<tIgnore")) {
                continue;
            }
            
            if ((currentTag = parseEngineTag(line)).equals(urlKey)) {
                fieldName   = parseValue(line, false);
                engineData  = findEngineByName(fieldName);
                // An engine is skipped when it is unselected but has a group path, or when its
                // state is anything other than -1. Lines are read until one ends with ';', which
                // consumes the rest of its entry.
                if ((!engineData.isSelected() && engineData.getGroupPath() != null) || engineData.getState() != -1) {
                    //skip the rest of this engine's entry
                    String skipped;
                    while((skipped = reader.readLine()) != null && !skipped.endsWith(";")) ;
                    continue;
                }
            }
            
            StringBuilder strPart = new StringBuilder(line);
            
            // Consumes leading '<' or '[' characters one at a time, then records the line once the
            // first other character is reached.
            while (true) {
                char bracket = strPart.charAt(0);
                
                if (bracket == '<' || bracket == '[') {
                    //some enclosures follow
                    if (strPart.charAt(1) == '<' || strPart.charAt(1) == '[') {
                        closings++;
                        
                        switch(bracket) {
                            case '<':
                                type        = 1;
                                break;
                            case '[':
                                type        = 0;
                                break;
                        }
                        ListHolder holder = new ListHolder(0);
                        lists[closings - 1].addElement(holder);
                        lists[closings] = holder.getItems();
                    } else {
                        switch(bracket) {
                            case '<':
                                type        = 1;
                                break;
                            case '[':
                                type        = 0;
                                break;
                        }
                    }
                    
                    // Drops exactly one leading bracket per iteration. The type left set is the
                    // one of the innermost bracket.
                    strPart.replace(0, 1, "");
                } else {
                    int idx = 0;
                    if(type == 0) {
                        // The closing bracket searched for matches the innermost opening: ']' for
                        // type 0 and '>' for type 1.
                        idx = strPart.indexOf("]");
                    } else {
                        idx = strPart.indexOf(">");
                    }
                    
                    strPart.replace(0, idx+1, "");

                    // A new section
                    if (closings == 0) {
                        if(currentTag.indexOf("Adv") != -1) {
                            lists[0] = engineData.getChildren(2);
                        } else if(currentTag.indexOf("Simp") != -1) {
                            lists[0]  = engineData.getChildren(1);
                        } else if(currentTag.indexOf("Pars") != -1) {
                            lists[0]  = engineData.getChildren(3);
                        } else if(currentTag.indexOf("Description") != -1) {
                            lists[0]  = engineData.getChildren(4);
                        } else if(currentTag.indexOf("Session") != -1) {
                            lists[0]  = engineData.getChildren(5);
                        } else {
                            lists[0]   =  engineData.getChildren(0);
                        }
                    }
                    
                    // The position of '=' after the first closing bracket is used as the number of
                    // levels to close. For "<<Tag>>=n:v;" the remainder is ">=n:v;", so
                    // closedCount is 1 and the level opened by "<<" is closed after this record.
                    closedCount = strPart.indexOf("=");
                    
                    // Start parsing for value
                    fieldName   = parseFieldName(line);
                    fieldValue  = parseValue(line, true);
                    
                    record = new SearchRecord(type, currentTag, fieldName, fieldValue);
                    
                    // When no list exists at the current level, the record is discarded and only a
                    // debug message is logged.
                    if(lists[closings] != null) {
                        lists[closings].addElement(record);
                    } else {
                        if(isDebugEnabled()) logMessage(0,"Error while parsing");
                    }
                    
                    // Each closed level is nulled, so a later double bracket must open a fresh
                    // holder before records can be added there.
                    for(int ii = 0; ii < closedCount; ii++) {
                        closings--;
                        lists[closings + 1] = null;
                    }

                    // A trailing ';' ends the engine entry, and the engine's tags are registered
                    // once its records are complete.
                    if(line.endsWith(";")) {
                        engineData.registerTags();
                    }
                    
                    // Each line yields at most one record.
                    break;
                }
            }
        }       
    }
    
    /**
     * Returns the first token after '<', or, if the line has no '<', the first token after '['.
     * For "<Adv>=x:y;" this gives "Adv". The text is resolved through getOrCreateTag on
     * tagsByName, and null is returned when the line has neither bracket.
     */
    private static StringBuilder parseEngineTag(String line) {

        boolean openingFound = false;
        String  tagName = "";
        StringTokenizer tokens;

        tokens = new StringTokenizer(line, "<>", true);

        while(tokens.hasMoreTokens()) {
            tagName = tokens.nextToken();

            if("<".equals(tagName)) {
               openingFound = true;
            } else if(openingFound) {
                break;
            }
        }

        if(openingFound == false) {
            tokens = new StringTokenizer(line, "[]", true);

            while(tokens.hasMoreTokens()) {
                tagName = tokens.nextToken();

                if ("[".equals(tagName)) {
                   openingFound = true;
                } else if(openingFound) {
                    break;
                }
            }
        }
        
        if(openingFound) {
            return getOrCreateTag(tagsByName, tagName);
        }

        return null;
    }
    
    /**
     * Returns the text between the first '=' and the first ':'; for "<Tag>=q:val;" that is "q". It
     * returns null when ">=:" appears, meaning the field name is empty.
     */
    private static StringBuilder parseFieldName(String line) {

        if(line.indexOf(">=:") > -1) {
            return null;
        }
        else
        {
            line = line.substring(line.indexOf("=") + 1, line.indexOf(":"));
            return new StringBuilder(line);
        }
        
    }
    
    /**
     * Returns the text after the first ':' up to, but not including, the last character of the
     * line; for "<Tag>=q:val;" that is "val". With cache set, an existing builder from valueMap
     * for the same text is returned instead of a new one.
     */
    private static StringBuilder parseValue(String line, boolean cache) {

        int len = line.length();
        
        line   = line.substring((line.indexOf(":") + 1), len - 1);
        
        if (cache) {
            StringBuilder value = (StringBuilder) valueMap.get(line);
        
            if (value != null) {
                return value;
            }
        }
        
        return new StringBuilder(line);
    }
    
    /**
    *
    *   Sets the selection of every engine below the given node.
    *
    */
    public static void setSelectedRecursive(TriStateNode theNode, boolean selected) {
        
        TriStateNode currentNode = null;
        Object       userObject  = null;
        Enumeration  children    = theNode.children();

        while(children.hasMoreElements()) {
            currentNode = (TriStateNode) children.nextElement();
            userObject  = currentNode.getUserObject();

            // Leaves must hold ConfigNode user objects. Inner nodes are only descended into, and
            // their own user objects are left unchanged.
            if(currentNode.isLeaf()) {
                ((ConfigNode) userObject).setSelected(selected);
                
            } else {
                setSelectedRecursive(currentNode, selected);
            }
        }
    }
    
    /**
     * Changes every loaded engine, not only the ones shown in the tree, then refreshes the display
     * from engineRoot.
     */
    public static void setAllSelected(boolean selected) {
        ConfigNode node = null;
        int        size  = engines.size();

        for(int ii = 0; ii < size; ii++) {
           node  = (ConfigNode) engines.elementAt(ii);
           node.setSelected(selected);
        }

        engineRoot.updateSubtree(engineRoot);
    }
    
    /**
     * Inverts the selection of every loaded engine regardless of theNode; theNode only limits
     * which subtree is refreshed.
     */
    public static void toggleAll(TriStateNode theNode) {
        ConfigNode node = null;
        int        size  = engines.size();

        for(int ii = 0; ii < size; ii++) {
           node  = (ConfigNode) engines.elementAt(ii);
           node.setSelected(!node.isSelected());
        }

        theNode.updateSubtree(theNode);
    }
    
    /**
     * Linear scan comparing contents. It returns the first engine whose name matches, or null when
     * none does.
     */
    public static ConfigNode findEngineByName(StringBuilder name) {

        int size = engines.size();
        ConfigNode engine = null;
        ConfigNode retEngine = null;

        for(int ii = 0; ii < size; ii++) {
           engine = (ConfigNode) engines.elementAt(ii);
           if(StringUtils.contentEquals(engine.getName(), name)) {
               retEngine = engine;
               engine = null;
               break;
           }
           engine = null;
        }

        return retEngine;
    }
    
    /**
     * Same scan as findEngineByName, but it compares the icon name with the key.
     */
    public static ConfigNode  findEngineByKey(StringBuilder key) {

        int size = engines.size();
        ConfigNode engine = null;
        ConfigNode retEngine = null;

        for(int ii = 0; ii < size; ii++) {
           engine = (ConfigNode) engines.elementAt(ii);
           if(StringUtils.contentEquals(engine.getIconName(), key)) {
               retEngine = engine;
               engine = null;
               break;
           }
           engine = null;
        }

        return retEngine;
   }

   /**
    * Stops at the first selected engine and returns false for an empty list.
    */
   public static boolean hasSelected() {

      Enumeration e = engines.elements();

      while(e.hasMoreElements()) {

         if(((ConfigNode) e.nextElement()).isSelected()) {

            return true;
         }
      }

      return false;
   }
   
   /**
    * Returns the shared list itself, so callers that modify it change the state of every method
    * here.
    */
   public static Vector getEngines() {
        return engines;
   }
}
