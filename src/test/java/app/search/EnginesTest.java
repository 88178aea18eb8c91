/*
 * Drives the Select Search Engines tab (index 2) through its engine tree, its Select and File
 * menus and its file choosers, and checks the query URLs the engines build, all against the three
 * localhost engines named by WEB, SESSION and LUCKY. Each piece of UI work runs on the event
 * thread through onEdt and is followed by idle so that queued events settle. ticked() reduces the
 * selection to a short string such as "WS" that the asserts compare. onEdt blocks until a modal
 * dialog shown inside it is closed, so the thread that answers a chooser or message is started
 * before the menu item is pressed. Every test shares the one program started by AppTestBase, so
 * several tests put back tab 0, files or the selection when they finish.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

import sxPk.SxUtils;

/** The Select Search Engines tab, its File and Select menus, and engine query URLs. */
public class EnginesTest extends AppTestBase {
    /**
     * The three engine URLs also serve as keys: engine() looks engines up by them, and the saved
     * .prp selection files use them as property names.
     */
    static final String WEB = "http://localhost/search?", SESSION = "http://localhost/ssearch?",
            LUCKY = "http://localhost/lucky?";

    static ConfigNode engine(String url) { return SearchEngines.findEngineByName(new StringBuilder(url)); }

    /** Sets exactly the given engines ticked, as the program's own setters do. */
    static void tick(String... urls) throws Exception {
        // setAllSelected(false) runs before the loop, so only the given URLs end up ticked; tick()
        // with no arguments leaves every engine unticked.
        onEdt(() -> {
            SearchEngines.setAllSelected(false);
            for (String u : urls)
                engine(u).setSelected(true);
            SearchEngines.engineRoot.updateSubtree(SearchEngines.engineRoot);
            return null;
        });
    }

    /**
     * Adds one letter per ticked engine in the fixed order W, S, L. For example, SESSION and LUCKY
     * ticked gives "SL", and none ticked gives the empty string. The string is read off the event
     * thread, so click() can poll it.
     */
    static String ticked() {
        return (engine(WEB).isSelected() ? "W" : "") + (engine(SESSION).isSelected() ? "S" : "")
                + (engine(LUCKY).isSelected() ? "L" : "");
    }

    /**
     * Tab 0 is the Basic Search tab and tab 2 the engine tab. idle() lets the tab-change listeners
     * run; leaving tab 2, for example, writes AnkaSearchEngLast.prp.
     */
    static void showTab(int i) throws Exception {
        onEdt(() -> { MainWindow.peekTabbedPane().setSelectedIndex(i); return null; });
        idle();
    }

    /**
     * Steps down one level for each text. If a text matches no child, n stays where it is and the
     * next text is looked for among the same node's children, so a wrong path yields an ancestor
     * rather than an error.
     */
    static TriStateNode node(String... texts) {
        TriStateNode n = SearchEngines.engineRoot;
        for (String t : texts)
            for (Enumeration e = n.children(); e.hasMoreElements();) {
                TriStateNode c = (TriStateNode) e.nextElement();
                if (EngineSelectionPanel.getNodeText(c).toString().equals(t)) {
                    n = c;
                    break;
                }
            }
        return n;
    }

    static String describe(TriStateNode n) {
        StringBuilder b = new StringBuilder(EngineSelectionPanel.getNodeText(n));
        if (!n.isLeaf()) {
            b.append('[');
            for (Enumeration e = n.children(); e.hasMoreElements();)
                b.append(describe((TriStateNode) e.nextElement())).append(e.hasMoreElements() ? " " : "");
            b.append(']');
        }
        return b.toString();
    }

    /** A user's single click on the node's row in the engine tree. */
    static void click(TriStateNode n) throws Exception {
        // The selection before the click is kept so the helper can wait, for up to 3 s, for the
        // change the click causes. A click that changes nothing just costs the full wait.
        String before = ticked();
        onEdt(() -> {
            JTree tree = EngineSelectionPanel.getTree();
            TreePath p = new TreePath(n.getPath());
            // The parent is expanded first because getPathBounds returns null for a row that is
            // not viewable.
            tree.expandPath(p.getParentPath());
            Rectangle r = tree.getPathBounds(p);
            // Sends a button-1 press and release with click count 1 to the row's centre straight
            // to the tree, so no real mouse or focus is needed.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> !ticked().equals(before), 3);
        idle();
    }

    static void menu(JMenu m, String text) throws Exception {
        // The item is found in the popup by its text and pressed without opening the menu. onEdt
        // returns only when the item's action returns, so any modal dialog it shows needs an
        // answering thread already running.
        onEdt(() -> { findButton(m.getPopupMenu(), text).doClick(); return null; });
        idle();
    }

    static String items(JMenu m) throws Exception {
        return onEdt(() -> {
            // Joins the item texts, each followed by "|", and writes separators (null items) as
            // "-". For example, the Select menu gives "Select All|Unselect All|Invert Selection|".
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < m.getItemCount(); i++)
                b.append(m.getItem(i) == null ? "-" : m.getItem(i).getText()).append('|');
            return b.toString();
        });
    }

    /** Answers the next file chooser: types the name and presses the button (Cancel after picking the file). */
    static void chooser(String name, String button) {
        // Polls every 50 ms for up to 20 s for a showing dialog that holds a JFileChooser with the
        // wanted button, acts once on the event thread, and ends. With Cancel, the file in the
        // work folder is also selected, so cancelling is tested with a file picked.
        Thread t = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
                for (Window w : Window.getWindows()) {
                    JFileChooser fc = w instanceof Dialog && w.isShowing() ? find(w, JFileChooser.class) : null;
                    if (fc != null && findButton(fc, button) != null) {
                        SwingUtilities.invokeLater(() -> {
                            find(fc, JTextField.class).setText(name);
                            if (button.equals("Cancel"))
                                fc.setSelectedFiles(new File[] { new File(SxUtils.workDir.toString(), name) });
                            findButton(fc, button).doClick();
                        });
                        return;
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * The work folder is where the choosers save the selection files and where the program keeps
     * AnkaSearchEngLast.prp.
     */
    static File work(String name) { return new File(SxUtils.workDir.toString(), name); }

    static Properties props(String name) throws Exception {
        Properties p = new Properties();
        // In a selection file, each engine URL maps to "true" or "false" for its ticked state.
        try (FileInputStream in = new FileInputStream(work(name))) { p.load(in); }
        return p;
    }

    @Test
    public void tabShowsEnginesByGroupAndClicksTickThem() throws Exception {
        showTab(2);
        // Engines are grouped under Local into Pages and Web. LocalNext sits on
        // localhost.localdomain and has no letter in ticked().
        String tree = "Search Engines[Local[Pages[LocalLucky (http://localhost)] Web[LocalNext (http://localhost.localdomain) LocalSession (http://localhost)"
                + " LocalWeb (http://localhost)]]]";
        assertEquals(tree, describe(SearchEngines.engineRoot));
        showTab(0);
        showTab(2);
        // Showing the tab a second time must not add the engines to the tree again.
        assertEquals("shown again, no engine twice", tree, describe(SearchEngines.engineRoot));
        tick();
        click(node("Local", "Web", "LocalWeb (http://localhost)"));
        assertEquals("W", ticked());
        // Group states as the asserts use them: 0 none ticked, 1 all ticked, 2 mixed.
        assertEquals("group mixed", 2, node("Local", "Web").getState());
        // Clicking a mixed group ticks all of its leaves. LocalNext is ticked too but has no
        // letter, so only W and S show, while Local stays mixed because LocalLucky is off.
        click(node("Local", "Web"));
        assertEquals("mixed group: all on", "WS", ticked());
        assertEquals(1, node("Local", "Web").getState());
        assertEquals(2, node("Local").getState());
        click(node("Local", "Web"));
        assertEquals("ticked group: all off", "", ticked());
        // An unticked group ticks every engine below it, across both subgroups.
        click(node("Local"));
        assertEquals("unticked group: all on", "WSL", ticked());
        assertEquals(1, node("Local").getState());
    }

    @Test
    public void selectMenuSelectsUnselectsAndInverts() throws Exception {
        showTab(2);
        // On tab 2 the File menu starts with the four selection-file commands. On tab 0 the Load
        // item is gone, as checked at the end.
        assertTrue(items(MainWindow.getFileMenu()).startsWith("Load|Save|Save As|Delete|"));
        assertEquals("Select All|Unselect All|Invert Selection|", items(MainWindow.getSelectMenu()));
        tick(WEB);
        // Inverting W alone leaves S and L.
        menu(MainWindow.getSelectMenu(), "Invert Selection");
        assertEquals("SL", ticked());
        menu(MainWindow.getSelectMenu(), "Select All");
        assertEquals("WSL", ticked());
        assertEquals(1, node("Local").getState());
        menu(MainWindow.getSelectMenu(), "Unselect All");
        assertEquals("", ticked());
        assertEquals(0, node("Local").getState());
        showTab(0);
        assertFalse(items(MainWindow.getFileMenu()).contains("Load|"));
    }

    @Test
    public void fileMenuSavesLoadsDeletesSelectionFiles() throws Exception {
        showTab(2);
        // The finally block removes both selection files and puts tab 0 back even when an assert
        // fails, since later tests share the work folder and window.
        try {
            tick(WEB);
            // The chooser thread is started before the modal Save As chooser opens; it types the
            // name and presses Save As.
            chooser("t3a", "Save As");
            menu(MainWindow.getFileMenu(), "Save As");
            assertEquals("true", props("t3a.prp").getProperty(WEB));
            assertEquals("false", props("t3a.prp").getProperty(LUCKY));
            // After Save As, the window title ends with the saved file's name.
            assertTrue(frame.getTitle().endsWith("t3a.prp"));
            tick(LUCKY);
            // Save rewrites the file named last without showing a chooser, so now LUCKY is true
            // and WEB false.
            menu(MainWindow.getFileMenu(), "Save");
            assertEquals("true", props("t3a.prp").getProperty(LUCKY));
            assertEquals("false", props("t3a.prp").getProperty(WEB));
            tick(WEB, SESSION);
            chooser("t3a.prp", "Cancel");
            menu(MainWindow.getFileMenu(), "Load");
            assertEquals("Cancel: nothing loaded", "WS", ticked());
            // Open loads t3a.prp, which holds only L, so Pages becomes fully ticked.
            chooser("t3a.prp", "Open");
            menu(MainWindow.getFileMenu(), "Load");
            assertEquals("L", ticked());
            assertEquals(1, node("Local", "Pages").getState());
            chooser("t3b.prp", "Save As");
            menu(MainWindow.getFileMenu(), "Save As");
            // Delete refuses both of these names with a message starting "Cannot delete" and the
            // name. answer() presses OK and keeps the message, and t3b.prp is checked to still
            // exist.
            for (String f : new String[] { "t3b.prp", "AnkaSearchEngLast.prp" }) {
                chooser(f, "Delete");
                // Both threads run before the menu press. The chooser thread answers the Delete
                // chooser, and the answer thread answers the message that follows it.
                answer("OK");
                menu(MainWindow.getFileMenu(), "Delete");
                waitFor(() -> lastMessage != null, 5);
                assertTrue(lastMessage, lastMessage.startsWith("Cannot delete " + f));
            }
            assertTrue(work("t3b.prp").exists());
            chooser("t3a.prp", "Cancel");
            menu(MainWindow.getFileMenu(), "Delete");
            assertTrue("Cancel: nothing deleted", work("t3a.prp").exists());
            chooser("t3a.prp", "Delete");
            menu(MainWindow.getFileMenu(), "Delete");
            assertFalse(work("t3a.prp").exists());
        } finally {
            work("t3a.prp").delete();
            work("t3b.prp").delete();
            onEdt(() -> { EngineSelectionPanel.getLinkState().setUrlAndLoad("", false); return null; });
            showTab(0);
        }
    }

    static JFileChooser showingChooser() throws Exception {
        // Polls for up to 10 s for a showing dialog that contains a JFileChooser; returns null if
        // none appears.
        AtomicReference<JFileChooser> shown = new AtomicReference<JFileChooser>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && find(w, JFileChooser.class) != null)
                    shown.set(find(w, JFileChooser.class));
            return shown.get() != null;
        }, 10);
        return shown.get();
    }

    @Test
    public void fileChooserShowsFoldersAndReturnsTheOneFolderChosen() throws Exception {
        File folder = work("t37dir");
        folder.mkdir();
        try {
            showTab(2);
            // invokeLater rather than onEdt, so the test thread stays free while the modal Load
            // chooser is open.
            SwingUtilities.invokeLater(() -> findButton(MainWindow.getFileMenu().getPopupMenu(), "Load").doClick());
            JFileChooser load = showingChooser();
            // accept() returning true for a folder means the chooser's filter lists folders as
            // well as .prp files.
            boolean listed = onEdt(() -> load.accept(folder));
            onEdt(() -> { load.cancelSelection(); return null; });
            assertTrue("a folder is listed to browse into", listed);

            AtomicReference<File[]> chosen = new AtomicReference<File[]>();
            // chosen is set only when chooseFiles returns, after its modal chooser closes.
            SwingUtilities.invokeLater(() -> chosen.set(
                    Dialogs.chooseFiles(frame.getRootPane(), SxUtils.workDir, true, ".prp", "Choose", null)));
            JFileChooser pick = showingChooser();
            // Typing a folder's name and pressing Choose is expected to return that folder rather
            // than browse into it.
            onEdt(() -> { find(pick, JTextField.class).setText("t37dir"); findButton(pick, "Choose").doClick(); return null; });
            // If Choose did not close the chooser within 5 s, the chooser is cancelled, so the
            // asserts fail instead of leaving a modal dialog open for later tests.
            if (!waitFor(() -> chosen.get() != null, 5))
                onEdt(() -> { pick.cancelSelection(); return null; });
            assertTrue(waitFor(() -> chosen.get() != null, 5));
            assertEquals("one folder chosen", 1, chosen.get().length);
            assertEquals(folder.getAbsoluteFile(), chosen.get()[0].getAbsoluteFile());
        } finally {
            folder.delete();
            showTab(0);
        }
    }

    @Test
    public void lastSelectionIsKeptAndComesBackAtStart() throws Exception {
        showTab(2);
        tick(SESSION);
        // Leaving the tab writes the selection to AnkaSearchEngLast.prp.
        showTab(0);
        assertEquals("true", props("AnkaSearchEngLast.prp").getProperty(SESSION));
        tick(WEB, LUCKY);
        // Reading the kept selection back replaces W and L with the saved S.
        onEdt(() -> { EngineSelectionPanel.restoreLastSelection(1); return null; }); // as SxUtils at start
        assertEquals("S", ticked());
    }

    @Test
    public void searchWithNoEngineTickedIsRefusedAndTabShown() throws Exception {
        showTab(0);
        // No engine is ticked. The message is modal, so its answer thread starts before Search is
        // pressed.
        tick();
        answer("OK");
        onEdt(() -> {
            SearchPanel.getInstance().getAdvField().setText("apple");
            findButton(SearchPanel.getPanel(), "Search").doClick();
            return null;
        });
        assertTrue(waitFor(() -> lastMessage != null, 10));
        assertEquals("Atleast one search engine must be selected for downloading results !!!", lastMessage);
        // After the message, the program switches to the engine tab. The index is read on the
        // event thread on each poll.
        assertTrue(waitFor(() -> onEdt(() -> MainWindow.peekTabbedPane().getSelectedIndex()) == 2, 5));
        showTab(0);
    }

    @Test
    public void engineBuildsItsQueryUrlForEachKindOfPaging() throws Exception {
        tick(WEB, SESSION, LUCKY);
        onEdt(() -> { EngineSelectionPanel.loadSelectedEngines(1); return null; }); // full parse, as on leaving the tab
        ConfigNode web = engine(WEB), session = engine(SESSION), lucky = engine(LUCKY);
        // State codes for paging: 0 start/num, 2 page/num, 1 single page.
        assertEquals("start/num, page/num, single page", "0 2 1",
                web.getState() + " " + session.getState() + " " + lucky.getState());
        for (ConfigNode e : new ConfigNode[] { web, session, lucky })
            e.setSearchString(new StringBuilder("apple pie"));
        web.setResultCounts(11, 10);
        // setResultCounts(11, 10) gives start=11&num=10, and the space in the search string is
        // written as %20.
        assertEquals(WEB + "q=apple%20pie&start=11&num=10", web.buildSummary().toString());
        session.setPageNo(2);
        session.setResultsToGet(5);
        String url = session.buildSummary().toString();
        // The sid value is not fixed, so it is matched with \w*; page=2 and num=5 come from
        // setPageNo and setResultsToGet.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(SESSION + "q=apple%20pie&sid=") + "\\w*&page=2&num=5"));
        // The single-page engine sends only the query.
        assertEquals(LUCKY + "q=apple%20pie", lucky.buildSummary().toString());
    }
}
