/*
 * Tests the Search Results tab by running real searches from the Basic Search tab and finding each
 * new result set among the root's children. Helpers select nodes and click menu items on the event
 * thread, then read the tree and the result sets back. Replies to the app's message boxes are set
 * up beforehand with answer, and the shown text is checked through lastMessage. Other tests cover
 * saving and loading result files, pruning empty sets, the order of click handling, the status
 * file's line limit and the exit question.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import sxPk.SxMain;
import sxPk.SxUtils;

/** The Search Results tab, its actions, result files and the exit question. */
public class ResultsTest extends AppTestBase {

    /** Runs a search for the string from the Basic Search tab, all engines ticked; returns the new set. */
    private static ResultExtractor search(String s) throws Exception {
        // The set count is taken first, so the wait below sees the new set even when the same word
        // was searched earlier.
        int before = sets(s).size();
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(2);
            // All engines are ticked while their tab is selected, and then the search tab is
            // chosen.
            SearchEngines.setAllSelected(true);
            MainWindow.peekTabbedPane().setSelectedIndex(0);
            SearchPanel.getInstance().getAdvField().setText(s);
            findButton(SearchPanel.getPanel(), "Search").doClick();
            return null;
        });
        // Waits first for the new set to appear, then for the search to finish.
        assertTrue(waitFor(() -> sets(s).size() > before, 30));
        assertTrue(waitFor(() -> !SearchBusyIndicator.isSearching(), 30));
        String[] last = {""};
        // Takes snapshots of the newest set's subtree 400 ms apart and stops when two in a row are
        // equal, for at most 10. The first check always differs from the empty start value.
        waitFor(() -> { // until the tree has stopped changing
            List<ResultExtractor> all = sets(s);
            // Sets are listed in tree order, so the last one is the newest.
            DefaultMutableTreeNode n = node(all.get(all.size() - 1));
            String now = onEdt(() -> java.util.Collections.list(n.depthFirstEnumeration()).toString());
            boolean same = now.equals(last[0]);
            last[0] = now;
            Thread.sleep(400);
            return same;
        }, 10);
        List<ResultExtractor> all = sets(s);
        return all.get(all.size() - 1);
    }

    /** The result sets of the search string shown under the tree's root, in tree order. */
    private static List<ResultExtractor> sets(String s) throws Exception {
        return onEdt(() -> {
            List<ResultExtractor> list = new ArrayList<>();
            for (Enumeration e = TreeActions.rootNode.children(); e.hasMoreElements();) {
                Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
                // The set's string form is the search word, "~" and a number, so adding "~" to the
                // prefix keeps "orange" from matching "orangecopy~5".
                if (o instanceof ResultExtractor && ((ResultExtractor) o).toString().startsWith(s + "~"))
                    list.add((ResultExtractor) o);
            }
            return list;
        });
    }

    /**
     * Matches by identity and returns null once the set's node is gone, which tests use to prove a
     * deletion.
     */
    private static DefaultMutableTreeNode node(ResultExtractor set) throws Exception {
        return onEdt(() -> {
            for (Enumeration e = TreeActions.rootNode.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n.getUserObject() == set)
                    return n;
            }
            return null;
        });
    }

    /** The page URLs shown under the set's node. */
    private static List<String> urls(ResultExtractor set) throws Exception {
        DefaultMutableTreeNode n = node(set);
        List<String> list = new ArrayList<>();
        // A set without a node gives an empty list.
        for (int i = 0; n != null && i < n.getChildCount(); i++)
            list.add(((DefaultMutableTreeNode) n.getChildAt(i)).getUserObject().toString());
        return list;
    }

    private static void select(DefaultMutableTreeNode... nodes) throws Exception {
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(1);
            // Replaces any earlier selection, and selects nothing when no nodes are given.
            TreeActions.getTree().clearSelection();
            for (DefaultMutableTreeNode n : nodes)
                TreeActions.getTree().addSelectionPath(new TreePath(n.getPath()));
            return null;
        });
    }

    /** Clicks the item of the File, Edit or Select menu of the Search Results tab. */
    private static void click(String menu, String item) throws Exception {
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(1);
            // Any menu name other than File or Edit picks the Select menu.
            JMenu m = menu.equals("File") ? MainWindow.getFileMenu()
                    : menu.equals("Edit") ? MainWindow.getEditMenu() : MainWindow.getSelectMenu();
            for (Component c : m.getMenuComponents())
                if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                    ((JMenuItem) c).doClick();
                    return null;
                }
            // Fails the test if the label is not in the menu.
            throw new AssertionError("no item " + item + " in " + menu);
        });
        idle();
    }

    private static DefaultMutableTreeNode page(ResultExtractor set, String url) throws Exception {
        DefaultMutableTreeNode n = node(set);
        for (int i = 0; i < n.getChildCount(); i++)
            if (((DefaultMutableTreeNode) n.getChildAt(i)).getUserObject().toString().equals(url))
                return (DefaultMutableTreeNode) n.getChildAt(i);
        throw new AssertionError(url + " not under " + set);
    }

    @Test
    public void searchShowsItsGroupWithOnePageAHitAndASecondSearchAddsToTheGroup() throws Exception {
        ResultExtractor first = search("apple");
        // A search switches to the results tab at index 1.
        assertEquals(1, (int) onEdt(() -> MainWindow.peekTabbedPane().getSelectedIndex()));
        assertTrue(first.toString().matches("apple~\\d+"));
        List<String> urls = urls(first);
        assertEquals("each hit once", urls.size(), new java.util.HashSet<>(urls).size());
        // The page node's first child is a section whose text holds the hit.
        String section = page(first, "http://localhost/pages/apple-pie.html").getChildAt(0).toString();
        assertTrue(section, section.contains("Apple pie") && section.contains("cinnamon"));
        // A section built without an engine must still give a non-null string.
        assertNotNull("a section made without an engine prints", new PageSection().toString());
        ResultExtractor second = search("apple");
        assertSame(first.getGroup(), second.getGroup());
        // The second set is numbered one after the first within the same group.
        assertEquals(first.getParent().getIndex() + 1, second.getParent().getIndex());
        assertEquals(urls, urls(second));
    }

    @Test
    public void selectDeselectAndCopyTextOfTheSelectedPages() throws Exception {
        ResultExtractor set = search("banana");
        // Clears the selection, so Cut has nothing to act on.
        select();
        answer("OK");
        click("Edit", "Cut");
        assertEquals("No search group or page selected to Cut !!!", lastMessage);
        click("Select", "Select All");
        int nodes = 0;
        // Counts every node, root included; Select All selects all of them except the root.
        for (Enumeration e = TreeActions.rootNode.breadthFirstEnumeration(); e.hasMoreElements(); e.nextElement())
            nodes++;
        assertEquals(nodes - 1, TreeActions.getTree().getSelectionCount());
        DefaultMutableTreeNode a = page(set, "http://localhost/pages/banana-bread.html");
        DefaultMutableTreeNode b = page(set, "http://localhost/lucky?q=banana");
        select(a, b);
        click("Edit", "Copy Text");
        // Copy Text puts both pages' text on the system clipboard.
        String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(text, text.contains(a.toString()) && text.contains(b.toString()));
        click("Select", "Deselect");
        assertEquals(0, TreeActions.getTree().getSelectionCount());
    }

    @Test
    public void copyCutAndPasteBetweenGroupsAskBeforeMerging() throws Exception {
        ResultExtractor honey = search("honey"), coffee = search("coffee");
        String bees = "http://localhost/pages/honey-bees.html";
        select(page(honey, bees));
        click("Edit", "Copy");
        select(node(coffee));
        // Cancel at the merge question leaves coffee without the page.
        answer("Cancel");
        click("Edit", "Paste");
        assertTrue(lastMessage, lastMessage.contains("Do you want to merge?"));
        assertFalse(urls(coffee) + "", urls(coffee).contains(bees));
        select(page(honey, bees));
        click("Edit", "Copy");
        select(node(coffee));
        answer("OK");
        click("Edit", "Paste");
        // After a copy, the page is under both groups.
        assertTrue(urls(coffee).contains(bees));
        assertTrue(urls(honey).contains(bees));
        List<String> inCoffee = urls(coffee);
        // Picks a honey page not already in coffee, so the cut moves a page that is new there; get
        // throws if there is none.
        String other = urls(honey).stream().filter(u -> !inCoffee.contains(u)).findFirst().get();
        select(page(honey, other));
        click("Edit", "Cut");
        select(node(coffee));
        answer("OK to All");
        click("Edit", "Paste");
        assertTrue(urls(coffee).contains(other) && !urls(honey).contains(other));
        // Checks the sets themselves as well as the tree.
        assertTrue(coffee.findEntry(new StringBuilder(other)) != null && honey.findEntry(new StringBuilder(other)) == null);
    }

    @Test
    public void mergeTwoSetsThenDeleteTheGroup() throws Exception {
        ResultExtractor tea = search("tea"), garden = search("garden");
        // The expected union keeps tea's pages first and then adds garden's pages that tea lacks.
        List<String> expected = new ArrayList<>(urls(tea));
        for (String u : urls(garden))
            if (!expected.contains(u))
                expected.add(u);
        select(node(tea), node(garden));
        answer("OK to All");
        click("Edit", "Merge");
        assertTrue(lastMessage, lastMessage.contains("Do you want to merge?"));
        // The merged-away set is gone from both the tree and the result list.
        assertTrue(node(garden) == null && !ResultManager.allResults().contains(garden));
        List<String> merged = urls(tea);
        assertTrue(merged.containsAll(expected) && expected.containsAll(merged));
        select(node(tea));
        answer("OK");
        click("File", "Delete");
        // Deleting a group asks first; OK removes it.
        assertEquals("Do you want to delete?", lastMessage);
        assertTrue(node(tea) == null && !ResultManager.allResults().contains(tea));
    }

    @Test
    public void mergeOfTwoPagesOfOneGroupKeepsTheGroupAndEntriesAreFoundByTheirWholeUrl() throws Exception {
        ResultExtractor fruit = search("fruit");
        List<String> urls = urls(fruit);
        assertTrue(urls + "", urls.size() > 1);
        DefaultMutableTreeNode n = node(fruit);
        select((DefaultMutableTreeNode) n.getChildAt(0), (DefaultMutableTreeNode) n.getChildAt(1));
        // Merging pages of one group may show no message, so the answering thread is interrupted
        // afterwards.
        Thread guard = answer("OK to All");
        click("Edit", "Merge");
        guard.interrupt();
        assertTrue(node(fruit) != null && ResultManager.allResults().contains(fruit));
        // The merge keeps the group and its pages in the same order.
        assertEquals(urls, urls(fruit));
        // a URL that is only the start of a page's URL is not that page
        DocumentSettings pie = fruit.findEntry(new StringBuilder("http://localhost/pages/apple-pie.html"));
        // getEntry with a URL prefix gives a separate record holding that prefix, while findEntry
        // matches only the whole URL.
        DocumentSettings part = onEdt(() -> fruit.getEntry(new StringBuilder("http://localhost/pages/apple")));
        assertTrue(pie != null && part != pie);
        assertEquals("http://localhost/pages/apple", part.getContent().toString());
    }

    @Test
    public void saveSaveAllAndLoadBackWithTheReloadQuestion() throws Exception {
        ResultExtractor one = search("orange");
        File file = new File(one.getFileName().toString());
        select(node(one));
        click("File", "Save");
        assertTrue(file.exists());
        // A saved set has state 0, and an unsaved one has a nonzero state.
        assertEquals(0, one.getState());
        String saved = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // The file records a "[200]" status next to the page URL.
        assertTrue(saved, saved.contains("[200]") && saved.contains("http://localhost/pages/orange-juice.html"));
        ResultExtractor two = search("orange");
        click("File", "Save All");
        assertTrue(new File(two.getFileName().toString()).exists());
        // After Save All no unsaved results are left.
        assertFalse(ResultManager.hasResults());
        // a copy under another key loads as a new set with the same pages
        File copy = new File(sxPk.SxUtils.resultsDir.toString(), "orangecopy~5.rsx");
        Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Loads every stored result file, including the copy.
        onEdt(() -> { ResultManager.loadStoredResults(); return null; });
        List<ResultExtractor> loaded = sets("orangecopy");
        assertEquals(1, loaded.size());
        // The copy's key is taken from its file name.
        assertEquals("orangecopy~5", loaded.get(0).toString());
        assertEquals(urls(one), urls(loaded.get(0)));
        for (Object page : loaded.get(0).getEntries())
            for (Object section : ((DocumentSettings) page).getSections())
                assertFalse("an empty section name prints nothing: " + section, section.toString().contains("null"));
        // reloading a loaded file asks first; Cancel keeps the set
        answer("Cancel");
        try {
            // With Cancel, the reader throws IOException and keeps the set already loaded.
            onEdt(() -> new ProjectFileReader(file, true, null, false));
            throw new AssertionError("no IOException on Cancel");
        } catch (IOException expected) {
        }
        assertTrue(lastMessage.startsWith("File is already loaded."));
        assertEquals(urls(two), urls(one));
        answer("OK");
        // With OK the file is read again, and the same set object stays in the results.
        onEdt(() -> new ProjectFileReader(file, true, null, false));
        assertEquals(urls(two), urls(one));
        assertTrue(ResultManager.allResults().contains(one));
    }

    @Test
    public void deletedPagesLeaveAnEmptySetWhoseFileIsPrunedAtExit() throws Exception {
        ResultExtractor kept = search("java"), emptied = search("java");
        select(node(kept), node(emptied));
        click("File", "Save");
        File keptFile = new File(kept.getFileName().toString()), emptiedFile = new File(emptied.getFileName().toString());
        assertTrue(keptFile.exists() && emptiedFile.exists());
        DefaultMutableTreeNode n = node(emptied);
        // Selects every page of the second set, leaving that set empty after Delete.
        select(java.util.Collections.list(n.children()).toArray(new DefaultMutableTreeNode[0]));
        answer("OK");
        click("File", "Delete");
        // The emptied set keeps its tree node with no children.
        assertTrue(emptied.getEntries().isEmpty() && node(emptied).getChildCount() == 0);
        // Pruning deletes only the file of the empty set.
        ResultManager.pruneEmptyResults();
        assertFalse(emptiedFile.exists());
        assertTrue(keptFile.exists());
    }

    @Test
    public void treeClicksAreHandledOnTheEventThreadOneByOne() throws Exception {
        // Synchronized because clicks may be recorded off the test thread.
        List<String> clicks = java.util.Collections.synchronizedList(new ArrayList<String>());
        JTree tree = onEdt(JTree::new);
        // Records the x position, the click count and whether the event thread handled each click.
        TreeClickHandler handler = new TreeClickHandler(tree) {
            @Override
            public void handleClick(MouseEvent e, int count) {
                clicks.add(e.getX() + ":" + count + ":" + SwingUtilities.isEventDispatchThread());
            }
        };
        onEdt(() -> { handler.mousePressed(press(tree, 5, 1)); return null; });
        Thread.sleep(100);
        // Two single clicks 100 ms apart at different places must both be reported, in order.
        onEdt(() -> { handler.mousePressed(press(tree, 40, 1)); return null; }); // a single click elsewhere
        assertTrue(waitFor(() -> clicks.size() == 2, 5));
        assertEquals(Arrays.asList("5:1:true", "40:1:true"), clicks);
        clicks.clear();
        onEdt(() -> { handler.mousePressed(press(tree, 5, 1)); handler.mousePressed(press(tree, 5, 2)); return null; });
        // The sleep lets any delayed single click fire, so its absence shows that the double click
        // replaced it.
        Thread.sleep(700);
        assertEquals(Arrays.asList("5:2:true"), clicks);
    }

    private static MouseEvent press(JTree tree, int x, int count) {
        // A left-button press at y 5 with the given x and click count.
        return new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, 5, count, false, MouseEvent.BUTTON1);
    }

    @Test
    public void statusFileKeepsTheLinesNotYetShownUpToTheSetNumber() throws Exception {
        int old = Settings.getMaxLines();
        try {
            // With a limit of 3 lines, the file keeps only the last lines.
            Settings.setMaxLines(3);
            onEdt(() -> { // lines without a forced refresh wait for the next one
                for (int i = 1; i <= 3; i++)
                    SxUtils.logStatus(0, new StringBuilder("unshown-line-" + i), false);
                StatusLog.saveStatusFile();
                return null;
            });
            // The status file is written to the work folder.
            String sta = new String(Files.readAllBytes(new File(SxUtils.workDir + "Anka.sta").toPath()), "ISO-8859-1");
            assertTrue(sta, sta.contains("unshown-line-2") && sta.contains("unshown-line-3") && sta.contains("Anka shutting down"));
            // Only the last 2 logged lines and the shutdown line are kept, so "unshown-line-1" is
            // dropped and there are exactly 3 lines.
            assertEquals(sta, 3, sta.split("\n").length);
        } finally {
            Settings.setMaxLines(old);
        }
    }

    @Test
    public void exitWithUnsavedResultsAsksAndCancelStays() throws Exception {
        ResultExtractor set = search("bread");
        assertTrue(ResultManager.hasResults());
        answer("Cancel");
        // Exiting with unsaved results asks first; Cancel keeps the window displayable and the set
        // unsaved.
        onEdt(() -> { SxMain.exitApp(true); return null; });
        assertEquals("Save modified data before exiting?", lastMessage);
        assertTrue(frame.isDisplayable());
        assertTrue(ResultManager.allResults().contains(set) && set.getState() != 0);
    }
}
