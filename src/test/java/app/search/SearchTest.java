package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/** Running a search from the search tabs against the engine stand-in. */
public class SearchTest extends AppTestBase {
    /**
     * Matches the three kinds of final line a search writes. Leaving out the first letter of
     * "ownloaded" lets it match "Downloaded" or "downloaded", and the "(partial)" group is
     * optional.
     */
    private static final Pattern END = Pattern.compile("ownloaded \\d+ results( \\(partial\\))? for search string |No results found for search string |Interrupted!!! - Results for Search String");

    /** Ticks exactly the engines whose URL ends with one of the parts, as the user does on tab 2. */
    static void tick(String... urlParts) throws Exception {
        // Tab 2 is selected while the flags change, and tab 0 is selected again before returning,
        // as a user would do. Everything runs through onEdt because Swing state is touched.
        onEdt(() -> {
            MainWindow.peekTabbedPane().setSelectedIndex(2);
            for (Object o : SearchEngines.getEngines()) {
                boolean on = false;
                for (String part : urlParts)
                    on |= ((ConfigNode) o).getName().toString().endsWith(part);
                ((ConfigNode) o).setSelected(on);
            }
            // Called once, after every flag has been set, with the engine root as its subtree.
            SearchEngines.engineRoot.updateSubtree(SearchEngines.engineRoot);
            MainWindow.peekTabbedPane().setSelectedIndex(0);
            return null;
        });
    }

    private static String status() throws Exception {
        // Reads the whole status document on the event thread. The pane keeps only recent lines,
        // so older output may already be gone.
        return onEdt(() -> { Document d = StatusLog.getLogPane().getDocument(); return d.getText(0, d.getLength()); });
    }

    /** Whether an end line stands after the marker line (the pane keeps only the last lines). */
    private static boolean endedAfter(String mark) throws Exception {
        String text = status();
        // Only text from the last copy of the marker is searched, so final lines of earlier
        // searches cannot end the wait. If the marker is missing, the result is false and waitFor
        // keeps polling.
        return text.contains(mark) && END.matcher(text.substring(text.lastIndexOf(mark))).find();
    }

    /** Writes a marker line to the status pane and presses Search for the string; returns the marker. */
    private static String startSearch(String s) throws Exception {
        // System.nanoTime makes each marker distinct, so two searches for the same string can be
        // told apart.
        String mark = "search-mark-" + System.nanoTime();
        // The marker is logged before the click, so every line of this search comes after it.
        sxPk.SxUtils.logStatus(0, new StringBuilder(mark), true);
        onEdt(() -> {
            SearchPanel.getInstance().getAdvField().setText(s);
            findButton(SearchPanel.getPanel(), "Search").doClick();
            return null;
        });
        return mark;
    }

    /** Runs the search string with the Search button; returns the new group, or null. */
    static ResultExtractor search(String s) throws Exception {
        String mark = startSearch(s);
        // Both conditions are needed: a final line can appear before the busy indicator clears.
        // The test fails if the two do not hold together within the limit of 40 passed to waitFor.
        assertTrue("search ended", waitFor(() -> endedAfter(mark) && !SearchBusyIndicator.isSearching(), 40));
        // Lets pending work settle before the tree is read.
        idle();
        ResultExtractor group = null;
        // Scans every top-level node and keeps the last one whose label starts with the string and
        // "~". null is returned if none matches.
        for (int i = 0; i < TreeActions.rootNode.getChildCount(); i++) {
            Object o = ((DefaultMutableTreeNode) TreeActions.rootNode.getChildAt(i)).getUserObject();
            if (o.toString().startsWith(s + "~"))
                group = (ResultExtractor) o;
        }
        return group;
    }

    /** url -> "engine url part:rank" of each section. */
    static Map<String, Set<String>> sections(ResultExtractor group) {
        Map<String, Set<String>> m = new HashMap<String, Set<String>>();
        for (Object e : group.getEntries()) {
            Set<String> s = new HashSet<String>();
            for (Object o : ((DocumentSettings) e).getSections()) {
                PageSection p = (PageSection) o;
                s.add(p.getEngine().getName().toString().replaceAll(".*/|\\?", "") + ":" + p.getIndex());
            }
            // Map.put returns the earlier value, so a non-null result means two entries share a
            // URL, which fails the test.
            assertTrue("duplicate " + e, m.put(((DocumentSettings) e).getContent().toString(), s) == null);
        }
        return m;
    }

    /** The URL value of the engine's definition, which the search requests start from. */
    private static StringBuilder url(String name) {
        // Looks in section 0 for the record whose query is the urlKey object itself (==
        // comparison). It returns the record's tag if one is set, otherwise its first phrase, and
        // callers edit that builder in place.
        for (Object o : SearchEngines.findEngineByName(new StringBuilder(name)).getChildren(0))
            if (o instanceof SearchRecord && ((SearchRecord) o).getQuery() == EngineTagNames.urlKey)
                return ((SearchRecord) o).getTag() != null ? ((SearchRecord) o).getTag() : (StringBuilder) ((SearchRecord) o).getPhrases().get(0);
        // An engine without a URL record fails the test, with the engine name as the message.
        throw new AssertionError(name);
    }

    private static void repoint(StringBuilder url, String to) {
        // Replaces the text without replacing the object, so whatever holds this builder sees the
        // new text.
        url.replace(0, url.length(), to);
    }

    /** A rule of an engine definition as the definitions loader makes it from "<key>=label:value". */
    private static SearchRecord rule(StringBuilder key, String label, String value) {
        // Weight 1 and a null label when none is given, as for a rule with no label part.
        return new SearchRecord(1, key, label == null ? null : new StringBuilder(label), new StringBuilder(value));
    }

    /**
     * Runs the search on the engine of the URL alone, with the rules of one section of its definition (3 "Pars",
     * 5 "Session") replaced by the given ones, and the engine pointed at a page of the stand-in holding the html;
     * all is put back after the search.
     */
    private static ResultExtractor searchOnPage(String engineUrl, int section, String html, String s, SearchRecord... rules) throws Exception {
        tick(engineUrl);
        ConfigNode engine = SearchEngines.findEngineByName(new StringBuilder(engineUrl));
        StringBuilder web = url(engineUrl);
        // A separate copy of the section's rules, needed because the live list is cleared next.
        Vector kept = new Vector(engine.getChildren(section));
        File page = new File(pages, "rules.html");
        // ISO-8859-1 turns each char of the html into one byte.
        Files.write(page.toPath(), html.getBytes("ISO-8859-1"));
        try {
            // Swaps the rules, then points both the definition URL and the engine's name at the
            // rules page, so requests and result links use it.
            engine.getChildren(section).clear();
            engine.getChildren(section).addAll(Arrays.asList(rules));
            repoint(web, "http://localhost/pages/rules.html?");
            repoint(engine.getName(), "http://localhost/pages/rules.html?");
            return search(s);
        } finally {
            // Puts back name, URL and rules and deletes the page, even if the search or its
            // waiting assertion failed.
            repoint(engine.getName(), engineUrl);
            repoint(web, engineUrl);
            engine.getChildren(section).clear();
            engine.getChildren(section).addAll(kept);
            page.delete();
        }
    }

    @Test
    public void resultsOnTagsOutsideTheTagTableEndAtTheirEndTags() throws Exception {
        // the results link to the rules page itself, so that they are alive and in no other test's groups
        String one = "http://localhost/pages/rules.html?list=1", two = "http://localhost/pages/rules.html?list=2";
        // HTML5 tags (article, section, footer) are not in the tag table: the page's tags and the rules' are other builders
        String list = "<html><body>\n<article class=\"result\"><a href=\"" + one + "\">Apple pie</a><br>A fruit pie.</article>\n"
                + "<article class=\"result\"><a href=\"" + two + "\">Cherry tart</a><br>A tart.</article>\n"
                + "<p><a href=\"http://localhost/pages/rules.html?about\">About these results</a></p>\n</body></html>\n";
        // The "About" link lies outside any article, so only the two article links may come back.
        // The "U" template takes the URL.
        assertEquals("the link after the last result is no result", new HashSet<String>(Arrays.asList(one, two)),
                sections(searchOnPage("http://localhost/search?", 3, list, "+html5",
                rule(EngineTagNames.parsResStartTagKey, "0", "article"), rule(EngineTagNames.parsResStartAttribValueKey, "class", "result"),
                rule(EngineTagNames.templatesQuery, null, "U"))).keySet());
        one = "http://localhost/pages/rules.html?table=1";
        two = "http://localhost/pages/rules.html?table=2";
        String table = "<html><body>\n<article class=\"result\"><section><a href=\"" + one + "\">Apple pie</a> A fruit pie.</section><footer>Sponsored</footer></article>\n"
                + "<article class=\"result\"><section><a href=\"" + two + "\">Cherry tart</a> A tart.</section><footer>Sponsored</footer></article>\n</body></html>\n";
        // The record is bounded by section tags, so the footer after each section must not become
        // part of the record.
        ResultExtractor group = searchOnPage("http://localhost/search?", 3, table, "+html5table",
                rule(EngineTagNames.parsResStartTagKey, "0", "article"), rule(EngineTagNames.parsResStartAttribValueKey, "class", "result"),
                rule(EngineTagNames.tablePageQuery, null, "1"), rule(EngineTagNames.parsRecordStartTagKey, null, "section"),
                rule(EngineTagNames.parsRecordEndTagKey, null, "section"), rule(EngineTagNames.templatesQuery, null, "U"));
        assertEquals(new HashSet<String>(Arrays.asList(one, two)), sections(group).keySet());
        // Every section of every entry is checked, not only the first.
        for (Object e : group.getEntries())
            for (Object o : ((DocumentSettings) e).getSections())
                assertFalse("the record ends at its end tag: " + ((PageSection) o).getValue(), ((PageSection) o).getValue().toString().contains("Sponsored"));
    }

    @Test
    public void everyResultIsCheckedForItsStartString() throws Exception {
        // The middle list item starts with "Ad:", so the start-string rule must drop it while
        // keeping the items before and after it.
        String one = "http://localhost/pages/rules.html?valid=1", two = "http://localhost/pages/rules.html?valid=2";
        String html = "<html><body><ul>\n<li class=\"result\">Web: <a href=\"" + one + "\">Apple pie</a></li>\n"
                + "<li class=\"result\">Ad: <a href=\"http://localhost/pages/rules.html?ad\">Garden tools</a></li>\n"
                + "<li class=\"result\">Web: <a href=\"" + two + "\">Cherry tart</a></li>\n</ul></body></html>\n";
        assertEquals("the second result does not start with Web:", new HashSet<String>(Arrays.asList(one, two)),
                sections(searchOnPage("http://localhost/search?", 3, html, "+startstring",
                rule(EngineTagNames.parsResStartTagKey, "0", "li"), rule(EngineTagNames.parsResStartAttribValueKey, "class", "result"),
                rule(EngineTagNames.parsResStartStringKey, null, "Web:"), rule(EngineTagNames.templatesQuery, null, "U"))).keySet());
    }

    /**
     * The session-id rule's tag is cleared, so the only way "s-123" can appear is from the page's
     * data tag. The tag is restored afterwards.
     */
    @Test
    public void sessionIdOnATagOutsideTheTagTableIsTaken() throws Exception {
        tick("http://localhost/ssearch?");
        ConfigNode session = SearchEngines.findEngineByName(new StringBuilder("http://localhost/ssearch?"));
        SearchRecord sid = session.findChild(session.getChildren(0), EngineTagNames.paramSesIdAttribValueKey);
        StringBuilder old = sid.getTag();
        try {
            sid.setTag(null);
            // Section 5 holds the session rules. The page offers the id on a data element inside a
            // form.
            searchOnPage("http://localhost/ssearch?", 5, "<html><body><form action=\"/ssearch\"><data name=\"sid\" value=\"s-123\"></data></form></body></html>\n",
                    "+sessiondata", rule(EngineTagNames.sessionUrlTypeKey, null, "4"), rule(EngineTagNames.sessionTagKey, null, "data"),
                    rule(EngineTagNames.sessionAttribValueKey, "name", "sid"), rule(EngineTagNames.sessionIdAttribValueKey, "value", ""));
            assertEquals("s-123", String.valueOf(sid.getTag()));
        } finally {
            sid.setTag(old);
        }
    }

    /**
     * Pressing the "Any of the words" button with "apple" must give "+apple". The search then runs
     * on three engines.
     */
    @Test
    public void basicSearchBuildsTheStringAndRunsItOnEveryTickedEngine() throws Exception {
        tick("/search?", "/ssearch?", "/lucky?");
        onEdt(() -> {
            SearchPanel.getInstance().getAdvField().setText("");
            SearchPanel.getInstance().getWordField().setText("apple");
            findButton(SearchPanel.getPanel(), "Any of the words").doClick();
            return null;
        });
        assertEquals("+apple", SearchPanel.getInstance().getAdvField().getText());
        ResultExtractor group = search("+apple");
        assertNotNull(group);
        Map<String, Set<String>> m = sections(group);
        String pie = "http://localhost/pages/apple-pie.html", orchard = "http://localhost/pages/apple-orchard.html";
        // Five entries: the two pages, each found by both list engines, plus others. The lucky
        // engine's entry is its own query URL.
        assertEquals(m.toString(), 5, m.size());
        // both list engines found each page (ranks may come from an earlier search of the same page)
        assertEquals(m.toString(), 2, m.get(pie).size());
        assertEquals(m.toString(), 2, m.get(orchard).size());
        assertTrue(m.toString(), m.containsKey("http://localhost/lucky?q=+apple"));
        for (Object e : group.getEntries())
            for (Object o : ((DocumentSettings) e).getSections())
                assertTrue(e + " has a description: " + o, ((PageSection) o).getValue().length() > 20);
        assertTrue(status(), status().contains("Getting results for search string " + group));
        assertTrue(status(), waitFor(() -> status().contains("results (partial) for search string " + group)
                || status().contains("Successfully downloaded 5 results for search string " + group), 10));
        // After the search, both history combo boxes hold the typed values first.
        assertTrue(SearchPanel.getInstance().getWordComboBox().getItemAt(0).toString().equals("apple"));
        assertTrue(SearchPanel.getInstance().getAdvComboBox().getItemAt(0).toString().equals("+apple"));
    }

    @Test
    public void resultsPerEngineSetTheRanksFetchedAndTheirPages() throws Exception {
        tick("/search?");
        // Each change to results per engine is undone in the outer finally, whatever fails.
        int old = Settings.getResultsPerEngine();
        try {
            Settings.setResultsPerEngine(1);
            // A limit of 1 still fetches a whole first page, which holds 10 results.
            assertEquals("one page for one result", 10, sections(search("+the")).size());
            Settings.setResultsPerEngine(11);
            ResultExtractor group = search("+the");
            assertTrue(sections(group).toString(), sections(group).size() > 10);
            // an engine that takes the number of results from a list is asked for the ranks up to the limit, no more
            ConfigNode web = SearchEngines.findEngineByName(new StringBuilder("http://localhost/search?"));
            // The live phrase list of the noOfResToGet record. Three counts are put at its front
            // for this part of the test only.
            java.util.Vector nums = web.findChild(web.getChildren(0), EngineTagNames.noOfResToGetKey).getPhrases();
            nums.addAll(0, java.util.Arrays.asList(new StringBuilder("1"), new StringBuilder("2"), new StringBuilder("5")));
            try {
                Settings.setResultsPerEngine(1);
                // With the counts 1, 2 and 5 available, a limit of 1 asks for 1 result and a limit
                // of 11 gets exactly 11.
                assertEquals("a single page", 1, sections(search("+the")).size());
                Settings.setResultsPerEngine(11);
                assertEquals("the last page", 11, sections(search("+the")).size());
            } finally {
                // The three counts were inserted at index 0, so clearing the first three removes
                // exactly them.
                nums.subList(0, 3).clear();
            }
        } finally {
            Settings.setResultsPerEngine(old);
        }
    }

    @Test
    public void theSessionCookieGoesIntoTheUrlAlsoWhenItIsTheLastCookie() throws Exception {
        // A standalone engine that asks for the sid cookie to be attached after "&sid=".
        ConfigNode engine = new ConfigNode(new StringBuilder("http://localhost/c?"), new StringBuilder("c"), new StringBuilder("c"), null, null);
        engine.getChildren(0).add(new SearchRecord(1, EngineTagNames.paramAttachCookieKey, new StringBuilder("&sid="), new StringBuilder("")));
        // Three cases: a cookie with a path attribute, a bare cookie, and sid as the last of two
        // cookies. Each must give the same URL.
        for (String[] cookies : new String[][] {{"sid=abc; path=/"}, {"sid=abc"}, {"lang=en; path=/", "sid=abc"}}) {
            Job job = new Job();
            job.setup(1, 0, 0, engine, 3, null);
            job.setUrl(new StringBuilder("http://localhost/c?q=x&sid="));
            for (String cookie : cookies)
                job.addCookie(new StringBuilder(cookie));
            // The message joins the cookies, so a failure shows which case failed.
            assertEquals(String.join(" + ", cookies), "http://localhost/c?q=x&sid=abc", job.getUrlWithCookie().toString());
        }
    }

    @Test
    public void aPageWhoseBodyCannotBeOpenedGivesBackItsConnection() throws Exception {
        // a server whose pages say they are gzip-compressed and are not
        com.sun.net.httpserver.HttpServer bad = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Each response says gzip but sends plain bytes, so the body cannot be decompressed.
        bad.createContext("/", ex -> {
            byte[] body = "not compressed".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        tick("/search?");
        int old = Settings.getResultsPerEngine();
        StringBuilder web = url("http://localhost/search?");
        String oldWeb = web.toString();
        try {
            Settings.setResultsPerEngine(1);
            repoint(web, "http://localhost:" + bad.getAddress().getPort() + "/search?");
            // one request a search: more than twice as many searches as connections per host
            for (int i = 0; i <= 2 * Settings.getMaxConnectionsPerHost(); i++)
                search("+gzip");
        } finally {
            Settings.setResultsPerEngine(old);
            repoint(web, oldWeb);
            // stop(0) closes the server without waiting for exchanges.
            bad.stop(0);
        }
    }

    @Test
    public void finishedThreadsOfThePoolAreLetGo() throws Exception {
        // The thread is started and joined, so it has finished before only a weak reference to it
        // is kept.
        Thread t = ThreadPool.newThread(() -> { });
        t.start();
        t.join();
        java.lang.ref.WeakReference<Thread> ended = new java.lang.ref.WeakReference<Thread>(t);
        // Dropping the strong reference leaves the pool as the only possible holder.
        t = null;
        ThreadPool.newThread(() -> { }).start();
        // At most 50 collections with 20 ms pauses, about one second, stopping early once the
        // thread is cleared.
        for (int i = 0; i < 50 && ended.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue("a finished thread is still held", ended.get() == null);
    }

    @Test
    public void nextPageLinksAreFollowedUpToTheResultsPerEngine() throws Exception {
        // Selects only engines whose name ends with "pager=next&".
        tick("pager=next&");
        int old = Settings.getResultsPerEngine();
        try {
            // The default limit reads the first page and its Next page, giving 12 results.
            assertEquals("the first page and its Next page", 12, sections(search("+the")).size());
            Settings.setResultsPerEngine(5);
            // A limit of 5 is met by the first page's 10 results, so Next is not followed.
            assertEquals("the first page has enough", 10, sections(search("+the")).size());
            Settings.setResultsPerEngine(11);
            // Rank 11 lies beyond the first page, so the Next page is read and yields 12 results.
            assertEquals("rank 11 is on the Next page", 12, sections(search("+the")).size());
        } finally {
            Settings.setResultsPerEngine(old);
        }
    }

    @Test
    public void wordButtonsBuildEachKindAndTheEngineGetsIt() throws Exception {
        // Each row pairs a button with the string it must build from "apple pie". Spaces become
        // "+" or "-", and quotes mark the phrase kinds.
        String[][] cases = {{"Any of the words", "+apple+pie"}, {"All the words", "+\"apple+pie\""},
            {"Without the words", "-apple-pie"}, {"Exact phrase", "+\"apple pie\""}};
        for (String[] c : cases)
            assertEquals(c[1], onEdt(() -> {
                SearchPanel.getInstance().getAdvField().setText("");
                SearchPanel.getInstance().getWordField().setText("apple pie");
                findButton(SearchPanel.getPanel(), c[0]).doClick();
                return SearchPanel.getInstance().getAdvField().getText();
            }));
        tick("/search?");
        // The quoted phrase must reach the engine unsplit, matching only the apple-pie page.
        assertEquals("Exact phrase and Without reach the engine intact", new HashSet<String>(java.util.Arrays.asList(
            "http://localhost/pages/apple-pie.html")), sections(search("+\"apple pie\"")).keySet());
        // "-apple" must exclude the apple pages, leaving cherry-tart as the only "fruit" page.
        assertEquals("[http://localhost/pages/cherry-tart.html]", sections(search("+fruit-apple")).keySet().toString());
    }

    @Test
    public void emptyWordsOrSearchStringAreRefused() throws Exception {
        // The group count is taken first, so the end of the test can show that no search ran.
        int groups = TreeActions.rootNode.getChildCount();
        // Queues the answer for the message dialog that the refused input opens.
        answer("OK");
        onEdt(() -> {
            SearchPanel.getInstance().getWordField().setText("  ");
            findButton(SearchPanel.getPanel(), "All the words").doClick();
            return null;
        });
        assertEquals("No word entered !!!", lastMessage);
        // Both an empty string and a blank one must give the same message.
        for (String s : new String[] {"", "   "}) {
            answer("OK");
            onEdt(() -> {
                SearchPanel.getInstance().getAdvField().setText(s);
                findButton(SearchPanel.getPanel(), "Search").doClick();
                return null;
            });
            assertEquals("Search string not entered !!!", lastMessage);
        }
        // The wait gives a wrongly started search time to show up before the checks.
        Thread.sleep(500);
        assertFalse(SearchBusyIndicator.isSearching());
        assertEquals(groups, TreeActions.rootNode.getChildCount());
    }

    @Test
    public void advancedSearchTabAndBackToBasic() throws Exception {
        StringBuilder oldAge = Settings.getSelectedDuration();
        try {
            onEdt(() -> {
                findButton(SearchPanel.getPanel(), "Advanced Search").doClick();
                return null;
            });
            // The advanced page takes the first tab's place, with its own fields and buttons.
            assertEquals("Advanced Search", MainWindow.peekTabbedPane().getTitleAt(0));
            JPanel page = (JPanel) MainWindow.peekTabbedPane().getComponentAt(0);
            assertNotNull(named(page, "sxJTextFieldLanguage"));
            assertNotNull(findButton(page, "Any of the words"));
            assertNotNull(findButton(page, "Go"));
            JComboBox age = (JComboBox) named(page, "JComboBoxSearchDuration");
            assertTrue(age.getItemCount() > 1);
            // Picks the last duration, which cannot be the first, because there are at least two
            // items.
            Object item = age.getItemAt(age.getItemCount() - 1);
            onEdt(() -> { age.setSelectedItem(item); return null; });
            // Choosing in the combo box must reach Settings at once.
            assertEquals(item.toString(), Settings.getSelectedDuration().toString());
            onEdt(() -> {
                findButton(page, "Basic Search").doClick();
                return null;
            });
            assertEquals("Basic Search", MainWindow.peekTabbedPane().getTitleAt(0));
            assertEquals(SearchPanel.getPanel(), MainWindow.peekTabbedPane().getComponentAt(0));
        } finally {
            // The duration and the basic-search flag are put back even if an assertion failed.
            Settings.setSelectedDuration(oldAge);
            Settings.setBasicSearch(true);
        }
    }

    @Test
    public void stopEndsASearchWhoseEngineDoesNotAnswer() throws Exception {
        tick("/search?");
        // Stop while nothing runs (as Esc closing a menu) is not the next search's
        onEdt(() -> { ((JButton) named(MainWindow.peekMenuBar(), "JButtonStop")).doClick(); return null; });
        ResultExtractor tart = search("+tart");
        // Checks that the engine is reachable before the silent server replaces it.
        assertTrue("the search ran", tart != null && !sections(tart).isEmpty());
        StringBuilder web = url("http://localhost/search?");
        String oldWeb = web.toString();
        // Port 0 gives a free port. try-with-resources closes the listener after the test.
        try (ServerSocket silent = new ServerSocket(0)) {
            repoint(web, "http://localhost:" + silent.getLocalPort() + "/search?");
            String mark = startSearch("+silence");
            // accept blocks until the engine has connected, so Stop is pressed while its request
            // is known to be open.
            java.net.Socket request = silent.accept(); // the engine's request, never answered
            onEdt(() -> { ((JButton) named(MainWindow.peekMenuBar(), "JButtonStop")).doClick(); return null; });
            // well before the request's timeout (Settings.getTimeoutSeconds(), 30 s)
            assertTrue("search ended", waitFor(() -> endedAfter(mark) && !SearchBusyIndicator.isSearching(), 10));
            request.close();
        } finally {
            repoint(web, oldWeb);
        }
    }

    @Test
    public void failingEnginesAreReportedAndTheOthersGoOn() throws Exception {
        tick("/search?", "/ssearch?", "/lucky?");
        // Detailed messages are switched on, so failures are written with their URLs.
        boolean verify = Settings.isDetailedMessages();
        StringBuilder web = url("http://localhost/search?"), lucky = url("http://localhost/lucky?");
        String oldWeb = web.toString(), oldLucky = lucky.toString();
        try {
            Settings.setDetailedMessages(true);
            repoint(web, "http://localhost/nosuchpage?");
            repoint(lucky, "http://localhost:1/lucky?");
            ResultExtractor group = search("+cherry");
            assertNotNull(group);
            Map<String, Set<String>> m = sections(group);
            // only LocalSession can have found it (its sections may come from an earlier search of the page)
            assertTrue(m.toString(), m.containsKey("http://localhost/pages/cherry-tart.html"));
            // The failing engines must not remove the group or its parent item from the result
            // manager.
            assertTrue("the group stays registered", ResultManager.getGroups().contains(group.getGroup())
                    && group.getGroup().getItems().contains(group.getParent()));
            // Each failing engine's URL must appear in the status pane.
            assertTrue(status(), status().contains("http://localhost/nosuchpage?") && status().contains("http://localhost:1/lucky?"));
        } finally {
            // Settings and both URLs are restored whatever happened.
            Settings.setDetailedMessages(verify);
            repoint(web, oldWeb);
            repoint(lucky, oldLucky);
        }
    }
}
