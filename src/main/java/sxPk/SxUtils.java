/*
 * Holds the program's global state in static fields and sets it up once: the first constructor
 * call reads debug and system properties, picks an OS type, resolves install and work directories
 * from the registry, environment or user home, records the screen size and default locale, and
 * creates several singletons, some later on the Swing event thread. Static helpers then serve that
 * state to the rest of the program: trace logging filtered by level and file name, status-log
 * shortcuts, title building, clock and date formatting, and getters and setters for shared pools.
 */
package sxPk;

import app.search.BufferPool;
import app.search.SearchBusyIndicator;
import app.search.EngineSelectionPanel;
import app.search.VectorUtils;
import app.search.HttpClientHolder;
import app.search.Preferences;
import app.search.PrecisionClock;
import app.search.ResultPoolFactory;
import app.search.Settings;
import app.search.SharedObjectPool;
import app.search.StatusLog;
import app.search.WindowsRegistryPrefs;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * <br>
 * Description: This class contains information about all the global
 * variables.
 */
public class SxUtils extends Settings {

//BEGIN: Application Constants
     public static StringBuilder appName;

     public static StringBuilder productName;  // Application name

     public static StringBuilder versionTag;  // Version Tag

     public static StringBuilder versionNumber; // Version Text

     public static StringBuilder copyright; // Copyright Text

     public static StringBuilder buildDate; // Build date in Text format
     /**
      * Set by the first constructor call only; later constructions skip all setup.
      */
     private static SxUtils instance = null;
//END: Application Constants

     private static JFrame mainFrame = null;

//BEGIN: Platform Dependencies
     public static String fileSeparator = System.getProperty("file.separator");
     public static final String osName = System.getProperty("os.name");
     public static final String osArch = System.getProperty("os.arch");
     public static final String osVersion = System.getProperty("os.version");

     public static int osType = 0; // 0 = Windows, 1 = Mac, 2 = Unix, 3 = Linux
//END: Platform Dependencies


//BEGIN: Operational Environment
     public static String homeDir;   // Installation directory

     public static String imagesDir; // Path to images directory

     public static StringBuilder helpDir;    // Path to help directory

     public static String libDir;    // Path to lib directory
     /**
      * Derived from homeDir in the constructor.
      */
     public static StringBuilder engineConfigPath; // Path to search engine configuration file

     public static StringBuilder workDir;// Path to work directory

     /**
      * Always workDir followed by results and the separator.
      */
     public static StringBuilder resultsDir; // Path to results save directory
//END: Operational Environment


//BEGIN: File Type Constants
     public final static Vector htmlExtensions = new Vector(Arrays.asList(new String[]{
               ".html", ".htm", ".shtml", ".stm", ".css", ".js", ".asp", ".aspx", ".mspx", ".php",
               ".jsp"}));

     /**
      * The document types plus every HTML-type extension, combined by VectorUtils.mergeUnique.
      */
     public final static Vector documentExtensions =
               VectorUtils.mergeUnique(
                         new Vector(Arrays.asList(new String[]{".pdf", ".ppt", ".pps", ".doc", ".rtf", ".txt"})),
                         htmlExtensions);

     public final static Vector imageExtensions = new Vector(Arrays.asList(new String[]{
               ".gif", ".jpg", ".png", ".ico", ".jpeg", ".tiff", ".swf"}));

     /**
      * Single characters stored as strings, so callers can test one with Vector.contains.
      */
     public final static Vector forbiddenChars = new Vector(Arrays.asList(new String[]{
               "\\", "/", ":", "*", "?", "<", ">", "|", ";", "="
     }));
//END: File Type Constants


     public final static Color brandColor = new Color(70, 140, 130);

     public final static StringBuilder errorColor = new StringBuilder("#B22222 ");  // text color for error-messages

     public final static StringBuilder warningColor = new StringBuilder("#DAA520"); // text color for warning-messages

     public final static StringBuilder okColor = new StringBuilder("#006400");  // text color for OK-messages

     /**
      * Both come from the default screen's display mode when the constructor runs and stay zero
      * before that.
      */
     private static int screenWidth;         // width of primary screen
     private static int screenHeight;        // height of primary screen

     /**
      * Created by the first constructor call; getDateFormat returns null before then.
      */
     private static DateFormat dateFormat = null;

     /**
      * This and the next three pools stay null until the task queued by the constructor has run on
      * the event thread.
      */
     private static HttpClientHolder httpClientHolder = null;

     private static BufferPool bufferPool = null;

     private static ResultPoolFactory resultPoolFactory = null;

     private static SharedObjectPool sharedObjectPool = null;

     public final static String elseKeyword = new String("else");

     public final static String elseIfKeyword = new String("else if");

     public static String utf8Charset = new String("UTF-8");

     public static String latin1Charset = new String("ISO-8859-1");

     public final static StringBuilder emptyString = new StringBuilder("");

     public final static StringBuilder spaceString = new StringBuilder(" ");

     public final static StringBuilder openAngle = new StringBuilder("<");

     public final static StringBuilder closeAngle = new StringBuilder(">");

     public final static StringBuilder newlineString = new StringBuilder("\n");

     public final static StringBuilder dotString = new StringBuilder(".");

     public final static StringBuilder semicolonString = new StringBuilder(";");

     public final static StringBuilder headMethod = new StringBuilder("HEAD");

     public final static StringBuilder getMethod = new StringBuilder("GET");

     /**
      * Read from the DEBUG_LEVEL system property; logMessage treats null as "2".
      */
     private static String debugLevel;

     /**
      * Read from DEBUG_FILENAMES; logMessage matches the caller's file name against it as a
      * case-insensitive substring, and empty, All or * selects every file.
      */
     private static String debugFileNames;

     private static boolean debugEnabled = false;

     /**
      * These labels are joined in fixed order to form each logMessage line.
      */
     private static StringBuilder fileLabel = new StringBuilder("FILE: ");

     private static StringBuilder parentMethodLabel = new StringBuilder(" PARENT CALLING_METHOD: ");

     private static StringBuilder callingMethodLabel = new StringBuilder(" CALLING_METHOD: ");

     private static StringBuilder lineLabel = new StringBuilder(" LINE: ");

     private static StringBuilder methodLabel = new StringBuilder(" METHOD: ");

     private static StringBuilder messageLabel = new StringBuilder("\nMESSAGE: ");

     public static String messageTitle = "Message !!!";

     public static String warningTitle = "Warning !!!";

     public static String errorTitle = "Error !!!";

     /**
      * Reused and moved by every call to now().
      */
     private static Calendar calendar = new GregorianCalendar();

     public SxUtils() {
          super();
          // Guard so the setup below runs once; a second new SxUtils() runs only the superclass
          // constructor.
          if (instance == null) {
               instance = this;
//BEGIN: Debug Environment
               String debug = System.getProperty("SxDEBUG");
               // Only the text true, in any case, enables debugging; otherwise standard error is
               // replaced with a stream that discards every byte.
               if (debug != null && debug.equalsIgnoreCase("true")) {
                    debugEnabled = true;
               } else {
                    System.setErr(new PrintStream(new java.io.OutputStream() {
                         public void write(int b) {
                         }
                    }));
               }
               dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
               // Both branches set the same names and differ only in buildDate, which in debug
               // mode is the current time in dateFormat, so dateFormat must be created first.
               if (debugEnabled) {
                    appName = new StringBuilder("Anka");
                    productName = new StringBuilder("AnkaSearch");
                    versionTag = new StringBuilder("Beta_1_04");
                    versionNumber = new StringBuilder("Beta 1.04");
                    copyright = new StringBuilder("Copyright \u00A9 2009 Example Corp, Springfield. All rights reserved.");
                    buildDate = new StringBuilder(getDateFormat().format(now()));
               } else {
                    appName = new StringBuilder("Anka");
                    productName = new StringBuilder("AnkaSearch");
                    versionTag = new StringBuilder("Beta_1_04");
                    versionNumber = new StringBuilder("Beta 1.04");
                    copyright = new StringBuilder("Copyright \u00A9 2009 Example Corp, Springfield. All rights reserved.");
                    buildDate = new StringBuilder("Tue, 27 Jan 2009 21:23:05 +0530");
               }
//END: Debug Environment

// For windows
               if ("\\".equals(fileSeparator)) {
                    fileSeparator += fileSeparator;
               }

               // osType keeps its initial 0 when no prefix matches, so an unrecognised OS name
               // takes the Windows case of the switch below.
               if (osName.startsWith("Windows")) {
                    osType = 0;
               } else if (osName.startsWith("Unix")) {
                    osType = 2;
               } else if (osName.startsWith("Mac")) {
                    osType = 1;
               } else if (osName.startsWith("Linux")) {
                    osType = 3;
               }
               switch (osType) {
                    case 0: // Windows
                         // Home comes from the registry value home under the application key,
                         // falling back to the ankasearch environment variable when the value is
                         // null or empty.
                         WindowsRegistryPrefs winRegEntry =
                                   new WindowsRegistryPrefs(
                                             0x80000002,
                                             "Software/" + appName + "/" + productName + "/" + versionTag);
                         String value = winRegEntry.getValue("home");
                         if (value == null || value.length() == 0) {
                              homeDir = System.getenv("ankasearch");
                         } else {
                              homeDir = value;
                         }
                         // The work directory is read from a second registry root under the same
                         // key path; without a value it is APPDATA plus appName, productName and
                         // productName_versionTag folders, each followed by the separator.
                         winRegEntry =
                                   new WindowsRegistryPrefs(
                                             0x80000001,
                                             "Software/" + appName + "/" + productName + "/" + versionTag);
                         value = winRegEntry.getValue("workDir");
                         if (value == null || value.length() == 0) {
                              // If APPDATA is unset, the StringBuilder constructor throws
                              // NullPointerException on the null string.
                              workDir = new StringBuilder(System.getenv("APPDATA"));
                              workDir.append(fileSeparator).append(appName).append(fileSeparator).append(productName).append(fileSeparator).append(productName).append("_").append(versionTag).append(fileSeparator);
                         } else {
                              workDir = new StringBuilder(value);
                         }
                         break;
                    default:
                         // Other systems skip the registry: home always comes from the environment
                         // variable and the work directory is built under user.home the same way
                         // as the Windows fallback.
                         homeDir = System.getenv("ankasearch");
                         workDir = new StringBuilder(System.getProperty("user.home"));
                         workDir.append(fileSeparator).append(appName).append(fileSeparator).append(productName).append(fileSeparator).append(productName).append("_").append(versionTag).append(fileSeparator);
                         break;
               }
               // Subfolder names are appended straight onto homeDir, so homeDir must already end
               // with a separator; a null homeDir yields paths beginning with the text null.
               imagesDir = new String(homeDir + "images" + fileSeparator);
               helpDir = new StringBuilder(homeDir + "help" + fileSeparator);
               libDir = new String(homeDir + "lib" + fileSeparator);
               engineConfigPath = new StringBuilder(homeDir + "data" + fileSeparator + "AnkaSearchEngine.xml");
               // Copies workDir's text so appending results leaves workDir unchanged.
               resultsDir = new StringBuilder(workDir);
               resultsDir.append("results").append(fileSeparator);
               // Needs a screen device; in a headless environment this lookup throws
               // HeadlessException.
               GraphicsDevice graphicsDevice =
                         GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
               DisplayMode dm = graphicsDevice.getDisplayMode();
               screenWidth = dm.getWidth();
               screenHeight = dm.getHeight();
               //
               String country, language;
               Locale locale = Locale.getDefault();
               country = System.getProperty("user.country");
               language = System.getProperty("user.language");
               // The user.country and user.language properties win; missing or empty ones fall
               // back to the current default locale's parts, and the pair becomes the new default
               // locale.
               if (country == null || country.length() == 0) {
                    country = locale.getCountry();
               }
               if (language == null || language.length() == 0) {
                    language = locale.getLanguage();
               }
               Locale.setDefault(new Locale(language, country));
               //
               debugLevel = System.getProperty("DEBUG_LEVEL");
               debugFileNames = System.getProperty("DEBUG_FILENAMES");
               // These three singletons are created now on the calling thread; the rest wait for
               // the event thread.
               SearchBusyIndicator.getInstance();
               EngineSelectionPanel.getInstance();
               Preferences.getInstance();
               // Queued rather than run, so getHttpClientHolder, getBufferPool,
               // getResultPoolFactory and getSharedObjectPool return null until the event thread
               // reaches this task.
               SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                         StatusLog.getInstance();
                         EngineSelectionPanel.getInstance();
                         EngineSelectionPanel.restoreLastSelection(1);
                         PrecisionClock.getInstance();
                         setHttpClientHolder(HttpClientHolder.getInstance());
                         setBufferPool(BufferPool.getInstance());
                         setResultPoolFactory(ResultPoolFactory.getInstance());
                         setSharedObjectPool(SharedObjectPool.getInstance());
                    }
               });
          }
     }

     public static boolean isDebugEnabled() {
          return debugEnabled;
     }

     /**
      * Prints a trace line to standard output when level does not exceed the debug level (default
      * 2) and either level is 0 or the caller's file matches debugFileNames; with no properties
      * set, level 3 returns at once while level 1 prints for every file.
      */
     public static void logMessage(int level, String message) {
          final StringBuilder buf = new StringBuilder(256);

          if (debugLevel == null) {
               debugLevel = "2";
          }
          if (debugFileNames == null) {
               debugFileNames = "";
          }

          // A non-numeric DEBUG_LEVEL makes Integer.parseInt throw NumberFormatException here.
          if (Integer.parseInt(debugLevel) < level) {
               return;
          }

          // Index 0 is logMessage itself, 1 the method that called it and 2 that method's caller.
          final StackTraceElement trace[] = new Throwable().getStackTrace();

          final StackTraceElement currentMethod = trace[1];
          final StackTraceElement callingMethod = trace[2];
          if (level == 0
                    || debugFileNames.length() == 0
                    || debugFileNames.equalsIgnoreCase("All")
                    || debugFileNames.equals("*")
                    || debugFileNames.toLowerCase().indexOf(currentMethod.getFileName().toLowerCase()) != -1) {
               // Layout: the caller's file, its caller's line and name, then the caller's own line
               // and name, then the message.
               buf.append(SxUtils.fileLabel).append(currentMethod.getFileName());
               buf.append(SxUtils.lineLabel).append(callingMethod.getLineNumber());
               buf.append(SxUtils.parentMethodLabel).append(callingMethod.getMethodName());
               buf.append(SxUtils.lineLabel).append(currentMethod.getLineNumber());
               buf.append(SxUtils.methodLabel).append(currentMethod.getMethodName());
               buf.append(SxUtils.messageLabel).append(message).append("\n");
               System.out.println(buf.toString());
               System.out.flush();
          }
     }

     /**
      * Prints only in debug mode, matching the constructor, which otherwise discards standard
      * error.
      */
     public static void printException(Throwable e) {
          if (isDebugEnabled()) {
               System.err.println("------------------- EXCEPTION ---------------------");
               e.printStackTrace(System.err);
          }
     }

     /**
      * Type codes passed to StatusLog are 0 info, 1 warning and 2 error; this short form does not
      * force an update, while the short logError does.
      */
     public static final void logWarning(StringBuilder buf) {
          StatusLog.appendLine(1, buf, false);
     }

     public static final void logError(StringBuilder buf) {
          StatusLog.appendLine(2, buf, true);
     }

     public static final void logInfo(StringBuilder buf, boolean forceUpdate) {
          StatusLog.appendLine(0, buf, forceUpdate);
     }

     public static final void logWarning(StringBuilder buf, boolean forceUpdate) {
          StatusLog.appendLine(1, buf, forceUpdate);
     }

     public static final void logError(StringBuilder buf, boolean forceUpdate) {
          StatusLog.appendLine(2, buf, forceUpdate);
     }

     public static final void logStatus(int type, StringBuilder buf, boolean forceUpdate) {
          StatusLog.appendLine(type, buf, forceUpdate);
     }

     public static int getScreenHeight() {
          return screenHeight;
     }

     public static int getScreenWidth() {
          return screenWidth;
     }

     public static void beep() {
          Toolkit.getDefaultToolkit().beep();
     }

     /**
      * Sets the shared calendar to the current time and returns its Date, so every call moves that
      * calendar.
      */
     public static Date now() {
          calendar.setTimeInMillis(System.currentTimeMillis());
          return calendar.getTime();
     }

     public static DateFormat getDateFormat() {
          return dateFormat;
     }

     /**
      * Uses the default locale's date-only style, unlike getDateFormat, which also shows time and
      * zone.
      */
     public static String formatDate(Date date) {
          return DateFormat.getDateInstance().format(date);
     }

     public static JFrame getMainFrame() {
          return mainFrame;
     }

     public static void setMainFrame(JFrame aMainFrame) {
          mainFrame = aMainFrame;
     }

     /**
      * Does nothing until setMainFrame has stored a frame.
      */
     public static void updateTitle(String suffix) {
          if (getMainFrame() != null) {
               getMainFrame().setTitle(buildTitle(suffix).toString());
          }
     }

     /**
      * Example: suffix Results gives productName followed by " - Results"; a null or empty suffix
      * gives productName alone.
      */
     public static StringBuilder buildTitle(String suffix) {
          StringBuilder title = new StringBuilder(32);
          title.append(productName);
          if (suffix != null && suffix.length() > 0) {
               title.append(" - ").append(suffix);
          }
          return title;
     }

     public static HttpClientHolder getHttpClientHolder() {
          return httpClientHolder;
     }

     public static BufferPool getBufferPool() {
          return bufferPool;
     }

     public static ResultPoolFactory getResultPoolFactory() {
          return resultPoolFactory;
     }

     public static SharedObjectPool getSharedObjectPool() {
          return sharedObjectPool;
     }

     /**
      * Changes target in place and returns it; prefix "<", target "b" and suffix ">" leave target
      * as "<b>".
      */
     public static StringBuilder concatInto(StringBuilder prefix, StringBuilder target, StringBuilder suffix) {
          target.replace(0, 0, prefix.toString());
          target.replace(target.length(), target.length(), suffix.toString());
          return target;
     }

     public static String getSxLibDir() {
          return libDir;
     }

     /**
      * Each setter returns its argument, so a caller can store and use the value in one
      * expression.
      */
     public static HttpClientHolder setHttpClientHolder(HttpClientHolder aValue) {
          httpClientHolder = aValue;
          return aValue;
     }

     public static BufferPool setBufferPool(BufferPool aValue) {
          bufferPool = aValue;
          return aValue;
     }

     public static ResultPoolFactory setResultPoolFactory(ResultPoolFactory aValue) {
          resultPoolFactory = aValue;
          return aValue;
     }

     public static SharedObjectPool setSharedObjectPool(SharedObjectPool aValue) {
          sharedObjectPool = aValue;
          return aValue;
     }
}
