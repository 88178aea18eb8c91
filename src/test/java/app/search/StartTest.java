/*
 * Drives the running application's start-up features through Swing: the licence panel with a
 * licence server that refuses every key, the session lock question, the main window's menus, tabs
 * and status pane, exit with saving and reloading of preferences, the Help menu, and the Stop
 * button and Escape key. Each action runs on the event thread through onEdt. Where an action shows
 * a message, the answer is set with answer before the action, and lastMessage is checked after it.
 * Tests that change static settings or the abort flag restore them in finally blocks. The private
 * helpers at the end find menus, menu items, open frames and nested labels by their text.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import sxPk.SxUtils;

/** Start, licence gate, session lock, main window, status pane, exit, help, Stop/Esc. */
public class StartTest extends AppTestBase {

    @Test
    public void licenceServerRefusesEveryKeyAndTheProgramStaysInThePanel() throws Exception {
        // Only state 2 counts as licensed, so the state is checked before the loop and again after
        // each refused key.
        assertNotEquals(2, LicensePanel.getLicenseState());
        // The panel is built into a container that is in no window, so its controls are looked up
        // by component name.
        JPanel content = new JPanel(new BorderLayout());
        onEdt(() -> {
            new LicensePanel(mainWindow).buildLayout(content);
            return null;
        });
        // A well-formed key and an empty key are both tried; the LicenseServer used here returns 0
        // for any key, so both must be refused.
        for (String key : new String[] {"ANKA-1234-5678", ""}) {
            ((JTextField) named(content, "sxJTextFieldLicenseKey")).setText(key);
            // The answer is set before the click because the click shows the refusal message that
            // lastMessage captures.
            answer("OK");
            onEdt(() -> {
                ((JButton) named(content, "sxJButtonRegister")).doClick();
                return null;
            });
            assertTrue(lastMessage, lastMessage.contains("refused"));
            // The key field is still found after the refusal, so the program stayed in the licence
            // panel.
            assertNotNull(named(content, "sxJTextFieldLicenseKey"));
            assertNotEquals(2, LicensePanel.getLicenseState());
        }
    }

    @Test
    public void secondStartMeetsTheSessionLockQuestion() throws Exception {
        // The lock file must already exist, left by the session the test base started, so a second
        // SessionLock meets it and asks about it.
        File lock = new File(SxUtils.workDir + "AnkaSearch.lck");
        assertTrue(lock.exists());
        answer("OK");
        onEdt(() -> new SessionLock(new JFrame()));
        assertTrue(lastMessage, lastMessage.contains("Lock file created by a previous session"));
        // Answering OK leaves the lock file in place.
        assertTrue(lock.exists());
    }

    @Test
    public void mainWindowHasMenusTabsAndStatusPane() throws Exception {
        assertTrue(frame.getTitle().startsWith("AnkaSearch"));
        // The tab count is read on the event thread and must be four.
        assertEquals(4, (int) onEdt(() -> MainWindow.peekTabbedPane().getTabCount()));
        JMenuBar bar = MainWindow.peekMenuBar();
        for (String menu : new String[] {"File", "Select", "Edit", "Help"})
            assertNotNull(menu, findButton(bar, menu));
        // The Stop button sits in the menu bar and is found by its component name, not by its
        // text.
        assertNotNull(named(bar, "JButtonStop"));
        // The File menu is clicked open before its items are looked up among its menu components.
        onEdt(() -> {
            MainWindow.getFileMenu().doClick();
            return null;
        });
        assertNotNull(menuItem(MainWindow.getFileMenu(), "Save All"));
        assertNotNull(menuItem(MainWindow.getFileMenu(), "Exit"));
        assertTrue(onEdt(() -> StatusLog.getLogPane().getText()).contains("Anka started"));
    }

    @Test
    public void statusPaneShowsColouredLinesUpToTheSetNumber() throws Exception {
        // The old line limit is kept so the finally block can restore it for the other tests.
        int old = Settings.getMaxLines();
        try {
            Settings.setMaxLines(3);
            for (int i = 0; i < 6; i++) {
                Thread.sleep(120);
                SxUtils.logStatus(i % 3, new StringBuilder("status-line-" + i), true);
            }
            assertTrue(waitFor(() -> onEdt(() -> StatusLog.getLogPane().getText()).contains("status-line-5"), 5));
            String text = onEdt(() -> StatusLog.getLogPane().getText());
            assertFalse(text.contains("status-line-2")); // lines 3 to 5 stay
            assertTrue(text, text.matches("(?s).*#006400.*Information: .*status-line-3.*"));
            // The warning colour is accepted with upper-case or lower-case hex digits; for the
            // error line, the whole text is lower-cased before matching.
            assertTrue(text, text.matches("(?s).*#daa520.*Warning: .*status-line-4.*")
                    || text.matches("(?s).*#DAA520.*Warning: .*status-line-4.*"));
            assertTrue(text, text.toLowerCase().matches("(?s).*#b22222.*error: .*status-line-5.*"));
        } finally {
            Settings.setMaxLines(old);
        }
    }

    @Test
    public void exitAsksAndWritesPreferencesAndStatusLogReadBackAtNextStart() throws Exception {
        // The exit question is answered with Cancel; the test checks only that confirmExit returns
        // true and that a message was shown.
        answer("Cancel");
        assertTrue(onEdt(MainWindow::confirmExit));
        assertNotNull(lastMessage);
        // The old width is kept for the finally block.
        int width = Settings.windowWidth();
        try {
            Settings.setWindowWidth(812);
            Settings.setWindowX(41);
            // Width 812 and X 41 are saved, and then the in-memory values are overwritten with 300
            // and 0, so the reload must bring back the saved values.
            Preferences.save();
            StatusLog.saveStatusFile();
            Settings.setWindowWidth(300);
            Settings.setWindowX(0);
            // The private constructor is called by reflection to repeat what a start does; it
            // reads the saved preferences, so 300 and 0 must become 812 and 41 again.
            Constructor<Preferences> start = Preferences.class.getDeclaredConstructor();
            start.setAccessible(true);
            start.newInstance();
            assertEquals(812, Settings.windowWidth());
            assertEquals(41, Settings.windowX());
            File sta = new File(SxUtils.workDir + "Anka.sta");
            // The status file is decoded as ISO-8859-1 and must contain the shutdown line.
            assertTrue(new String(Files.readAllBytes(sta.toPath()), "ISO-8859-1").contains("Anka shutting down"));
        } finally {
            Settings.setWindowWidth(width);
        }
    }

    @Test
    public void helpContentsAndAboutOpen() throws Exception {
        onEdt(() -> {
            // The ternary checks only whether a Help menu builder exists; the item itself is taken
            // from the menu named Help in the menu bar.
            menuItem(MainWindow.getHelpMenuBuilder() == null ? null : helpMenu(), "Help Contents").doClick();
            return null;
        });
        // Help Contents opens a frame whose title contains Help; the test polls for up to 10
        // because the frame can appear after the click returns.
        assertTrue(waitFor(() -> showing("Help") != null, 10));
        answer("OK");
        onEdt(() -> {
            // About shows a message that is answered OK beforehand; the dialog's labels are then
            // gathered from every level of its content pane.
            menuItem(helpMenu(), "About AnkaSearch").doClick();
            return null;
        });
        assertTrue(lastMessage != null);
        String about = labels(HelpManager.getAboutDialog().getContentPane());
        assertTrue(about, about.contains("AnkaSearch") && about.contains("Beta 1.04") && about.contains("Copyright"));
    }

    @Test
    public void stopAndEscapeSetTheAbortFlag() throws Exception {
        try {
            onEdt(() -> {
                ((JButton) named(MainWindow.peekMenuBar(), "JButtonStop")).doClick();
                return null;
            });
            assertTrue(SearchBusyIndicator.isAbortRequested());
            SearchBusyIndicator.reset();
            onEdt(() -> {
                // A KEY_PRESSED event for Escape, with no modifiers and no key character, is sent
                // to the frame directly.
                frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                return null;
            });
            assertTrue(SearchBusyIndicator.isAbortRequested());
            SxUtils.logError(new StringBuilder("after escape"), true);
            // The status pane must then report the Escape key; the test polls for up to 5 because
            // the pane is read after the logging call returns.
            assertTrue(waitFor(() -> onEdt(() -> StatusLog.getLogPane().getText()).contains("Escape key pressed"), 5));
        } finally {
            // The flag is cleared even when an assertion fails, so later tests do not start with
            // an abort pending.
            SearchBusyIndicator.reset();
        }
    }

    /**
     * Returns the menu whose text is exactly Help, or null when there is none; null entries in the
     * bar are skipped.
     */
    private static javax.swing.JMenu helpMenu() {
        JMenuBar bar = MainWindow.peekMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i) != null && "Help".equals(bar.getMenu(i).getText()))
                return bar.getMenu(i);
        return null;
    }

    /**
     * Returns the first direct child button with exactly the given text, or null; separators and
     * other components that are not buttons are skipped, and a null menu throws.
     */
    private static AbstractButton menuItem(javax.swing.JMenu menu, String text) {
        for (Component c : menu.getMenuComponents())
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
        return null;
    }

    /**
     * Returns the first showing Frame whose title contains the given text; dialogs and hidden
     * frames do not count.
     */
    private static Window showing(String titlePart) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().contains(titlePart))
                return w;
        return null;
    }

    /**
     * Collects the text of every JLabel at any depth, one per line; a JLabel is itself a
     * Container, so its children are walked as well.
     */
    private static String labels(Container c) {
        StringBuilder text = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                text.append(((JLabel) child).getText()).append('\n');
            if (child instanceof Container)
                text.append(labels((Container) child));
        }
        return text.toString();
    }
}
