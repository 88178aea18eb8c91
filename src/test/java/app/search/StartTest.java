package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 2: the main window behind the licence check. */
public class StartTest extends AppTestBase {

    @Test
    public void mainWindowHasMenusTabsAndStatusPane() throws Exception {
        assertTrue(frame.getTitle().startsWith("AnkaSearch"));
        assertEquals(4, (int) onEdt(() -> MainWindow.peekTabbedPane().getTabCount()));
        assertNotNull(named(MainWindow.peekMenuBar(), "JButtonStop"));
        assertTrue(onEdt(() -> StatusLog.getLogPane().getText()).contains("Anka started"));
    }
}
