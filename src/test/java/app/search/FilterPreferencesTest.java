/*
 * Exercises the Filter dialog of the Search Results tab and the Preferences tab, with real
 * searches run against the localhost engines. search() runs a search from the Basic Search tab and
 * returns its new group in the results tree. menu() selects nodes and presses a File-menu item
 * without waiting, so filter() can find the modal dialog, fill its two HistoryComboBox fields and
 * press its buttons while answer() catches any message. Two tests call
 * SearchFilter.matchExpression directly with expressions in the form the word buttons build. The
 * Preferences tests type values and press Enter through enter(), then read the stored values back
 * through Settings getters. @After resets preferences, case sensitivity and the previous-result
 * option, since all tests share one program.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

import sxPk.SxUtils;

/** The Filter dialog (results-tree action 19) and the Preferences tab. */
public class FilterPreferencesTest extends AppTestBase {

    @After
    public void restoreSettings() throws Exception {
        // The reset runs on the event thread because it changes Swing check boxes as well as
        // Settings.
        onEdt(() -> {
            Preferences.restoreDefaults();
            SearchOptions.getCaseSensitiveCheck().setSelected(false);
            Settings.setCaseSensitive(false);
            SearchOptions.getPrevResultsOption().setSelected(false);
            return null;
        });
    }

    // ---- helpers -------------------------------------------------------------------

    /** Runs "Any of the words" for the words on all engines from the Basic Search tab; returns the new group. */
    private static DefaultMutableTreeNode search(String words) throws Exception {
        // The group count is taken first, so the wait below notices the new group this search
        // adds.
        int before = onEdt(() -> TreeActions.getRootNode().getChildCount());
        onEdt(() -> {
            // Every engine is ticked while tab 2 is shown, and then tab 2 is left, so the
            // selection is taken up as on leaving the tab.
            MainWindow.peekTabbedPane().setSelectedIndex(2);
            SearchEngines.setAllSelected(true);
            MainWindow.peekTabbedPane().setSelectedIndex(0);
            // The advanced field is emptied so text left by another test (the engine test types
            // "apple" there) does not join this search.
            SearchPanel.getInstance().getAdvField().setText("");
            SearchPanel.getInstance().getWordField().setText(words);
            findButton(SearchPanel.getPanel(), "Any of the words").doClick();
            findButton(SearchPanel.getPanel(), "Search").doClick();
            return null;
        });
        // Waits up to 20 s for the new group, then up to 30 s for the search to stop being busy.
        // The second wait is not asserted.
        assertTrue(waitFor(() -> TreeActions.getRootNode().getChildCount() > before, 20));
        waitFor(() -> !SearchBusyIndicator.isSearching(), 30);
        idle();
        // The newest group is the root's last child.
        return onEdt(() -> (DefaultMutableTreeNode) TreeActions.getRootNode().getLastChild());
    }

    private static DefaultMutableTreeNode page(DefaultMutableTreeNode group, String file) {
        // Takes the first child whose text ends in "/" plus the file name; no match fails the test
        // with an AssertionError naming the group.
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).toString().endsWith("/" + file))
                return (DefaultMutableTreeNode) group.getChildAt(i);
        throw new AssertionError(file + " not in " + group);
    }

    private static DocumentSettings doc(DefaultMutableTreeNode group, String file) {
        return (DocumentSettings) page(group, file).getUserObject();
    }

    /** Selects the nodes in the results tree and presses the menu item of the Search Results tab (not waiting). */
    private static void menu(String item, DefaultMutableTreeNode... nodes) throws Exception {
        // Earlier selections are cleared, so exactly the given nodes are selected. The item is
        // looked up by text in the File menu while tab 1 is showing.
        JMenuItem mi = onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(1);
            TreeActions.getTree().clearSelection();
            for (DefaultMutableTreeNode n : nodes)
                TreeActions.getTree().addSelectionPath(new TreePath(n.getPath()));
            for (int i = 0; i < MainWindow.getFileMenu().getItemCount(); i++)
                if (MainWindow.getFileMenu().getItem(i) != null && item.equals(MainWindow.getFileMenu().getItem(i).getText()))
                    return MainWindow.getFileMenu().getItem(i);
            return null;
        });
        // invokeLater lets this helper return while the modal dialog the item opens is still
        // showing.
        SwingUtilities.invokeLater(mi::doClick);
    }

    private static JDialog filterDialog() throws Exception {
        assertTrue(waitFor(() -> showingFilter() != null, 10));
        return showingFilter();
    }

    private static JDialog showingFilter() {
        // The dialog is found by a title that contains "Filter".
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains("Filter"))
                return (JDialog) w;
        return null;
    }

    /** The word box and the search-string box of the dialog. */
    private static List<JTextField> fields(JDialog d) {
        List<JTextField> out = new ArrayList<JTextField>();
        collect(d.getContentPane(), out);
        return out;
    }

    private static void collect(java.awt.Container c, List<JTextField> out) {
        // Only the editors of HistoryComboBoxes are collected, and a combo's own children are not
        // searched, so each combo adds exactly one field, in component order.
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof HistoryComboBox)
                out.add((JTextField) ((HistoryComboBox) child).getEditor().getEditorComponent());
            else if (child instanceof java.awt.Container)
                collect((java.awt.Container) child, out);
        }
    }

    /**
     * Types the words, presses the word button and then the search button of the open Filter
     * dialog; a message on the way is answered and kept in lastMessage (else null).
     */
    private static String filter(String words, String wordButton, String searchButton) throws Exception {
        // answer() clears lastMessage and starts waiting before any button is pressed, so a
        // message raised by either click is answered and kept.
        JDialog d = filterDialog();
        Thread guard = answer("OK");
        String built = onEdt(() -> {
            fields(d).get(0).setText(words);
            findButton(d, wordButton).doClick();
            // The word button writes the built expression into the search-string box, which is
            // read before searching. For example, "apple fruit" with All the words becomes
            // +"apple+fruit".
            String typed = fields(d).get(1).getText();
            // This click runs inside onEdt. A modal message it shows keeps onEdt from returning
            // until the guard thread presses OK.
            findButton(d, searchButton).doClick();
            return typed;
        });
        // When no message came, the guard would go on polling for 20 s; interrupting it ends it,
        // so it cannot answer a later dialog.
        guard.interrupt();
        return built;
    }

    private static String plain(String label) {
        // Removes every tag, e.g. "<b>apple</b> pie" becomes "apple pie".
        return label.replaceAll("<[^>]*>", "");
    }

    // ---- Filter dialog -----------------------------------------------------------------

    @Test
    public void filterInHeadersWithAllTheWordsMarksAndHighlightsTheMatches() throws Exception {
        DefaultMutableTreeNode group = search("fruit");
        menu("Filter", group);
        // The expression the All the words button builds from two words. lastMessage stays null
        // because the filter found matches.
        assertEquals("+\"apple+fruit\"", filter("apple fruit", "All the words", "Search in headers"));
        assertEquals(null, lastMessage);
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        idle();
        // These three pages have a header match for both words. Each must be flagged and selected,
        // and each section label must carry the bold highlight span, match its value once tags are
        // removed, and be shown in the tree as HTML.
        for (String f : new String[] {"apple-pie.html", "apple-orchard.html", "fruit-salad.html"}) {
            DocumentSettings d = doc(group, f);
            assertTrue(f, d.isFlagged());
            assertTrue(f, TreeActions.getTree().isPathSelected(new TreePath(page(group, f).getPath())));
            for (Object o : d.getSections()) {
                PageSection s = (PageSection) o;
                assertTrue(s.getLabel(), s.getLabel().contains("background-color:#ffff66\"><b>"));
                assertEquals(s.getValue().toString(), plain(s.getLabel()));
                assertTrue("the tree shows the highlight: " + s, s.toString().startsWith("<html>") && s.toString().contains(s.getLabel()));
            }
        }
        // cherry-tart has no header match, so it is neither flagged nor selected.
        assertFalse(doc(group, "cherry-tart.html").isFlagged());
        assertFalse(TreeActions.getTree().isPathSelected(new TreePath(page(group, "cherry-tart.html").getPath())));
    }

    @Test
    public void filterInPagesSearchesTheDownloadedPagesAndWritesHighlightedCopies() throws Exception {
        DefaultMutableTreeNode group = search("fruit");
        menu("Download", page(group, "apple-pie.html"), page(group, "cherry-tart.html"));
        // A page's file path is set once its download finishes; both pages must be on disk before
        // searching in pages.
        assertTrue(waitFor(() -> doc(group, "apple-pie.html").getFilePath() != null
                && doc(group, "cherry-tart.html").getFilePath() != null, 20));
        waitFor(() -> !SearchBusyIndicator.isSearching(), 20);
        menu("Filter", group);
        // With a single word, Any of the words builds +cream.
        assertEquals("+cream", filter("cream", "Any of the words", "Search in pages"));
        assertTrue(waitFor(() -> doc(group, "apple-pie.html").isFlagged(), 10));
        assertFalse(doc(group, "cherry-tart.html").isFlagged());
        assertFalse(doc(group, "fruit-salad.html").isFlagged());
        // The highlighted copy is read as ISO-8859-1, so each byte becomes one character whatever
        // the page's encoding.
        String copy = new String(Files.readAllBytes(Paths.get(doc(group, "apple-pie.html").getTempFile(false).toString())), "ISO-8859-1");
        assertTrue(copy, copy.contains("<b>cream</b>"));
        // Each copy's canonical path must leave the JVM's open-file list within 5 s.
        for (String f : new String[] {"apple-pie.html", "cherry-tart.html"}) { // each highlighted copy is closed once written
            String path = new java.io.File(doc(group, f).getTempFile(false).toString()).getCanonicalPath();
            assertTrue(path, waitFor(() -> !openFiles().contains(path), 5));
        }
    }

    /** The files this JVM has open (Linux). */
    private static List<String> openFiles() {
        // Each entry in /proc/self/fd is a symbolic link to a file the process has open. An entry
        // that closes between listing and reading throws IOException and is skipped.
        List<String> out = new ArrayList<String>();
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())
            try {
                out.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (java.io.IOException gone) {
            }
        return out;
    }

    @Test
    public void searchWithinPreviousSearchAndCaseSensitiveSearch() throws Exception {
        DefaultMutableTreeNode group = search("fruit");
        menu("Filter", group);
        // Filtering on apple leaves cherry-tart unflagged, which sets the previous result to the
        // apple matches.
        filter("apple", "Any of the words", "Search in headers");
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        assertFalse(doc(group, "cherry-tart.html").isFlagged());
        menu("Filter", group);
        JDialog d = filterDialog();
        // Unticking first and then clicking ends with the box ticked, by way of its action
        // listener, whatever its earlier state.
        onEdt(() -> {
            assertTrue(SearchOptions.getPrevResultsOption().isEnabled());
            SearchOptions.getPrevResultsOption().setSelected(false);
            SearchOptions.getPrevResultsOption().doClick();
            return null;
        });
        // Searching within the apple matches finds cherries only in fruit-salad.
        filter("cherries", "Any of the words", "Search in headers");
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        assertTrue(doc(group, "fruit-salad.html").isFlagged());
        assertFalse("outside the previous result", doc(group, "cherry-tart.html").isFlagged());
        menu("Filter", group); // reopened with the box still ticked: the previous result is searched
        filterDialog();
        assertTrue(SearchOptions.getPrevResultsOption().isSelected());
        filter("cherries", "Any of the words", "Search in headers");
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        assertTrue(doc(group, "fruit-salad.html").isFlagged());
        assertFalse("outside the previous result", doc(group, "cherry-tart.html").isFlagged());
        // setSelected fires no action, so the box is unticked here without its listener running.
        onEdt(() -> { SearchOptions.getPrevResultsOption().setSelected(false); return null; });
        menu("Filter", group); // ticked and unticked again: the whole group is searched
        filterDialog();
        onEdt(() -> {
            // Two clicks run the listener twice and leave the box unticked, which is expected to
            // search the whole group again.
            SearchOptions.getPrevResultsOption().doClick();
            SearchOptions.getPrevResultsOption().doClick();
            return null;
        });
        filter("cherries", "Any of the words", "Search in headers");
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        // Over the whole group, both pages that mention cherries are flagged.
        assertTrue(doc(group, "cherry-tart.html").isFlagged() && doc(group, "fruit-salad.html").isFlagged());

        menu("Filter", group);
        d = filterDialog();
        JCheckBox caseBox = SearchOptions.getCaseSensitiveCheck();
        // The same untick-then-click step ticks case sensitivity, and the asserts show Settings
        // follows the box.
        onEdt(() -> { caseBox.setSelected(false); caseBox.doClick(); return null; });
        assertTrue(Settings.isCaseSensitive());
        filter("APPLE", "Any of the words", "Search in headers");
        // With case sensitivity on, "APPLE" matches nothing, so the filter shows this message and
        // flags no page.
        assertEquals("No results matching the filter criteria !!!", lastMessage);
        assertFalse(doc(group, "apple-pie.html").isFlagged());
    }

    @Test
    public void filterRulesForAnyAllWithoutExactAndMixed() throws Exception {
        SearchFilter f = new SearchFilter();
        StringBuilder text = new StringBuilder("Apple pie with cream and cinnamon");
        // Expression rules as the cases show them: +"a+b" needs all words, +a+b any word, -a-b
        // none of them, and a quoted phrase with spaces must appear as typed. Terms can be
        // combined, and a bare word counts as required. "apple" matches "Apple", so these cases
        // match regardless of case.
        String[][] cases = {
            {"+\"apple+cream\"", "true"}, {"+\"apple+banana\"", "false"},     // All the words
            {"+banana+cream", "true"}, {"+banana+kiwi", "false"},             // Any of the words
            {"-banana-kiwi", "true"}, {"-banana-cream", "false"},             // Without the words
            {"+\"pie with\"", "true"}, {"+\"pie cream\"", "false"},           // Exact phrase
            {"+\"apple+pie\"-banana", "true"}, {"+\"apple+pie\"-cinnamon", "false"},
            {"cream", "true"},                                                 // typed without a button
        };
        for (String[] c : cases)
            assertEquals(c[0], Boolean.valueOf(c[1]), onEdt(() -> f.matchExpression(text, c[0], 1)));
    }

    @Test(timeout = 20000) // off the event thread: a term that is never taken off the expression loops for ever
    public void filterTermsAreMatchedAsTypedWithHyphensBracketsAndALeadingQuote() throws Exception {
        SearchFilter f = new SearchFilter();
        // Hyphens and brackets are matched as ordinary characters of a term.
        StringBuilder text = new StringBuilder("Home-made apple pie (with cream) and cinnamon");
        String[][] cases = {
            {"+\"home-made apple\"", "true"}, {"+\"home-made pear\"", "false"},  // Exact phrase, a hyphenated word
            {"-[kiwi]-banana", "true"}, {"-(kiwi)-cream", "false"},               // brackets are plain characters
            {"+\"pie (with\"", "true"}, {"+(cream", "false"},
            {"\"apple pie\"", "true"}, {"\"apple tart\"", "false"},               // a phrase typed without a button
        };
        for (String[] c : cases)
            assertEquals(c[0], Boolean.valueOf(c[1]), f.matchExpression(text, c[0], 1));
    }

    @Test
    public void emptySearchStringClearCloseAndNothingToFilter() throws Exception {
        // Every page is unflagged and nothing is selected. Results-tree action 19 (Filter) is then
        // refused with a message, because there is nothing to filter.
        onEdt(() -> { ResultManager.markAll(false); return null; });
        answer("OK");
        onEdt(() -> { TreeActions.getTree().clearSelection(); TreeActions.performAction(0, 19, 0); return null; });
        assertEquals("No search group or page selected or previous search result exists to Filter !!!", lastMessage);

        DefaultMutableTreeNode group = search("fruit");
        menu("Filter", group);
        JDialog d = filterDialog();
        // Clear empties both the word box and the search-string box.
        onEdt(() -> {
            fields(d).get(0).setText("tart");
            fields(d).get(1).setText("+pie");
            findButton(d, "Clear").doClick();
            assertEquals("", fields(d).get(0).getText());
            assertEquals("", fields(d).get(1).getText());
            return null;
        });
        // The empty-string message is modal, so its answer thread starts before Search in headers
        // is pressed.
        answer("OK");
        onEdt(() -> { findButton(d, "Search in headers").doClick(); return null; });
        assertEquals("Search string not entered !!!", lastMessage);
        // The dialog stays open after refusing an empty search string.
        assertTrue(d.isShowing());
        onEdt(() -> {
            // Close stores the typed string in the filter history but does not filter, so
            // cherry-tart stays unflagged.
            fields(d).get(1).setText("+tart");
            findButton(d, "Close").doClick();
            return null;
        });
        assertTrue(waitFor(() -> showingFilter() == null, 5));
        assertTrue(Settings.getFilterStringHistory().toString(), Settings.getFilterStringHistory().toString().contains("+tart"));
        assertFalse(doc(group, "cherry-tart.html").isFlagged());
    }
    // ---- Preferences tab -----------------------------------------------------------

    /** Types the value into the Preferences field and presses Enter; a message is answered. */
    private static void enter(JTextField field, String value) throws Exception {
        // Tab 0 is shown first so the test can see the program move to tab 3 when a value is
        // refused. postActionEvent fires the field's action listeners as pressing Enter would.
        Thread guard = answer("OK");
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(0);
            field.setText(value);
            field.postActionEvent();
            return null;
        });
        guard.interrupt();
    }

    private static JTextField prefField(String name) {
        // Preferences fields are found by component name.
        return (JTextField) named(PreferencesPanel.getPreferencesPanel(), name);
    }

    @Test
    public void everyFieldRefusesAValueOutOfRangeAndStoresOneInRange() throws Exception {
        // Each row holds the field name, its allowed minimum and maximum, and a getter for the
        // stored value.
        Object[][] fields = { // field, min, max, reader
            {"JTextFieldNoOfResults", 1, 50000, (Callable<Object>) Settings::getResultsPerEngine},
            {"sxJFTextFieldCPUUtilization", 5, 100, (Callable<Object>) Settings::getCpuLimit},
            {"sxJFTextFieldTimeOutValue", 1, 60, (Callable<Object>) Settings::getTimeoutSeconds},
            {"sxJFTextFieldMaxNoOfThreads", 15, 100, (Callable<Object>) Settings::getMaxThreads},
            {"sxJFTextFieldMaxNoOfConnectionsPerHost", 5, 25, (Callable<Object>) Settings::getMaxConnectionsPerHost},
            {"sxJFTextFieldMaxStatusSize", 0, 10000, (Callable<Object>) Settings::getMaxLines},
            {"sxJFTextFieldMatchNode", 1, 5, (Callable<Object>) Settings::getMatchFolders},
            {"sxJTextFieldBrowserCount", 1, 30, (Callable<Object>) Settings::getMaxBrowserWindows},
        };
        for (Object[] f : fields) {
            JTextField field = prefField((String) f[0]);
            int min = (Integer) f[1], max = (Integer) f[2];
            Callable<Object> reader = (Callable<Object>) f[3];
            Object before = reader.call();
            // Tries one below the minimum and one above the maximum, e.g. 4 and 101 for the CPU
            // field. A minimum of 0 tries only max + 1.
            for (int bad : min > 0 ? new int[] {min - 1, max + 1} : new int[] {max + 1}) { // the field takes no '-'
                enter(field, String.valueOf(bad));
                // A refused value shows the range message, switches to tab 3, and puts back both
                // the field text and the stored value.
                assertEquals(f[0] + "=" + bad, "Value of this field cannot be less than " + min + " or greater than " + max, lastMessage);
                assertEquals(3, MainWindow.peekTabbedPane().getSelectedIndex());
                assertEquals(String.valueOf(before), field.getText());
                assertEquals(before, reader.call());
            }
            // The maximum itself is accepted without a message and stored; the getter's boxed
            // Integer equals max.
            enter(field, String.valueOf(max));
            assertEquals((String) f[0], null, lastMessage);
            assertEquals((String) f[0], max, reader.call());
        }
        // The proxy port allows 0 to 64000. 8080 is stored as a string and also turns on proxy
        // use.
        JTextField port = PreferencesPanel.getProxyPortField();
        enter(port, "64001");
        assertEquals("Value of this field cannot be less than 0 or greater than 64000", lastMessage);
        enter(port, "8080");
        assertEquals("8080", Settings.getProxyPort());
        assertTrue(Settings.isUseProxy());
    }

    @Test
    public void checkBoxesAndBrowserChoiceAreStoredAndProxyAsksForARestart() throws Exception {
        Object[][] boxes = { // label, reader
            {"Remove dead URLs (try cache)", (Callable<Boolean>) Settings::isRemoveDeadUrls},
            {"Remove duplicate URLs - match last", (Callable<Boolean>) Settings::isRemoveDuplicates},
            {"Download images", (Callable<Boolean>) Settings::isDownloadImages},
            {"Prompt for \"System Shutdown\" at start of search", (Callable<Boolean>) Settings::isPromptEnabled},
            {"Enable detailed messages", (Callable<Boolean>) Settings::isDetailedMessages},
        };
        for (Object[] b : boxes) {
            AbstractButton box = findButton(PreferencesPanel.getPreferencesPanel(), (String) b[0]);
            // Two clicks tick and then untick each box; after each click, the stored setting must
            // equal the box.
            for (int i = 0; i < 2; i++) {
                onEdt(() -> { box.doClick(); return null; });
                assertEquals((String) b[0], box.isSelected(), ((Callable<Boolean>) b[1]).call());
            }
        }
        AbstractButton duplicates = findButton(PreferencesPanel.getPreferencesPanel(), "Remove duplicate URLs - match last");
        // Unticking Remove duplicate URLs sets the match-folders field to 0 and disables it.
        onEdt(() -> { duplicates.setSelected(true); duplicates.doClick(); return null; });
        assertEquals("0", prefField("sxJFTextFieldMatchNode").getText());
        assertFalse(prefField("sxJFTextFieldMatchNode").isEnabled());

        // The browser choice is stored as a mode: 1 for multiple windows, which enables the
        // window-count field, and 0 for a single window, which disables it.
        onEdt(() -> { findButton(PreferencesPanel.getPreferencesPanel(), "Multiple browser windows").doClick(); return null; });
        assertEquals(1, Settings.getBrowserMode());
        assertTrue(prefField("sxJTextFieldBrowserCount").isEnabled());
        onEdt(() -> { findButton(PreferencesPanel.getPreferencesPanel(), "Single browser window").doClick(); return null; });
        assertEquals(0, Settings.getBrowserMode());
        assertFalse(prefField("sxJTextFieldBrowserCount").isEnabled());

        JCheckBox proxy = PreferencesPanel.getProxyCheck();
        for (boolean on : new boolean[] {true, false}) {
            answer("OK");
            // Setting the opposite state and then clicking ends at the wanted state. Each change
            // asks for a restart, is stored, and enables or disables the proxy host field.
            onEdt(() -> { proxy.setSelected(!on); proxy.doClick(); return null; });
            assertEquals("This change will become effective after " + SxUtils.productName + " is restarted", lastMessage);
            assertEquals(on, Settings.isUseProxy());
            assertEquals(on, prefField("sxJTextFieldProxyHost").isEnabled());
        }
        // The update controls are disabled.
        assertFalse(PreferencesPanel.getUpdatesCheck().isEnabled());
        assertFalse(PreferencesPanel.getUpdateDaysField().isEnabled());
        assertFalse(findButton(PreferencesPanel.getPreferencesPanel(), "Download Updates Now").isEnabled());
    }

    @Test
    public void restoreDefaultsShowsTheDefaultsInEveryCheckBoxAndBrowserAndProxyControl() throws Exception {
        // Each control is clicked once to move it, before Restore Defaults is pressed.
        for (String label : new String[] {"Download images", "Enable detailed messages", "Enable Java security",
                "Use a Proxy Server", "Remove duplicate URLs - match last", "Multiple browser windows"}) {
            Thread guard = answer("OK"); // Java security and proxy ask for a restart
            onEdt(() -> { findButton(PreferencesPanel.getPreferencesPanel(), label).doClick(); return null; });
            guard.interrupt();
        }
        // After Restore Defaults, every box and radio button must show its Settings value, and
        // each dependent field's enabled state must follow its controlling setting.
        onEdt(() -> { findButton(PreferencesPanel.getPreferencesPanel(), "Restore Defaults").doClick(); return null; });
        Object[][] boxes = { // label, reader
            {"Download images", (Callable<Boolean>) Settings::isDownloadImages},
            {"Enable detailed messages", (Callable<Boolean>) Settings::isDetailedMessages},
            {"Enable Java security", (Callable<Boolean>) Settings::isSandboxed},
            {"Use a Proxy Server", (Callable<Boolean>) Settings::isUseProxy},
            {"Remove duplicate URLs - match last", (Callable<Boolean>) Settings::isRemoveDuplicates},
            {"Single browser window", (Callable<Boolean>) () -> Settings.getBrowserMode() == 0},
            {"Multiple browser windows", (Callable<Boolean>) () -> Settings.getBrowserMode() == 1},
        };
        for (Object[] b : boxes)
            assertEquals((String) b[0], ((Callable<Boolean>) b[1]).call(),
                    findButton(PreferencesPanel.getPreferencesPanel(), (String) b[0]).isSelected());
        assertEquals(Settings.getBrowserMode() == 1, prefField("sxJTextFieldBrowserCount").isEnabled());
        assertEquals(Settings.isUseProxy(), prefField("sxJTextFieldProxyHost").isEnabled());
        assertEquals(Settings.isRemoveDuplicates(), prefField("sxJFTextFieldMatchNode").isEnabled());
    }

    @Test
    public void restoreDefaultsAndValuesSurviveARestart() throws Exception {
        // The earlier value is the default, because @After restores defaults after every test. If
        // it happened to be 77, the default is taken to be 50.
        int results = Settings.getResultsPerEngine();
        enter(prefField("JTextFieldNoOfResults"), "77");
        enter(prefField("sxJFTextFieldTimeOutValue"), "9");
        // Both values are saved before defaults are restored, so the file still holds 77 and 9.
        Preferences.save();
        onEdt(() -> { findButton(PreferencesPanel.getPreferencesPanel(), "Restore Defaults").doClick(); return null; });
        assertEquals(results == 77 ? 50 : results, Settings.getResultsPerEngine());
        assertEquals(30, Settings.getTimeoutSeconds());
        assertEquals("30", prefField("sxJFTextFieldTimeOutValue").getText());
        // A new Preferences is built through its private constructor, as at start, and reads back
        // the saved 77 and 9.
        Constructor<Preferences> restart = Preferences.class.getDeclaredConstructor();
        restart.setAccessible(true);
        restart.newInstance();
        assertEquals(77, Settings.getResultsPerEngine());
        assertEquals(9, Settings.getTimeoutSeconds());
        // Defaults are restored and saved so the saved file no longer holds the test's values.
        Preferences.restoreDefaults();
        Preferences.save();
    }
}
