/*
 * Hands out embedded browser windows from a shared pool for showing result pages. Slot 0 of
 * browsers is the main window, built by getBrowser on the application frame, and acquireBrowser
 * adds more windows up to getMaxBrowserWindows. A window with index -1 is free; otherwise its
 * index is the row it shows. recentBrowsers, kept oldest first, supplies a window to reuse when
 * none is free, and releaseAll frees every window.
 */
package app.search;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

import org.jdesktop.jdic.browser.WebBrowser;

import sxPk.SxUtils;

public class BrowserPool extends SxUtils {

    /**
     * Slot 0 must exist before acquireBrowser or swapIdle run, because both read get(0) directly.
     */
    public static Vector browsers = new Vector(getMaxBrowserWindows(), 1);
    private static Vector recentBrowsers = new Vector(getMaxBrowserWindows(), 1);
    private static final BrowserPool instance = new BrowserPool();

    public static BrowserPool getInstance() {
        return instance;
    }

    public static void releaseAll() {
        BrowserWindow browser = null;
        for (Enumeration it = BrowserPool.browsers.elements(); it.hasMoreElements();) {
            browser = (BrowserWindow) it.nextElement();
            // Only the primary window has its page cleared, but every window gets index -1, so
            // acquireBrowser then treats all of them as free.
            if (browser.isPrimary()) {
                browser.clearPage();
            }
            browser.setCurrentPage(null);
            browser.setIndex(-1);
        }
    }

    public static WebBrowser getBrowser(JFrame mainFrame) {
        WebBrowser webBrowser = null;
        // If building window 0 throws, the exception is printed, the pool stays empty and null is
        // returned.
        if (BrowserPool.browsers.size() > 0) {
            BrowserWindow browser = (BrowserWindow) BrowserPool.browsers.get(0);
            webBrowser = browser.getBrowser();
        } else {
            try {
                BrowserWindow bw = new BrowserWindow(0, mainFrame);
                webBrowser = bw.getBrowser();
                BrowserPool.browsers.add(bw);
            } catch (Exception e) {
                printException(e);
            }
        }
        return webBrowser;
    }

    private static BrowserWindow acquireBrowser(int id) {
        BrowserWindow browser = null;
        // Mode 0 always shares the main window. In any other mode the order is: the window already
        // bound to id, the main window if free, any free window, a new window while under the
        // limit, then the oldest recent window. Null comes back only when all of these fail.
        switch (getBrowserMode()) {
            case 0:
                return (BrowserWindow) browsers.get(0);
            default:
                // The lock makes the lookup and the append one step for any other code that also
                // locks browsers, so two callers cannot both add a window at the same size.
                synchronized (browsers) {
                    browser = findBrowser(id);
                    if (browser != null) {
                        return browser;
                    }
                    if (((BrowserWindow) browsers.get(0)).getIndex() == -1) {
                        return (BrowserWindow) browsers.get(0);
                    }
                    for (Enumeration it = BrowserPool.browsers.elements(); it.hasMoreElements();) {
                        browser = (BrowserWindow) it.nextElement();
                        if (browser.getIndex() == -1) {
                            return browser;
                        }
                    }
                    int size = browsers.size();
                    if (size < getMaxBrowserWindows()) {
                        browser = new BrowserWindow(size, null);
                        browsers.add(browser);
                        return browser;
                    }
                    // The oldest recent window is reused as it is and stays in recentBrowsers.
                    browser = peekRecent();
                    if (browser != null) {
                        return browser;
                    } else {
                        if (isDebugEnabled()) {
                            logMessage(0, "Error");
                        }
                        return null;
                    }
                }
        }
    }

    public static BrowserWindow findBrowser(int id) {
        BrowserWindow browser = null;
        for (Enumeration it = browsers.elements(); it.hasMoreElements();) {
            browser = (BrowserWindow) it.nextElement();
            if (browser.getIndex() == id) {
                return browser;
            }
        }
        return null;
    }

    /**
     * When id has its own non-primary window, that window is only hidden and false is returned.
     * Otherwise the oldest recent window is used, skipping one primary entry. With none left, the
     * main page is cleared. Else that window is hidden, and its row's page, read from ResultTable
     * by its index, moves to the main window. Both of these paths return true.
     */
    public static boolean swapIdle(int id) {
        BrowserWindow idleBrowser = findBrowser(id);
        boolean swapped = false;
        BrowserWindow primaryBrowser = (BrowserWindow) BrowserPool.browsers.get(0);
        if (idleBrowser != null && !idleBrowser.isPrimary()) {
            idleBrowser.setWindowVisible(false);
        } else {
            idleBrowser = peekRecent();
            if (idleBrowser != null && idleBrowser.isPrimary()) {
                dropOldestRecent();
                idleBrowser = peekRecent();
            }
            if (idleBrowser == null) {
                primaryBrowser.clearPage();
                swapped = true;
            } else {
                int idleId = idleBrowser.getIndex();
                idleBrowser.setWindowVisible(false);
                TreeNodeInfo primaryPage = (TreeNodeInfo) ResultTable.getRows().get(idleId);
                primaryBrowser.showPage(idleId, primaryPage.getPage());
                swapped = true;
            }
        }
        return swapped;
    }

    public static BrowserWindow acquireWithPage(int id, TreeNodeInfo pageInfo, boolean showPage) {
        return acquireWithSource(id, pageInfo.getPage(), showPage);
    }

    public static BrowserWindow acquireWithSource(int id, DocumentSettings page, boolean showPage) {
        BrowserWindow browser = acquireBrowser(id);
        // acquireBrowser may give null; in that case nothing is shown and null is returned.
        if (showPage && browser != null) {
            browser.showPage(id, page);
        }
        return browser;
    }

    public static void resetAll(boolean dispose, boolean skipPrimary) {
        BrowserWindow browser = null;
        Enumeration browserEntries = BrowserPool.browsers.elements();
        if (skipPrimary && browserEntries.hasMoreElements()) {
            browserEntries.nextElement();
        }
        while (browserEntries.hasMoreElements()) {
            browser = (BrowserWindow) browserEntries.nextElement();
            browser.setWindowVisible(false);
            if (dispose) {
                browser.disposeBrowser();
            }
        }
    }

    /**
     * Moves the window to the newest end and trims from the oldest end. With a limit of 3, [A,B,C]
     * remembering B gives [A,C,B], and then remembering D gives [C,B,D].
     */
    public static void rememberRecent(BrowserWindow browser) {
        recentBrowsers.remove(browser);
        recentBrowsers.add(browser);
        while (recentBrowsers.size() > getMaxBrowserWindows()) {
            recentBrowsers.remove(0);
        }
    }

    public static void forgetRecent(BrowserWindow browser) {
        recentBrowsers.remove(browser);
    }

    public static BrowserWindow peekRecent() {
        BrowserWindow windowPeeked = null;
        if (recentBrowsers.size() > 0) {
            windowPeeked = (BrowserWindow) recentBrowsers.get(0);
        }
        return windowPeeked;
    }

    public static void dropOldestRecent() {
        // Throws on an empty queue; swapIdle calls it only after peekRecent has found an entry.
        recentBrowsers.remove(0);
    }

    public static void renumberAll() {
        // row counts every slot, including the main window and idle ones, so in [main, idle, W]
        // the window W is resized to row 2.
        int row = 0;
        BrowserWindow browser = null;
        for (Enumeration it = BrowserPool.browsers.elements(); it.hasMoreElements();) {
            browser = (BrowserWindow) it.nextElement();
            if (!browser.isPrimary() && browser.getCurrentPage() != null) {
                browser.resizeWindow(row);
            }
            row++;
        }
    }
}
