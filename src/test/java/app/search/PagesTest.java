/*
 * Tests downloading result pages, showing them and the shutdown prompt by driving the app's UI on
 * the event thread, then polling the status log until the URL's end line appears. Helpers select
 * tree nodes or fill the Direct Download dialog, and then read the saved file to check its text
 * and the resource folder beside it. Several tests change global Settings such as image download,
 * browser mode and the prompt, and restore them in finally blocks because the settings are shared
 * with later tests. Other tests call file, page-record, script and browser-pool helpers directly,
 * without the UI.
 */
package app.search;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** Downloading result pages, viewing them, direct download, shutdown prompt. */
public class PagesTest extends AppTestBase {
    /**
     * Base URL of the served test pages; each test appends a page name to it.
     */
    static final String HOST = "http://localhost/pages/";

    /** Status lines that end a download of the URL (not "Getting the URL"). */
    static int ended(String url) throws Exception {
        // Reads the log pane on the event thread and collapses every whitespace run to one space,
        // so the pattern below still matches when the HTML log breaks a line inside a message.
        String log = onEdt(() -> StatusLog.getLogPane().getText()).replaceAll("\\s+", " ");
        // The negative lookbehind rejects "Getting the URL", "header for URL" and "again the URL"
        // lines, so only lines ending a download, whether it succeeded or failed, are counted. The
        // URL is quoted, so its dots match literally. For example, a log holding "Getting the URL
        // <b>u</b>" and "Successfully downloaded the URL <b>u</b>" counts 1.
        Matcher m = Pattern.compile("(?<!Getting the |header for |again the )URL <b>" + Pattern.quote(url) + "</b>").matcher(log);
        int n = 0;
        while (m.find())
            n++;
        // Callers compare this against a count taken before they start, so a URL downloaded by an
        // earlier test does not satisfy the wait.
        return n;
    }

    /**
     * Returns the status message that mentions the URL last, so a test can check its wording; call
     * it only after that URL has been logged.
     */
    static String lastLine(String url) throws Exception {
        String log = onEdt(() -> StatusLog.getLogPane().getText()).replaceAll("\\s+", " ");
        // The URL is not quoted here. If it is absent, i is -1 and the substring below throws.
        int i = log.lastIndexOf("URL <b>" + url + "</b>");
        // Starts after the last "</font>" before the mention and ends 3 characters past it,
        // keeping the word "URL". For example, "... Successfully downloaded the URL" is returned
        // without the URL itself.
        return log.substring(log.lastIndexOf("</font>", i), i + 3);
    }

    /** Types the URL in the Direct Download URL dialog and presses Download; waits for the end. */
    static DocumentSettings directDownload(String group, String url) throws Exception {
        // Taken before the click, so the wait below sees only this download's end line.
        int before = ended(url);
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(1); // the results tab's File menu opens the dialog
            // The menu item is found by its label text; no reference to it is held.
            for (java.awt.Component c : MainWindow.getFileMenu().getMenuComponents())
                if (c instanceof javax.swing.JMenuItem && "Direct Download URL".equals(((javax.swing.JMenuItem) c).getText()))
                    ((javax.swing.JMenuItem) c).doClick();
            BufferHandler.getGroupField().setText(group);
            // Padding the field with spaces also checks that the download ignores surrounding
            // blanks.
            BufferHandler.getUrlField().setText("  " + url + " ");
            // Finds the Download button inside the dialog window that holds the URL combo.
            findButton(BufferHandler.getUrlCombo().getTopLevelAncestor(), "Download").doClick();
            return null;
        });
        // A failed download also logs an end line, so this wait returns for missing pages too.
        assertTrue(waitFor(() -> ended(url) > before, 20));
        return page(group, url);
    }

    static DocumentSettings page(String group, String url) {
        // Looks up the group's result set by key and returns its record for the URL; ResultsTest
        // shows getEntry giving a separate record when only part of a URL matches.
        return ResultManager.loadResult(new StringBuilder(group), false, -1, true).getEntry(new StringBuilder(url));
    }

    /** Selects the page in the results tree and runs the tree action on it. */
    static void treeAction(DocumentSettings page, int action) throws Exception {
        onEdt(() -> {
            // Refreshes the group first, so the page's tree node exists before the search for it.
            TreeActions.refreshGroup(page.getParent(), true);
            // Only two levels are scanned, groups under the root and then pages under each group.
            // Nodes are matched by identity with the record.
            for (Enumeration g = TreeActions.rootNode.children(); g.hasMoreElements();)
                for (Enumeration p = ((DefaultMutableTreeNode) g.nextElement()).children(); p.hasMoreElements();) {
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.nextElement();
                    if (n.getUserObject() == page)
                        TreeActions.tree.setSelectionPath(new TreePath(n.getPath()));
                }
            // The action works on the current selection, which is why the node is selected first.
            TreeActions.performAction(0, action, 0);
            return null;
        });
    }

    static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any saved bytes read without decoding errors.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void downloadChosenResultSavesPageWithResourcesAndScriptOutput() throws Exception {
        String url = HOST + "apple-pie.html";
        DocumentSettings page = page("Chosen~0", url);
        int before = ended(url);
        // Starts the download of the chosen result through the tree action.
        treeAction(page, 14);
        assertTrue(waitFor(() -> ended(url) > before, 20));
        // The line itself is the failure message; either wording is accepted, because the page may
        // already have been saved before.
        assertTrue(lastLine(url), lastLine(url).matches("(?s).*(Successfully |Re)downloaded the URL.*"));
        File saved = new File(page.getFilePath().toString());
        // Resources go into a folder named after the saved file without ".html", and the page's
        // links are rewritten to point into it.
        String dir = saved.getName().replace(".html", "");
        String html = read(saved);
        for (String res : new String[] { "site.css", "site.js", "logo.gif" }) {
            // Each resource must be linked by its relative quoted path and also exist on disk.
            assertTrue(html.contains("\"" + dir + "/" + res + "\""));
            assertTrue(new File(saved.getParentFile(), dir + "/" + res).isFile());
        }
        assertTrue(html.contains("<!-- Results after executing the javascript -->"));
        assertTrue(html.contains("Served by the search-engine stand-in."));
        // again: HEAD first; the stand-in sends no Last-Modified, so the page is fetched again
        treeAction(page, 14);
        // Two end lines past the first count mean the second download has finished too.
        assertTrue(waitFor(() -> ended(url) > before + 1, 20));
        assertTrue(lastLine(url), lastLine(url).matches("(?s).*(Successfully |Re)downloaded the URL.*"));
        assertTrue(read(saved).contains("Served by the search-engine stand-in."));
    }

    @Test
    public void imagesOffSkipsImagesAndTypeIsTakenFromContent() throws Exception {
        // Image download is switched off globally; the finally block turns it back on for later
        // tests.
        Settings.setDownloadImages(false);
        try {
            DocumentSettings page = directDownload("NoImages~0", HOST + "banana-bread.html");
            File saved = new File(page.getFilePath().toString());
            File dir = new File(saved.getParent(), saved.getName().replace(".html", ""));
            assertTrue(new File(dir, "site.css").isFile());
            // The stylesheet is still saved while the image is skipped.
            assertFalse(new File(dir, "logo.gif").exists());
        } finally {
            Settings.setDownloadImages(true);
        }
        DocumentSettings css = directDownload("NoImages~0", "http://localhost/res/site.css");
        // The saved name takes the ".css" extension of the content.
        assertTrue(css.getFilePath().toString().endsWith(".css"));
        // Each header is 8 bytes, matching the pushback buffer, so the sniffer can read the whole
        // header and push it back. The PDF header should give ".pdf", the GIF header ".gif", and
        // the third header no extension.
        byte[][] heads = { "%PDF-1.4".getBytes(), "GIF89a..".getBytes(), { (byte) 208, (byte) 207, 17, (byte) 224, (byte) 161, (byte) 177, 26, (byte) 225 } };
        String[] types = { ".pdf", ".gif", null };
        for (int i = 0; i < heads.length; i++)
            assertEquals(types[i], TagBase.sniffFileExtension(new PushbackInputStream(new ByteArrayInputStream(heads[i]), 8)));
    }

    @Test
    public void directDownloadSavesPageAndChecksTheUrl() throws Exception {
        String url = HOST + "cherry-tart.html";
        DocumentSettings page = directDownload("Direct Download~0", url);
        assertTrue(read(new File(page.getFilePath().toString())).contains("Cherry"));
        // Each pair is the text typed into the field and the message the dialog must show: first a
        // blank entry, then a malformed URL.
        for (String[] c : new String[][] { { "   ", "No URL entered !!!" }, { "ht tp:/ /x", "Invalid URL entered !!!" } }) {
            answer("OK");
            onEdt(() -> {
                // Opens the dialog and calls download directly instead of pressing the button.
                BufferHandler.showDialog(null);
                BufferHandler.getUrlField().setText(c[0]);
                BufferHandler.download();
                return null;
            });
            assertEquals(c[1], lastMessage);
        }
        String missing = HOST + "no-such-page.html";
        directDownload("Direct Download~0", missing);
        // The failure wording, rather than success, is the status line that ends a missing page.
        assertTrue(lastLine(missing).contains("Could not download the URL"));
    }

    @Test
    public void downloadedPagesAreListedAndShownInBrowserWindows() throws Exception {
        DocumentSettings a = directDownload("Shown~0", HOST + "tea-garden.html");
        DocumentSettings b = directDownload("Shown~0", HOST + "honey-bees.html");
        // The size is set only when the download ends, so it is polled.
        assertTrue("the size is set as the download ends", waitFor(() -> a.getSize() > 0, 5));
        treeAction(a, 12);
        idle();
        // The page list window must be visible after the show action.
        assertTrue(onEdt(() -> CrawlerController.getOwnerComponent().isVisible()));
        assertTrue(ResultTable.getRows().stream().anyMatch(r -> ((TreeNodeInfo) r).getPage() == a));
        int row = 0;
        // Steps through the rows until it finds the one holding page a; running off the end of the
        // table throws.
        while (((TreeNodeInfo) ResultTable.tableModel.getValueAt(row, ResultTable.COL_ITEM)).getPage() != a)
            row++;
        assertEquals("the Page column names the page", HOST + "tea-garden.html", String.valueOf(ResultTable.tableModel.getValueAt(row, ResultTable.COL_ITEM)));
        // The size column holds the saved file's length as a string.
        assertEquals(String.valueOf(new File(a.getFilePath().toString()).length()), ResultTable.tableModel.getValueAt(row, ResultTable.COL_SIZE));
        BrowserWindow primary = (BrowserWindow) BrowserPool.browsers.get(0);
        // The first pooled browser window shows the saved file.
        assertTrue(primary.getBrowser().getURL().toString().endsWith(new File(a.getFilePath().toString()).getName()));
        // Both values are saved so the finally block can restore them.
        int mode = Settings.getBrowserMode(), max = Settings.getMaxBrowserWindows();
        try {
            Settings.setBrowserMode(1);
            Settings.setMaxBrowserWindows(2);
            for (String p : new String[] { "java-island.html", "coffee-beans.html", "garden-tools.html" })
                treeAction(directDownload("Shown~0", HOST + p), 12);
            idle();
            assertEquals(2, BrowserPool.browsers.size());
        } finally {
            Settings.setBrowserMode(mode);
            Settings.setMaxBrowserWindows(max);
            // Closes the page list window so later tests start without it.
            onEdt(() -> { CrawlerController.close(); return null; });
        }
    }

    @Test
    public void scriptSettingTheDomainWithoutSemicolonStillRuns() throws Exception {
        // The script sets document.domain without a trailing semicolon and then writes text, so
        // the written text appears only if the script runs past that line.
        Files.write(new File(pages, "domain-script.html").toPath(), ("<html><head><title>Domain</title></head><body>\n<script type=\"text/javascript\">\n"
                + "document.domain = \"localhost\"\ndocument.write('<p>Written after the domain is set.</p>')\n</script>\n</body></html>\n").getBytes());
        String url = HOST + "domain-script.html";
        DocumentSettings page = directDownload("Domain~0", url);
        assertTrue(lastLine(url), lastLine(url).contains("Successfully downloaded the URL"));
        assertTrue(read(new File(page.getFilePath().toString())).contains("Written after the domain is set."));
    }

    @Test
    public void resourceNamedWithAnOpenParenthesisDoesNotStopTheSave() throws Exception {
        // A copy of the stylesheet is named with an unmatched "(", and the page below links to it.
        Files.copy(new File(pages, "res/site.css").toPath(), new File(pages, "res/site(old.css").toPath());
        Files.write(new File(pages, "paren-names.html").toPath(), ("<html><head><title>Parens</title>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"res/site(old.css\">\n"
                + "<script type=\"text/javascript\" src=\"res/site.js\"></script>\n</head><body><p>Parens</p></body></html>\n").getBytes());
        String url = HOST + "paren-names.html";
        DocumentSettings page = directDownload("Parens~0", url);
        assertTrue(lastLine(url), lastLine(url).contains("Successfully downloaded the URL"));
        File saved = new File(page.getFilePath().toString());
        String dir = saved.getName().replace(".html", "");
        // The script link after the oddly named stylesheet must still be rewritten into the
        // resource folder.
        assertTrue(read(saved).contains("\"" + dir + "/site.js\""));
        // The file is polled for up to 10, since it may land after the end line.
        assertTrue(waitFor(() -> new File(saved.getParentFile(), dir + "/site.js").isFile(), 10));
    }

    @Test
    public void secondCallForTheBrowserReusesTheOnlyPooledOne() throws Exception {
        onEdt(() -> CrawlerController.getScrollPane()); // the page list pools its primary browser
        // Keeps a copy of the pool so the finally block can put every entry back.
        java.util.Vector kept = new java.util.Vector(BrowserPool.browsers);
        try {
            // Truncates the pool to its first browser.
            BrowserPool.browsers.setSize(1);
            BrowserWindow primary = (BrowserWindow) BrowserPool.browsers.get(0);
            // Asking again must return that same browser object without adding a new one.
            assertSame(primary.getBrowser(), onEdt(() -> BrowserPool.getBrowser(CrawlerController.getOwnerComponent())));
            assertEquals(1, BrowserPool.browsers.size());
        } finally {
            BrowserPool.browsers.clear();
            BrowserPool.browsers.addAll(kept);
        }
    }

    @Test
    public void pageRecordKeepsTheFileOfAReferencedPageItsTextAndCopies() throws Exception {
        // The file lives under target, so it stays out of the served pages.
        File saved = new File("target/kept-page.html");
        Files.write(saved.toPath(), "<p>kept</p>".getBytes());
        DocumentSettings page = new DocumentSettings(new StringBuilder(HOST + "kept.html"), null, 0);
        page.setFilePath(new StringBuilder(saved.getAbsolutePath()));
        // While the record is still referenced, clearing leaves its file in place.
        page.clearIfUnused(true);
        assertTrue("a page still referenced keeps its file", saved.isFile());
        page.decrementRefCount();
        // After the reference count drops, the same call deletes the file.
        page.clearIfUnused(true);
        assertFalse("a page no longer referenced is cleared", saved.exists());
        // The cleaned text stays readable after the record has been cleared.
        page.setCleanedText(new StringBuilder("annulled order"));
        assertEquals("annulled order", page.getCleaned().toString());
        // Changing the clone's URL and text must leave the original's values untouched.
        DocumentSettings copy = (DocumentSettings) page.clone();
        copy.replaceContent(new StringBuilder(HOST + "other.html"));
        copy.setCleanedText(new StringBuilder("other text"));
        assertEquals(HOST + "kept.html", page.getContent().toString());
        assertEquals("annulled order", page.getCleaned().toString());
    }

    @Test
    public void savedFilesAreCompleteWhenTheCopyReturnsAndSplitCharactersAreDecoded() throws Exception {
        File out = new File("target/copied.bin");
        byte[] data = "copied from a worker thread".getBytes();
        // The latch holds the event thread busy until released, so copyStream must finish without
        // any help from that thread.
        CountDownLatch release = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> { // the event thread is busy meanwhile
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            FileUtils.copyStream(new BufferedOutputStream(new FileOutputStream(out)), new ByteArrayInputStream(data));
            // The full length must already be on disk when copyStream returns, with nothing left
            // in the buffered stream.
            assertEquals(data.length, out.length());
        } finally {
            // Releasing in finally frees the event thread even when the assert fails.
            release.countDown();
        }
        // é and ï take 2 bytes in UTF-8 and € takes 3, so these characters span read boundaries.
        String text = "caf\u00e9 na\u00efve \u20ac \u00fcber";
        InputStream trickle = new ByteArrayInputStream(text.getBytes("UTF-8")) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // With at most 4 bytes per read, the first read of "café" returns c, a, f and the
                // first byte of é, so the decoder must hold that byte until the next read.
                return super.read(b, off, Math.min(len, 4)); // a network stream: a few bytes a read
            }
        };
        assertEquals(text, FileUtils.readDecoded(trickle, FileUtils.utf8Charset, new byte[4096], CharBuffer.allocate(4096), new StringBuilder(), null).toString());
        // A folder name containing a dot checks that only the file's own extension is stripped.
        String dir = File.separator + "tmp" + File.separator + "v1.2" + File.separator;
        assertEquals("page", FileUtils.getBaseName(new StringBuilder(dir + "page.html")).toString());
        assertEquals("page", FileUtils.getBaseName(new StringBuilder(dir + "page")).toString());
        // Without a dot-named folder or any extension, the last path element comes back whole.
        assertEquals("page", FileUtils.getBaseName(new StringBuilder(File.separator + "tmp" + File.separator + "page")).toString());
    }

    @Test
    public void shutdownPromptYesIsHandedToShutdownAtTheEnd() throws Exception {
        // Saved so the finally block restores the prompt setting.
        boolean prompt = Settings.isPromptEnabled();
        Settings.setPromptEnabled(true);
        try {
            for (String reply : new String[] { "Cancel", "OK" }) {
                // Counted per round, so each reply is checked on its own.
                int before = SystemShutdown.getRequestCount();
                answer(reply);
                directDownload("Shutdown~0", HOST + "orange-juice.html");
                // The prompt is shown once the download has ended.
                assertTrue(lastMessage.startsWith("Do you want your system to shut down"));
                // Only OK adds a shutdown request; Cancel leaves the count as it was.
                int expected = before + (reply.equals("OK") ? 1 : 0);
                assertTrue(waitFor(() -> SystemShutdown.getRequestCount() == expected, 10));
            }
        } finally {
            Settings.setPromptEnabled(prompt);
        }
    }

    @Test
    public void removeDeadUrlsDropsAResultWhosePageIsGone() throws Exception {
        boolean old = Settings.isRemoveDeadUrls();
        File gone = new File(pages, "apple-orchard.html");
        Files.delete(gone.toPath()); // the stand-in's index still finds it
        try {
            // Uses the SearchTest helpers to run searches the same way that test class does.
            SearchTest.tick("/search?");
            Settings.setRemoveDeadUrls(true);
            // With dead-URL removal on, only the page that still exists is left for "+orchard".
            assertEquals("[" + HOST + "honey-bees.html]", SearchTest.sections(SearchTest.search("+orchard")).keySet().toString());
            Settings.setRemoveDeadUrls(false);
            // With removal off, the deleted page is kept as a result.
            assertTrue(SearchTest.sections(SearchTest.search("+orchard")).containsKey(HOST + "apple-orchard.html"));
        } finally {
            Settings.setRemoveDeadUrls(old);
            // Restores the deleted page from the stubs folder so later tests find it.
            Files.copy(new File("stubs/pages", gone.getName()).toPath(), gone.toPath());
        }
    }

    @Test
    public void duplicateUrlsMatchOnTheLastFolders() throws Exception {
        boolean on = Settings.isRemoveDuplicates();
        int n = Settings.getMatchFolders();
        try {
            for (boolean remove : new boolean[] { true, false }) {
                Settings.setRemoveDuplicates(remove);
                // Matching on the last folder compares "pages/x.html", which is the same in both
                // URLs even though the hosts and first folders differ.
                Settings.setMatchFolders(1);
                // The flag is part of the group key, so each round starts with its own set.
                ResultExtractor set = ResultManager.loadResult(new StringBuilder("Dup" + remove + "~0"), false, -1, true);
                set.getEntry(new StringBuilder("http://one.example/a/pages/x.html"));
                set.getEntry(new StringBuilder("http://two.example/b/pages/x.html"));
                // When duplicates are removed the second URL is dropped, leaving 1 entry;
                // otherwise both stay, giving 2.
                assertEquals(remove ? 1 : 2, set.getEntries().size());
            }
        } finally {
            Settings.setRemoveDuplicates(on);
            Settings.setMatchFolders(n);
        }
    }

    @Test
    public void scriptWritingPlainTextIsKept() throws Exception {
        StringBuilder out = new StringBuilder();
        // Runs the script, and text it writes with document.write is appended to out.
        new HtmlUnitScriptRunner().executeAndCollect(new StringBuilder("document.write('hello there')"), out, new StringBuilder("t"));
        assertEquals("hello there", out.toString().trim());
    }

    @Test
    public void aboutGotoOpensThePageInTheExternalBrowser() throws Exception {
        File log = new File(System.getenv("XDG_OPEN_LOG")); // src/test/bin/xdg-open records it
        // Deleted first, so the file exists only after this test opens the page.
        log.delete();
        // answer returns the thread that presses the Goto button of the About box.
        Thread pressGoto = answer("Goto http://www.product.example");
        // After Goto is pressed and the log file appears, OK closes the About box so showAbout can
        // return.
        new Thread(() -> {
            try {
                pressGoto.join();
                waitFor(log::exists, 10);
                answer("OK");
            } catch (Exception e) {
            }
        }).start();
        onEdt(() -> {
            HelpManager.showAbout(MainWindow.getHelpMenuBuilder());
            return null;
        });
        // The recorded argument must contain the address that was opened.
        assertTrue(read(log).contains("http://www.searchtool.example"));
    }
}
