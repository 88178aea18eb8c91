package app.search;

/**
 * Store of the user's settings: one static field per value, read and written
 * through static accessors. Preferences loads, saves and restores these fields.
 * Some values are written under one name and read under another; both names use
 * the same field.
 */
public class Settings {

     // main window size and position
     static int windowWidth = 800;
     static int windowHeight = 600;
     static int windowX = 50;
     static int windowY = 50;

     static boolean basicSearch = true;          // Basic (true) or Advanced search tab
     static int maxRetries = 50;                 // Number of results per Search Engine
     static int threshold = 100;                 // Limit CPU utilization (%)
     static int timeoutSeconds = 30;             // Timeout (secs)
     static int maxLines = 100;                  // Number of messages in status pane
     static int maxDepth = 7;                    // Automatic updates every N days
     static int retryCount = 2;                  // Remove duplicate URLs: match last N folders
     static String proxyPort = "";               // Proxy port
     static String proxyHost = "";               // Proxy host
     static boolean strictMode = false;          // Use a Proxy Server
     static int poolSize = 5;                    // Maximum number of browser windows
     static int pageSize = 15;                   // Maximum number of threads
     static int columnCount = 5;                 // Maximum connections per host
     static int queueDepth = 0;                  // 0 single / 1 multiple browser windows
     static boolean useCache = false;            // Automatic updates
     static boolean promptEnabled = false;       // Prompt for System Shutdown
     static boolean verbose = true;              // Remove dead URLs
     static boolean debugLog = true;             // Remove duplicate URLs
     static boolean keepAlive = true;            // Download images
     static boolean sandboxed = true;            // Enable Java security
     static boolean verifyHost = false;          // Enable detailed messages
     static boolean compressed = false;          // Filter: case sensitive
     static StringBuilder selectedDuration = new StringBuilder("");   // Age of Page
     static final StringBuilder durationChoices = new StringBuilder("Any time;Past 24 hours;Past week;Past month;Past year");
     static StringBuilder filterChoices = new StringBuilder("");
     static StringBuilder selectedFilter = new StringBuilder("");
     static StringBuilder wordHistory = new StringBuilder("");        // filter word history
     static StringBuilder highlight = new StringBuilder("");          // filter search-string history

     private static ContentProcessor searchContext = null;           // advanced search page
     private static Object searchProvider = null;                    // basic search page
     private static LinkState linkState = null;                      // current engine-selection file

     public Settings() {
     }

     public static int windowWidth() { return windowWidth; }
     public static int windowHeight() { return windowHeight; }
     public static int windowX() { return windowX; }
     public static int windowY() { return windowY; }
     public static void setConnectTimeout(int width) { windowWidth = width; }
     public static void setReadTimeout(int height) { windowHeight = height; }
     public static void setRetryDelay(int x) { windowX = x; }
     public static void setMaxRedirects(int y) { windowY = y; }
     public static int screenX() { return windowX; }
     public static int screenY() { return windowY; }

     public static void setContext(ContentProcessor context) { searchContext = context; }
     public static ContentProcessor getSearchContext() { return searchContext; }
     public static void setProvider(Object provider) { searchProvider = provider; }

     public static boolean isBasicSearch() { return basicSearch; }
     public static boolean isSimpleSearch() { return basicSearch; }
     public static void setEnabled2(boolean basic) { basicSearch = basic; }

     public static int getMaxRetries() { return maxRetries; }
     public static void setMaxRetries(int value) { maxRetries = value; }
     public static int getMaxResults() { return maxRetries; }
     public static int getResultLimit() { return maxRetries; }

     public static int getThreshold() { return threshold; }
     public static void setThreshold(int value) { threshold = value; }
     public static int getWaitLimit() { return threshold; }

     public static int getTimeoutSeconds() { return timeoutSeconds; }
     public static void setTimeoutSeconds(int value) { timeoutSeconds = value; }

     public static int getMaxLines() { return maxLines; }
     public static void setBufferSize(int value) { maxLines = value; }

     public static int getMaxDepth() { return maxDepth; }
     public static void setMaxDepth(int value) { maxDepth = value; }

     public static int getRetryCount() { return retryCount; }
     public static void setRetryCount(int value) { retryCount = value; }

     public static String getProxyPort() { return proxyPort; }
     public static void setProxyPort(String value) { proxyPort = value; }
     public static String getProxyHost() { return proxyHost; }
     public static void setProxyHost(String value) { proxyHost = value; }
     public static boolean isStrictMode() { return strictMode; }
     public static void setStrictMode(boolean value) { strictMode = value; }

     public static int getPoolSize() { return poolSize; }
     public static void setPoolSize(int value) { poolSize = value; }
     public static int getDisplayCount() { return poolSize; }

     public static int getPageSize() { return pageSize; }
     public static void setPageSize(int value) { pageSize = value; }
     public static int getPoolLimit() { return pageSize; }

     public static int getColumnCount() { return columnCount; }
     public static void setColumnCount(int value) { columnCount = value; }

     public static int getQueueDepth() { return queueDepth; }
     public static void setQueueDepth(int value) { queueDepth = value; }
     public static int getBrowserMode() { return queueDepth; }
     public static int getViewMode() { return queueDepth; }

     public static boolean isUseCache() { return useCache; }
     public static void setUseCache(boolean value) { useCache = value; }

     public static boolean isPromptEnabled() { return promptEnabled; }
     public static void setPromptEnabled(boolean value) { promptEnabled = value; }

     public static boolean isVerbose() { return verbose; }
     public static void setVerbose(boolean value) { verbose = value; }
     public static boolean isDownloadEnabled() { return verbose; }

     public static boolean isDebugLog() { return debugLog; }
     public static void setDebugLog(boolean value) { debugLog = value; }
     public static boolean isRooted() { return debugLog; }

     public static boolean isKeepAlive() { return keepAlive; }
     public static void setKeepAlive(boolean value) { keepAlive = value; }
     public static boolean isSavingImages() { return keepAlive; }

     public static boolean isSandboxed() { return sandboxed; }
     public static void setSandboxed(boolean value) { sandboxed = value; }

     public static boolean isVerifyHost() { return verifyHost; }
     public static void setVerifyHost(boolean value) { verifyHost = value; }
     public static boolean isLogEnabled() { return verifyHost; }

     public static boolean isCompressed() { return compressed; }
     public static void setCompressed(boolean value) { compressed = value; }

     public static StringBuilder getSelectedDuration() { return selectedDuration; }
     public static void setOutputBuffer(StringBuilder value) { selectedDuration = value; }
     public static StringBuilder getDurationChoices() { return durationChoices; }
     public static StringBuilder getFilterChoices() { return filterChoices; }
     public static StringBuilder getSelectedFilter() { return selectedFilter; }
     public static void setFilterChoices(StringBuilder value) { filterChoices = value; }     // search tabs: word history
     public static void setSelectedFilter(StringBuilder value) { selectedFilter = value; }   // search tabs: search-string history

     public static StringBuilder getPrefix() { return wordHistory; }
     public static void setWordHistory(StringBuilder value) { wordHistory = value; }
     public static StringBuilder getSuffix() { return highlight; }
     public static void setHighlight(StringBuilder value) { highlight = value; }

     public static LinkState getListener() {
          if (linkState == null)
               linkState = new LinkState();
          return linkState;
     }
}
