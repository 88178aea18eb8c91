package app.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTree;

public class SearchEngines extends EngineTagNames {

    static private Vector engines = new Vector(50,50);
    static public JTree   engineTree = null;
    static public TriStateNode engineRoot = new TriStateNode(new StringBuilder("Search Engines"));
   
    public SearchEngines () {
        // load the search engines
        loadEngines(0);
    }
    
    public static void loadEngines(int mode) {

        BufferedReader reader = null;
        
        StringBuilder errorMessage = new StringBuilder("Could not open search engine data file ");
        errorMessage.append(engineConfigPath);
        reader = FileUtils.openBufferedReader(engineConfigPath, errorMessage);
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
            reportError(message);
        } finally {
            StringBuilder errorMsg = new StringBuilder("Error in closing engine data file ");
            errorMsg.append(engineConfigPath);
            FileUtils.closeReader(reader, errorMsg);
        }
    }
    
    private static void readEngines(BufferedReader reader) throws IOException {

        String          line            = null;
        StringBuilder   key             = null;
        StringBuilder   keyValue        = null;
        StringBuilder   name            = null;
        StringBuilder   exampleNickName = null;
        StringBuilder   exampleComment  = null;
        StringBuilder   exampleString   = null;
        StringBuilder   engine          = null;

        while((line = reader.readLine()) != null) {
            
            if(line.startsWith("//") || line.length() == 0) {
                continue;
            }
            
            key = parseEngineTag(line);
            
            if(key != null){
                if (key.equals(urlKey)) {
                    keyValue = parseValue(line, false);
                    name   = keyValue;
                }
                else if (key.equals(ignoreEngGroupKey)) {
                    keyValue = parseValue(line, false);
                    engine   = keyValue;
                } else if (key.equals(ignoreEngNickNameKey)) {
                    keyValue = parseValue(line, false);
                    exampleNickName   = keyValue;
                } else if (key.equals(ignoreEngTestCommentKey)) {
                    keyValue = parseValue(line, false);
                    exampleComment   = keyValue;
                }else if (key.equals(ignoreEngTestStringKey)) {
                    keyValue = parseValue(line, false);
                    exampleString   = keyValue;
                }
            }
                    
            if(line.indexOf(";") != -1) {
                if (name != null) {
                    engines.addElement(new ConfigNode(name, engine, exampleNickName, exampleComment, exampleString));
                }
                
                name   = null;
                engine = null;
                exampleString = null;
                exampleComment = null;
                exampleNickName = null;
            }
        }  
    }
    
    public static void parseEngineFile(BufferedReader reader) throws IOException {

        String        szLine        = null;
        ConfigNode    engineData    = null;
        StringBuilder currentTag    = null;
        StringBuilder fieldName     = null;
        int           closings      = 0;
        Vector[]      lists = {null, null, null, null, null};
        int           cnt           = 0;
        SearchRecord  param         = null;
        
        while((szLine = reader.readLine()) != null) {
            
            int            type          = 0;
            StringBuilder  fieldValue    = null;
            
            if(szLine.startsWith("//") || szLine.length() == 0) {
                continue;
            }

            if(szLine.startsWith("<tIgnore")) {
                continue;
            }
            
            if ((currentTag = parseEngineTag(szLine)).equals(urlKey)) {
                fieldName   = parseValue(szLine, false);
                engineData  = findEngineByName(fieldName);
                if ((!engineData.isSelected() && engineData.getCode() != null) || engineData.getState() != -1) {
                    //skip the rest of this engine's entry
                    String str;
                    while((str = reader.readLine()) != null && !str.endsWith(";")) ;
                    continue;
                }
            }
            
            StringBuilder strPart = new StringBuilder(szLine);
            
            while (true) {
                char str = strPart.charAt(0);
                
                if (str == '<' || str == '[') {
                    //some enclosures follow
                    if (strPart.charAt(1) == '<' || strPart.charAt(1) == '[') {
                        closings++;
                        
                        switch(str) {
                            case '<':
                                type        = 1;
                                break;
                            case '[':
                                type        = 0;
                                break;
                        }
                        h holder = new h(0);
                        lists[closings - 1].addElement(holder);
                        lists[closings] = holder.getItems();
                    } else {
                        switch(str) {
                            case '<':
                                type        = 1;
                                break;
                            case '[':
                                type        = 0;
                                break;
                        }
                    }
                    
                    strPart.replace(0, 1, "");
                } else {
                    int idx = 0;
                    if(type == 0) {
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
                    
                    cnt = strPart.indexOf("=");
                    
                    // Start parsing for value
                    fieldName   = parseFieldName(szLine);
                    fieldValue  = parseValue(szLine, true);
                    
                    param = new SearchRecord(type, currentTag, fieldName, fieldValue);
                    
                    if(lists[closings] != null) {
                        lists[closings].addElement(param);
                    } else {
                        if(isDebugEnabled()) logMessage(0,"Error while parsing");
                    }
                    
                    for(int ii = 0; ii < cnt; ii++) {
                        closings--;
                        lists[closings + 1] = null;
                    }

                    if(szLine.endsWith(";")) {
                        engineData.registerTags();
                    }
                    
                    break;
                }
            }
        }       
    }
    
    private static StringBuilder parseEngineTag(String str) {

        boolean launchStartTagFound = false;
        String  launchName = "";
        StringTokenizer tokens;

        tokens = new StringTokenizer(str, "<>", true);

        while(tokens.hasMoreTokens()) {
            launchName = tokens.nextToken();

            if("<".equals(launchName)) {
               launchStartTagFound = true;
            } else if(launchStartTagFound) {
                break;
            }
        }

        if(launchStartTagFound == false) {
            tokens = new StringTokenizer(str, "[]", true);

            while(tokens.hasMoreTokens()) {
                launchName = tokens.nextToken();

                if ("[".equals(launchName)) {
                   launchStartTagFound = true;
                } else if(launchStartTagFound) {
                    break;
                }
            }
        }
        
        if(launchStartTagFound) {
            return getOrCreateTag(tagsByName, launchName);
        }

        return null;
    }
    
    private static StringBuilder parseFieldName(String str) {

        if(str.indexOf(">=:") > -1) {
            return null;
        }
        else
        {
            str = str.substring(str.indexOf("=") + 1, str.indexOf(":"));
            return new StringBuilder(str);
        }
        
    }
    
    private static StringBuilder parseValue(String str, boolean cache) {

        int len = str.length();
        
        str   = str.substring((str.indexOf(":") + 1), len - 1);
        
        if (cache) {
            StringBuilder value = (StringBuilder) valueMap.get(str);
        
            if (value != null) {
                return value;
            }
        }
        
        return new StringBuilder(str);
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

            if(currentNode.isLeaf()) {
                ((ConfigNode) userObject).setSelected(selected);
                
            } else {
                setSelectedRecursive(currentNode, selected);
            }
        }
    }
    
    public static void setAllSelected(boolean flag) {
        ConfigNode node = null;
        int        size  = engines.size();

        for(int ii = 0; ii < size; ii++) {
           node  = (ConfigNode) engines.elementAt(ii);
           node.setSelected(flag);
        }

        engineRoot.updateSubtree(engineRoot);
    }
    
    public static void toggleAll(TriStateNode theNode) {
        ConfigNode node = null;
        int        size  = engines.size();

        for(int ii = 0; ii < size; ii++) {
           node  = (ConfigNode) engines.elementAt(ii);
           node.setSelected(!node.isSelected());
        }

        theNode.updateSubtree(theNode);
    }
    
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

   public static boolean hasSelected() {

      Enumeration e = engines.elements();

      while(e.hasMoreElements()) {

         if(((ConfigNode) e.nextElement()).isSelected()) {

            return true;
         }
      }

      return false;
   }
   
   public static Vector getEngines() {
        return engines;
   }
}
