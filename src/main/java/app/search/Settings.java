/*
 * Holds every user setting in package-level static fields with initial values, each reached
 * through static getters and setters whose names describe the setting rather than the field.
 * Preferences reads and writes these fields by reflection, using the field name as the key in the
 * properties file. A field's name, not its accessor, therefore fixes where its value is stored,
 * and renaming a field means a value saved under the old name is ignored on the next load.
 * copyFields converts loaded text for int, boolean and String fields and hands any other type a
 * StringBuilder.
 */
package app.search;

/**
 * Store of the user's settings: one static field per value, read and written
 * through static accessors. Preferences loads, saves and restores these fields.
 */
public class Settings {

     // main window size and position
     static int windowWidth = 800;
     /**
      * These window ints, like windowWidth, load through Integer.valueOf, so a non-numeric stored
      * value leaves the initial value given here in place.
      */
     static int windowHeight = 600;
     static int windowX = 50;
     static int windowY = 50;

     /**
      * basicSearch and compressed, like the window fields above, are saved but are not named in
      * tabKeys, so restoreDefaults does not reset them.
      */
     static boolean basicSearch = true;          // Basic (true) or Advanced search tab
     /**
      * Each field from maxRetries through verifyHost is named in tabKeys, so restoreDefaults puts
      * back the value initialized here. The accessors reach these fields under other names; for
      * example, getResultsPerEngine reads maxRetries.
      */
     static int maxRetries = 50;                 // Number of results per Search Engine
     static int threshold = 100;                 // Limit CPU utilization (%)
     static int timeoutSeconds = 30;             // Timeout (secs)
     static int maxLines = 100;                  // Number of messages in status pane
     static int maxDepth = 7;                    // Automatic updates every N days
     static int retryCount = 2;                  // Remove duplicate URLs: match last N folders
     /**
      * The proxy fields are Strings and load from the file exactly as written.
      */
     static String proxyPort = "";               // Proxy port
     static String proxyHost = "";               // Proxy host
     static boolean strictMode = false;          // Use a Proxy Server
     static int poolSize = 5;                    // Maximum number of browser windows
     static int pageSize = 15;                   // Maximum number of threads
     static int columnCount = 5;                 // Maximum connections per host
     static int queueDepth = 0;                  // 0 single / 1 multiple browser windows
     static boolean useCache = false;            // Automatic updates
     static boolean promptEnabled = false;       // Prompt for System Shutdown
     /**
      * A boolean stored as anything other than true, in any case, loads as false.
      */
     static boolean verbose = true;              // Remove dead URLs
     static boolean debugLog = true;             // Remove duplicate URLs
     static boolean keepAlive = true;            // Download images
     static boolean sandboxed = true;            // Enable Java security
     static boolean verifyHost = false;          // Enable detailed messages
     static boolean compressed = false;          // Filter: case sensitive
     /**
      * Saved as its text. Loading replaces the field with a new builder, so a builder fetched
      * through a getter before the load is no longer the stored one.
      */
     static StringBuilder selectedDuration = new StringBuilder("");   // Age of Page
     /**
      * Final, so Preferences neither saves nor loads it; the choices form one string, separated by
      * semicolons.
      */
     static final StringBuilder durationChoices = new StringBuilder("Any time;Past 24 hours;Past week;Past month;Past year");
     /**
      * The search-word history accessors use filterChoices and the search-string history accessors
      * use selectedFilter. The filter word and string history accessors use wordHistory and
      * highlight.
      */
     static StringBuilder filterChoices = new StringBuilder("");
     static StringBuilder selectedFilter = new StringBuilder("");
     static StringBuilder wordHistory = new StringBuilder("");        // filter word history
     static StringBuilder highlight = new StringBuilder("");          // filter search-string history

     /**
      * Private, so Preferences skips these three fields; they last only for the session.
      */
     private static ContentProcessor advancedSearchPage = null;           // advanced search page
     private static Object basicSearchPage = null;                    // basic search page
     private static LinkState linkState = null;                      // current engine-selection file

     public Settings() {
     }

     public static int windowWidth() { return windowWidth; }
     public static int windowHeight() { return windowHeight; }
     public static int windowX() { return windowX; }
     public static int windowY() { return windowY; }
     public static void setWindowWidth(int width) { windowWidth = width; }
     public static void setWindowHeight(int height) { windowHeight = height; }
     public static void setWindowX(int x) { windowX = x; }
     public static void setWindowY(int y) { windowY = y; }

     public static void setAdvancedSearchPage(ContentProcessor context) { advancedSearchPage = context; }
     public static ContentProcessor getAdvancedSearchPage() { return advancedSearchPage; }
     public static void setBasicSearchPage(Object provider) { basicSearchPage = provider; }

     public static boolean isBasicSearch() { return basicSearch; }
     public static void setBasicSearch(boolean basic) { basicSearch = basic; }

     public static int getResultsPerEngine() { return maxRetries; }
     public static void setResultsPerEngine(int value) { maxRetries = value; }

     public static int getCpuLimit() { return threshold; }
     public static void setCpuLimit(int value) { threshold = value; }

     public static int getTimeoutSeconds() { return timeoutSeconds; }
     public static void setTimeoutSeconds(int value) { timeoutSeconds = value; }

     public static int getMaxLines() { return maxLines; }
     public static void setMaxLines(int value) { maxLines = value; }

     public static int getUpdateDays() { return maxDepth; }
     public static void setUpdateDays(int value) { maxDepth = value; }

     public static int getMatchFolders() { return retryCount; }
     public static void setMatchFolders(int value) { retryCount = value; }

     public static String getProxyPort() { return proxyPort; }
     public static void setProxyPort(String value) { proxyPort = value; }
     public static String getProxyHost() { return proxyHost; }
     public static void setProxyHost(String value) { proxyHost = value; }
     public static boolean isUseProxy() { return strictMode; }
     public static void setUseProxy(boolean value) { strictMode = value; }

     public static int getMaxBrowserWindows() { return poolSize; }
     public static void setMaxBrowserWindows(int value) { poolSize = value; }

     public static int getMaxThreads() { return pageSize; }
     public static void setMaxThreads(int value) { pageSize = value; }

     public static int getMaxConnectionsPerHost() { return columnCount; }
     public static void setMaxConnectionsPerHost(int value) { columnCount = value; }

     /**
      * Takes 0 or 1, as noted on queueDepth; any other value is stored as given.
      */
     public static void setBrowserMode(int value) { queueDepth = value; }
     public static int getBrowserMode() { return queueDepth; }

     public static boolean isAutoUpdate() { return useCache; }
     public static void setAutoUpdate(boolean value) { useCache = value; }

     public static boolean isPromptEnabled() { return promptEnabled; }
     public static void setPromptEnabled(boolean value) { promptEnabled = value; }

     public static boolean isRemoveDeadUrls() { return verbose; }
     public static void setRemoveDeadUrls(boolean value) { verbose = value; }

     public static boolean isRemoveDuplicates() { return debugLog; }
     public static void setRemoveDuplicates(boolean value) { debugLog = value; }

     public static boolean isDownloadImages() { return keepAlive; }
     public static void setDownloadImages(boolean value) { keepAlive = value; }

     public static boolean isSandboxed() { return sandboxed; }
     public static void setSandboxed(boolean value) { sandboxed = value; }

     public static boolean isDetailedMessages() { return verifyHost; }
     public static void setDetailedMessages(boolean value) { verifyHost = value; }

     public static boolean isCaseSensitive() { return compressed; }
     public static void setCaseSensitive(boolean value) { compressed = value; }

     /**
      * Returns the live builder, not a copy, so a caller that edits it changes the text that save
      * writes.
      */
     public static StringBuilder getSelectedDuration() { return selectedDuration; }
     public static void setSelectedDuration(StringBuilder value) { selectedDuration = value; }
     public static StringBuilder getDurationChoices() { return durationChoices; }
     public static StringBuilder getSearchWordHistory() { return filterChoices; }
     public static StringBuilder getSearchStringHistory() { return selectedFilter; }
     /**
      * Replaces the builder reference; the previous builder is left unchanged.
      */
     public static void setSearchWordHistory(StringBuilder value) { filterChoices = value; }     // search tabs: word history
     public static void setSearchStringHistory(StringBuilder value) { selectedFilter = value; }   // search tabs: search-string history

     public static StringBuilder getFilterWordHistory() { return wordHistory; }
     public static void setFilterWordHistory(StringBuilder value) { wordHistory = value; }
     public static StringBuilder getFilterStringHistory() { return highlight; }
     public static void setFilterStringHistory(StringBuilder value) { highlight = value; }

     /**
      * Created on the first call and shared after that. Being private, it is never written to the
      * preferences file.
      */
     public static LinkState getLinkState() {
          if (linkState == null)
               linkState = new LinkState();
          return linkState;
     }
}
