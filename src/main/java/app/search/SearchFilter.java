/*
 * Filters result pages against a search expression of '+' and '-' terms and quoted phrases, keeps
 * only the matching items in pendingItems and marks them in the result tree. filterEntries tests
 * each page's sections and, for scope 1, first checks the cached HTML file, opening
 * highlightedOutput, into which handleToken writes text with its matches highlighted.
 * matchExpression records the words it matched in the shared highlightWords list, which
 * highlightMatches then wraps in markup. Each highlight must therefore directly follow the match
 * that filled the list. collectFilterResults and applyFilterAction turn flagged pages into tree
 * checks or downloads, or clear the filter.
 */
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

    /**
     * Filled by findMatch, cleared by each top-level matchExpression call, and read by
     * highlightMatches.
     */
    static private Vector      highlightWords = new Vector(5, 1);
    /**
     * Input and output of filterEntries. Items that do not match are removed from this list in
     * place.
     */
    static public  Vector      pendingItems   = null;
    static public  String      searchText     = null;
    /**
     * Reset for each item by filterEntries and set only by handleToken when a text buffer matches.
     */
    static public  boolean     matchFound     = false;
    /**
     * Opened per HTML page in filterEntries and written by handleToken.
     */
    static private FileOutputStream highlightedOutput;

    @Override
    public DocumentSettings getSettings() {

        return null;
    }

    /**
     * Action 0 sets tree checks from the flagged state of each page, and action 1 also downloads
     * the filtered pages. Action 2 clears marks, filter mode and selection, then falls through to
     * the default case, which does nothing more.
     */
    public static void applyFilterAction(int action, Vector filteredItems) {

        switch(action) {
            case 0:
            case 1:
                DocumentSettings page;
                int filteredCnt = filteredItems.size();
                TreeNodeInfo  info;

                // An empty result only shows a message, so no checks are changed and no download
                // starts.
                if(filteredCnt == 0) {
                    Dialogs.showInfo("No results matching the filter criteria !!!");
                    return;
                }

                for(int i = 0; i < filteredCnt; i++) {
                    info  = (TreeNodeInfo) filteredItems.get(i);
                    page = info.getPage();
                    // Items without a page are skipped, while every other listed node is checked
                    // or unchecked to match its flag.
                    if(page != null) {
                        if(page.isFlagged()) {
                            TreeActions.getTree().setNodeChecked(true, info.getPath());
                        } else {
                            TreeActions.getTree().setNodeChecked(false, info.getPath());
                        }
                    }
                }

                if(action == 1) {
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

    /**
     * Walks exactly two levels below the root, and every second-level node must hold a
     * DocumentSettings. It returns a path and page for each flagged one, in tree order.
     */
    public static Vector collectFilterResults() {

        Enumeration      treeNodes = TreeActions.getRootNode().children();
        Enumeration      groupNodes;
        DocumentSettings documentData;
        DefaultMutableTreeNode groupNode;
        DefaultMutableTreeNode resultNode;
        Vector           filtered = new Vector(5,5);

        while(treeNodes.hasMoreElements()) {
            resultNode  = (DefaultMutableTreeNode) treeNodes.nextElement();
            groupNodes  = resultNode.children();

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

    /**
     * Scope 1 first searches the cached HTML file of each page and writes a highlighted copy, and
     * only a file match lets the sections be tested. Any other scope tests the sections alone. A
     * kept page is flagged; a page that is not kept is removed from pendingItems.
     */
    public void filterEntries(int scope) {

        BufferedInputStream fis;
        StringBuilder    pageText = null;
        StringBuilder    sectionText = new StringBuilder(512);
        Enumeration      elements;
        DocumentSettings page;
        PageSection     section;
        TreeNodeInfo     item;
        int              index = 0;
        StringBuilder    filePath = null;
        boolean          selected         = false;
        boolean          found            = false;

        // The size is read on every pass because removals shrink the list. The index advances only
        // for kept items, so removing an item does not skip the next one.
        while(index < pendingItems.size()) {
            selected      = false;
            matchFound    = false;
            item = (TreeNodeInfo) pendingItems.get(index);

            if(item.getUserObject() instanceof DocumentSettings) {
                page = (DocumentSettings) item.getUserObject();

                // Each "break filter" jumps to the keep-or-remove step while selected is still
                // false, which drops the item.
                filter: {
                    switch(scope) {
                        case 1:
                            filePath = page.getFilePath();

                            if(filePath != null && filePath.length() > 0) {
                                // Only extensions beginning with ".htm" in any case, such as
                                // ".html" or ".HTM", are searched as files.
                                if((page.getExtension().toString().toLowerCase()).startsWith(".htm")) {
                                    StringBuilder openErrorMessage = new StringBuilder("Cannot open the Cache file  ");
                                    openErrorMessage.append(page.getFilePath());
                                    fis = FileUtils.openInputStream(filePath, openErrorMessage);

                                    if(fis == null) {
                                        break filter;
                                    }

                                    try {
                                        // The highlighted copy goes to the page's temporary file
                                        // path, which replaces the cache path held in filePath.
                                        filePath = page.getTempFile(true);
                                        if(filePath == null) {
                                            break filter;
                                        }

                                        if(isDebugEnabled()) {
                                            logMessage(0,"File Ext " + filePath);
                                        }

                                        StringBuilder outputErrorMessage = new StringBuilder("Could not open the downloaded file  ");
                                        outputErrorMessage.append(filePath);
                                        highlightedOutput = FileUtils.openOutputStream(filePath, outputErrorMessage);

                                        if(highlightedOutput == null) {
                                            break filter;
                                        }

                                        pageText = null;

                                        // Capacity is the page size plus 5 percent; for example, a
                                        // size of 10000 gives 10500. An unknown size falls back to
                                        // 32000.
                                        if(page.getSize() > 0) {
                                            pageText = new StringBuilder(((int) (page.getSize() * 1.05d)));
                                        } else {
                                            pageText = new StringBuilder(32000);
                                        }

                                        parseStream(fis, 2, pageText);
                                    } finally {
                                        FileUtils.closeQuietly(fis);
                                        FileUtils.closeQuietly(highlightedOutput);
                                    }
                                } else {
                                    StringBuilder msg = new StringBuilder("Filtering can be done only for html files. Cannot filter file ");
                                    msg.append(page.getFilePath());
                                    logError(msg);
                                }

                                // matchFound was reset for this item at the top of the loop. For a
                                // non-HTML file it is therefore still false here, so the item is
                                // dropped without testing its sections.
                                selected = matchFound;

                                if(!selected) {
                                    break filter;
                                }
                            } else {
                                StringBuilder msg = new StringBuilder("Downloaded file not available for URL ");
                                msg.append(page.getContent());
                                logError(msg);
                                break filter;
                            }

                            break;
                        default:
                            break;
                    }

                    // the sections are matched for every scope, also after a successful file filter
                    elements = page.getSections().elements();

                    for(int j = 0; elements.hasMoreElements(); j++) {
                        section  = (PageSection) elements.nextElement();
                        sectionText.setLength(0);
                        sectionText.append(section.getValue());
                        // Each call starts a fresh word list, so highlightMatches on the next line
                        // uses only the words of this section.
                        found = matchExpression(sectionText, searchText, 1);

                        if(found) {
                            section.setLabel(highlightMatches(sectionText).toString());
                        }

                        // Once any section, or the file, has matched, the item stays selected.
                        selected = (selected?selected:found);
                    }
                }

                if(selected) {
                    index++;
                } else {
                    pendingItems.remove(index);
                }

                // Flags are only ever set here, never cleared, so a page flagged by an earlier
                // filter stays flagged.
                if(selected) {
                    page.setFlagged(selected);
                }

                sectionText.setLength(0);
            } else {
                // Items that do not hold a DocumentSettings are kept without being tested.
                index++;
            }
        }
    }

    /**
    * Evaluates an expression of '-' and '+' terms and quoted groups against the text.
    * The words that matched are kept for highlighting.
    */
    public boolean matchExpression(StringBuilder textLine, String expression, int escape) {

        // Example: "+cat-dog" on "a cat". The '-' branch removes "-dog" and, since "dog" is not
        // found, sets result to true. The next pass finds "+cat" and, with escape 1, returns true.
        String         term              = "";
        String         remaining         = expression;
        int            start             = 0;
        boolean        result            = false;
        boolean        match             = false;
        boolean        found;

        // a recursion (escape 0) keeps the words matched before it
        if(escape != 0) {
            // escape 0 is used only by the recursive call below; any other value starts with an
            // empty word list.
            highlightWords.removeAllElements();
        }

        // Every branch either returns or removes the term it handled from remaining, so the loop
        // ends once the expression is consumed.
        while(remaining.length() > 0) {
            if(isDebugEnabled()) {
                logMessage(2,"  " + term + " " + remaining);
            }

            start = remaining.indexOf('-');

            // a '-' inside a quoted phrase is a hyphen: the quoted group before it is taken first
            if(start > -1 && (remaining.indexOf('\"') == -1 || remaining.indexOf('\"') > start)) {
                term = extractOperand(remaining, start);
                remaining = removeTerm(term, remaining, '-');
                found     = findMatch(term, textLine, '-');

                // Finding any excluded word fails the whole expression immediately.
                if(found) {
                    return false;
                }

                result = true;
            } else {
                start = remaining.indexOf('\"');

                if(start > -1) {
                    // For a leading quote, the inserted '+' gives the phrase an operator, and
                    // start is moved to stay on the quote.
                    if(start == 0) {
                        // a phrase typed without an operator is one of the words, as buildQuery(1) adds them
                        remaining = "+" + remaining;
                        start++;
                    }

                    int quotePos = start;

                    // The operator is the character just before the opening quote; quotePos steps
                    // past the quote to the phrase text.
                    char op = remaining.charAt(--start);

                    String quoted     = remaining.substring(++quotePos);
                    term              = quoted.substring(0, quoted.indexOf('\"'));
                    // Removes the operator together with the quoted phrase, including both quotes,
                    // from the rest of the expression.
                    remaining         = removeTerm('\"' + term + '\"', remaining, op);

                    //recurse only for mixed quoting, because when all tokens are quoted, the sub expression
                    //and the overall expression are the same and the operator would remain the same.
                    if(term.indexOf('+') != -1) {
                        if(isDebugEnabled()) {
                            logMessage(0,"Recursing  ");
                        }

                        // Passing escape 0 keeps the words already recorded and makes every '+'
                        // term inside the phrase required.
                        match = matchExpression(textLine, op + term, 0);

                        if(match) {
                            result = true;
                        } else {
                            return false;
                        }
                    } else {
                        match        = findMatch(term, textLine, op);

                        if(match) {
                            result = true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    // At the top level (escape not 0) the first '+' term found returns true, so
                    // '+' terms act as alternatives. Inside a recursion every '+' term must be
                    // found. For example, "+a+b" against text holding only "a" is true at the top
                    // level but false at escape 0.
                    start = remaining.indexOf('+');

                    if(start > -1) {
                        term = extractOperand(remaining, start);
                        remaining = removeTerm(term, remaining, '+');
                        found     = findMatch(term, textLine, '+');

                        if(found) {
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
                        // Text with no operator left is passed to buildQuery and evaluated afresh
                        // with escape 1, which discards words matched so far.
                        return matchExpression(textLine, buildQuery(1, remaining, ""), 1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the text after the operator at startPos up to the next '+' or '-'; for "-dog+cat"
     * with startPos 0 that is "dog".
     */
    private String extractOperand(String textLine, int startPos) {

        textLine = textLine.substring(startPos + 1);
        return textLine.substring(0, findOperatorEnd(textLine));
    }

    /**
     * Returns the index of the earliest '+' or '-', or the length when neither occurs.
     */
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

    /**
     * Removes only the first occurrence of the operator followed by the expression. Quoting makes
     * regex characters in the term match literally.
     */
    private String removeTerm(String expression, String text, char op) {

        String  remaining;

        if(isDebugEnabled()) {
            logMessage(2,"  \\" + op + expression + " bb " + text);
        }

        if(text.equals(op + expression)) {
            remaining = "";
        } else {
            remaining = text.replaceFirst(Pattern.quote(op + expression), "");
        }

        if(isDebugEnabled()) {
            logMessage(2,"  " + expression + " bb " + remaining);
        }

        return remaining;
    }

    /**
     * Searches for the term as literal text, ignoring case unless the case-sensitive option is
     * checked. Only the first occurrence is recorded, in the casing found in the text, so
     * highlighting replaces that exact spelling. Words for '-' terms are never recorded.
     */
    private boolean findMatch(String expression, StringBuilder textLine, int op) {

        Pattern      pattern         = null;
        Matcher      matcher         = null;
        String       matched         = "";

        if(SearchOptions.getCaseSensitiveCheck().isSelected()) {
            pattern = Pattern.compile(Pattern.quote(expression), Pattern.MULTILINE);
        } else {
            pattern = Pattern.compile(Pattern.quote(expression), Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
        }

        matcher = pattern.matcher(textLine);

        if(matcher.find()) {
            matched = matcher.group(0);
            if(isDebugEnabled()) {
                logMessage(0,"withText  " + matched);
            }

            if(op != '-') {
                highlightWords.add(matched);
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces every occurrence of each recorded word in the given builder with bold, italic,
     * yellow-backed markup, and returns the same builder. Empty text is returned unchanged.
     */
    public static StringBuilder highlightMatches(StringBuilder textSentence) {

        String  htmlExpression;

        if(isDebugEnabled()) {
            logMessage(2,"parseFunc htmlSentence  textSentence  " + textSentence);
        }

        if(textSentence.length() > 0) {
            Enumeration e = highlightWords.elements();

            while(e.hasMoreElements()) {
                String word = (String) e.nextElement();
                htmlExpression = "<i style=\"color:black; background-color:#ffff66\"><b>" + word + "</b></i>";
                StringUtils.replaceAll(textSentence, word, htmlExpression);
            }
        }

        return textSentence;
    }

    /**
     * Writes the text buffer, highlighted when the search expression matches, and then the
     * attribute buffer to highlightedOutput, keeping their order. Always returns 0.
     */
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

            FileUtils.writeFileBytes(highlightedOutput, textBuffer);
        }

        FileUtils.writeFileBytes(highlightedOutput, attributeBuffer);
        return 0;
    }
}
