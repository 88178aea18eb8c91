package app.search;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SearchFilter extends SearchPanelBase {

    static private Vector      highlightWords = new Vector(5, 1);
    static public  Vector      pendingItems   = null;
    static public  String      searchText     = null;
    static public  boolean     matchFound     = false;
    static private FileOutputStream bfos;

    @Override
    public DocumentSettings getSettings() {

        return null;
    }

    public static void applyFilterAction(int calling, Vector filteredItems) {

        switch(calling) {
            case 0:
            case 1:
                DocumentSettings boundNode;
                int filteredCnt = filteredItems.size();
                TreeNodeInfo  info;

                if(filteredCnt == 0) {
                    Dialogs.showInfo("No results matching the filter criteria !!!");
                    return;
                }

                for(int cont = 0; cont < filteredCnt; cont++) {
                    info  = (TreeNodeInfo) filteredItems.get(cont);
                    boundNode = info.getGroup();
                    if(boundNode != null) {
                        if(boundNode.isFlagged()) {
                            TreeActions.getTree().setNodeChecked(true, info.getTreePath());
                        } else {
                            TreeActions.getTree().setNodeChecked(false, info.getTreePath());
                        }
                    }
                }

                if(calling == 1) {
                    CrawlerController.downloadPages(filteredItems, "No results matching the filter criteria !!!", true,-1);
                }

                return;
            case 2:

                ResultManager.markAll(false);
                TreeActions.getTree().setFilterMode(false);
                TreeActions.getTree().removeSelectionPaths(TreeActions.getTree().getSelectionPaths());
            default:

                return;
        }
    }

    public static Vector collectFilterResults() {

        Enumeration      treeNodes = TreeActions.getRootNode().children();
        Enumeration      groupNodes;
        DocumentSettings documentData;
        DefaultMutableTreeNode groupNode;
        DefaultMutableTreeNode tmp;
        Vector           filtered = new Vector(5,5);

        while(treeNodes.hasMoreElements()) {
            tmp         = (DefaultMutableTreeNode) treeNodes.nextElement();
            groupNodes  = tmp.children();

            while(groupNodes.hasMoreElements()) {
                groupNode    = (DefaultMutableTreeNode) groupNodes.nextElement();
                documentData = (DocumentSettings) groupNode.getUserObject();

                if(documentData.isFlagged()) {
                    if(isDebugEnabled()) {
                        logMessage(0,"Filter found  ");
                    }

                    filtered.add(new TreeNodeInfo(new TreePath(groupNode.getPath()), documentData, null));
                }
            }
        }

        return filtered;
    }

    public void filterEntries(int scope) {

        BufferedInputStream fis;
        StringBuilder    rtfSentence = null;
        StringBuilder    tmp = new StringBuilder(512);
        Enumeration      elements;
        DocumentSettings srcSettings;
        PageSection     info;
        TreeNodeInfo     tmpTreeNodeInfo;
        int              ii = 0;
        StringBuilder    fullPathFileName = null;
        boolean          selected         = false;
        boolean          found            = false;

        while(ii < pendingItems.size()) {
            selected      = false;
            matchFound    = false;
            tmpTreeNodeInfo = (TreeNodeInfo) pendingItems.get(ii);

            if(tmpTreeNodeInfo.getUserObject2() instanceof DocumentSettings) {
                srcSettings = (DocumentSettings) tmpTreeNodeInfo.getUserObject2();

                filter: {
                    switch(scope) {
                        case 1:
                            fullPathFileName = srcSettings.getFilePath();

                            if(fullPathFileName != null && fullPathFileName.length() > 0) {
                                if((srcSettings.getExtension().toString().toLowerCase()).startsWith(".htm")) {
                                    StringBuilder openErrorMessage = new StringBuilder("Cannot open the Cache file  ");
                                    openErrorMessage.append(srcSettings.getFilePath());
                                    fis = FileUtils.openInputStream(fullPathFileName, openErrorMessage);

                                    if(fis == null) {
                                        break filter;
                                    }

                                    try {
                                        fullPathFileName = srcSettings.getTempFile(true);
                                        if(fullPathFileName == null) {
                                            break filter;
                                        }

                                        if(isDebugEnabled()) {
                                            logMessage(0,"File Ext " + fullPathFileName);
                                        }

                                        StringBuilder outputErrorMessage = new StringBuilder("Could not open the downloaded file  ");
                                        outputErrorMessage.append(fullPathFileName);
                                        bfos = FileUtils.openOutputStream(fullPathFileName, outputErrorMessage);

                                        if(bfos == null) {
                                            break filter;
                                        }

                                        rtfSentence = null;

                                        if(srcSettings.getAge() > 0) {
                                            rtfSentence = new StringBuilder(((int) (srcSettings.getAge() * 1.05d)));
                                        } else {
                                            rtfSentence = new StringBuilder(32000);
                                        }

                                        parseStream(fis, 2, rtfSentence);
                                    } finally {
                                        FileUtils.closeQuietly(fis);
                                        FileUtils.closeQuietly(bfos);
                                    }
                                } else {
                                    StringBuilder msg = new StringBuilder("Filtering can be done only for html files. Cannot filter file ");
                                    msg.append(srcSettings.getFilePath());
                                    reportError(msg);
                                }

                                selected = matchFound;

                                if(!selected) {
                                    break filter;
                                }
                            } else {
                                StringBuilder msg = new StringBuilder("Downloaded file not available for URL ");
                                msg.append(srcSettings.getContent());
                                reportError(msg);
                                break filter;
                            }

                            break;
                        default:
                            break;
                    }

                    // the sections are matched for every scope, also after a successful file filter
                    elements = srcSettings.getEngines().elements();

                    for(int j = 0; elements.hasMoreElements(); j++) {
                        info  = (PageSection) elements.nextElement();
                        tmp.setLength(0);
                        tmp.append(info.getValue());
                        found = matchExpression(tmp, searchText, 1);

                        if(found) {
                            info.setLabel(highlightMatches(tmp).toString());
                        }

                        selected = (selected?selected:found);
                    }
                }

                if(selected) {
                    ii++;
                } else {
                    pendingItems.remove(ii);
                }

                if(selected) {
                    srcSettings.setFlagged(selected);
                }

                tmp.setLength(0);
            } else {
                ii++;
            }
        }
    }

    /**
    * Evaluates an expression of '-' and '+' terms and quoted groups against the text.
    * The words that matched are kept for highlighting.
    */
    public boolean matchExpression(StringBuilder textLine, String expression, int escape) {

        String         replaceExpression = "";
        String         searchText        = expression;
        int            start             = 0;
        boolean        result            = false;
        boolean        match             = false;
        boolean        negated;

        // a recursion (escape 0) keeps the words matched before it
        if(escape != 0) {
            highlightWords.removeAllElements();
        }

        while(searchText.length() > 0) {
            if(isDebugEnabled()) {
                logMessage(2,"  " + replaceExpression + " " + searchText);
            }

            start = searchText.indexOf(45);

            // a '-' inside a quoted phrase is a hyphen: the quoted group before it is taken first
            if(start > -1 && (searchText.indexOf('\"') == -1 || searchText.indexOf('\"') > start)) {
                replaceExpression = extractOperand(searchText, start);
                searchText = removeTerm(replaceExpression, searchText, (char) '\u002d');
                negated    = findMatch(replaceExpression, textLine, (char) '\u002d');

                if(negated) {
                    return false;
                }

                result = true;
            } else {
                start = searchText.indexOf('\"');

                if(start > -1) {
                    if(start == 0) {
                        // a phrase typed without an operator is one of the words, as buildQuery(1) adds them
                        searchText = "+" + searchText;
                        start++;
                    }

                    int quotePos = start;

                    char op = searchText.charAt(--start);

                    String quoted     = searchText.substring(++quotePos);
                    replaceExpression = quoted.substring(0, quoted.indexOf('\"'));
                    searchText        = removeTerm('\"' + replaceExpression + '\"', searchText, op);

                    //recurse only for mixed quoting, because when all tokens are quoted, the sub expression
                    //and the overall expression are the same and the operator would remain the same.
                    if(replaceExpression.indexOf('+') != -1) {
                        if(isDebugEnabled()) {
                            logMessage(0,"Recursing  ");
                        }

                        match = matchExpression(textLine, op + replaceExpression, 0);

                        if(match) {
                            result = true;
                        } else {
                            return false;
                        }
                    } else {
                        match        = findMatch(replaceExpression, textLine, op);

                        if(match) {
                            result = true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    start = searchText.indexOf('+');

                    if(start > -1) {
                        replaceExpression = extractOperand(searchText, start);
                        searchText = removeTerm(replaceExpression, searchText, (char) '\u002b');
                        negated    = findMatch(replaceExpression, textLine, (char) '\u002b');

                        if(negated) {
                            switch(escape) {
                                case 0:
                                    result = true;
                                    break;
                                default:
                                    return true;
                            }
                        } else {
                            switch(escape) {
                                case 0:
                                    return false;
                                default:
                                    result = false;
                                    break;
                            }
                        }
                    } else {
                        return matchExpression(textLine, buildQuery(1, searchText, ""), 1);
                    }
                }
            }
        }

        return result;
    }

    private String extractOperand(String textLine, int startPos) {

        textLine = textLine.substring(startPos + 1);
        return textLine.substring(0, findOperatorEnd(textLine));
    }

    private int findOperatorEnd(String textLine) {

        int endPos = 0;
        int plus   = textLine.indexOf('+');
        int minus  = textLine.indexOf('-');

        if(plus == -1 && minus == -1) {
            endPos = textLine.length();
        } else if(plus == -1) {
            endPos = minus;
        } else if(minus == -1) {
            endPos = plus;
        } else {
            if(minus > plus) {
                endPos = plus;
            } else {
                endPos = minus;
            }
        }

        return endPos;
    }

    private String removeTerm(String expression, String searchText, char op) {

        String  replaceExpression;

        if(isDebugEnabled()) {
            logMessage(2,"  \\" + op + expression + " bb " + searchText);
        }

        if(searchText.equals(op + expression)) {
            replaceExpression = "";
        } else {
            replaceExpression = searchText.replaceFirst(Pattern.quote(op + expression), "");
        }

        if(isDebugEnabled()) {
            logMessage(2,"  " + expression + " bb " + replaceExpression);
        }

        return replaceExpression;
    }

    private boolean findMatch(String expression, StringBuilder textLine, int op) {

        java.util.regex.Pattern regularExpression = null;
        Matcher      match           = null;
        String       withText        = "";

        if(SearchOptions.createSearchLabel().isSelected()) {
            regularExpression = Pattern.compile(Pattern.quote(expression), Pattern.MULTILINE);
        } else {
            regularExpression = Pattern.compile(Pattern.quote(expression), Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
        }

        match = regularExpression.matcher(textLine);

        if(match.find()) {
            withText = match.group(0);
            if(isDebugEnabled()) {
                logMessage(0,"withText  " + withText);
            }

            if(op != (char) '\u002d') {
                highlightWords.add(withText);
            }
            return true;
        }

        return false;
    }

    public static StringBuilder highlightMatches(StringBuilder textSentence) {

        String  htmlExpression;

        if(isDebugEnabled()) {
            logMessage(2,"parseFunc htmlSentence  textSentence  " + textSentence);
        }

        if(textSentence.length() > 0) {
            Enumeration e = highlightWords.elements();

            while(e.hasMoreElements()) {
                String str = (String) e.nextElement();
                htmlExpression = "<i style=\"color:black; background-color:#ffff66\"><b>" + str + "</b></i>";
                StringUtils.replaceAll(textSentence, str, htmlExpression);
            }
        }

        return textSentence;
    }

    @Override
    public int handleToken(int textType, StringBuilder tokenBuffer, StringBuilder attributeBuffer,
                           StringBuilder textBuffer) {

        if(textBuffer.length() > 0) {
            if(matchExpression(textBuffer, searchText, 1)) {
                matchFound   = true;
                textBuffer   = highlightMatches(textBuffer);

                if(isDebugEnabled()) {
                    logMessage(2,"parseFunc sxSearchStr  textSentence  " + searchText + " " + textBuffer);
                }
            }

            FileUtils.writeFileBytes(bfos, textBuffer);
        }

        FileUtils.writeFileBytes(bfos, attributeBuffer);
        return 0;
    }
}
