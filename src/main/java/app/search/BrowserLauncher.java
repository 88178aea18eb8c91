/*
 * Opens pages in the system web browser. The single instance is created during class
 * initialization, and only when osType is 0 does its constructor read the browser command and
 * application name from two registry keys, falling back to built-in defaults. It then maps the
 * application name to a browserType code and initializes the native browser bridge. openInBrowser
 * sends each URL and file pair through that bridge for codes 0–3. For any other OS or code, and
 * after an exception, it hands the arrays to DefaultOpener instead.
 */
package app.search;

import java.io.IOException;

import sxPk.sxUtilsPk.SxJni;

public class BrowserLauncher extends Text {

	private static DefaultOpener defaultOpener = DefaultOpener.getInstance();
    /**
     * Eager singleton, so the registry reads and native initialization run once, when the class is
     * initialized.
     */
    private static final BrowserLauncher INSTANCE = new BrowserLauncher();

    public static BrowserLauncher getInstance() {
        return INSTANCE;
    }
	
	private BrowserLauncher() {
		// For other OS types browserType is not set here; openInBrowser checks osType itself and
		// uses defaultOpener for them.
		if (osType != 0) {
			return;
		}
		browserApplication = "IExplore";
		browserCommand = "\"C:\\Program Files\\Internet Explorer\\iexplore.exe\" -nohome";
		WindowsRegistryPrefs registry = new WindowsRegistryPrefs(-2147483646, "Software/Classes/http/shell/open/command");
		String registryValue = registry.getValue("");
        // A null or empty registry value keeps the default assigned above.
        if (registryValue != null && registryValue.length() != 0) {
            browserCommand = registryValue;
        }
		registry = new WindowsRegistryPrefs(-2147483646, "Software/Classes/http/shell/open/ddeexec/Application");
		registryValue = registry.getValue("");
        if (registryValue != null && registryValue.length() != 0) {
            browserApplication = registryValue;
        }
		String browserName = "IExplore";
        if (isDebugEnabled()) {
            logMessage(0, "Properties File : " + browserCommand + " " + browserApplication);
        }
        if (browserApplication.equals("IExplore")) {
            browserType = 0;
            browserName = "IExplore";
        } else if (browserApplication.equals("Netscape")) {
            browserType = 1;
            browserName = "Netscape6";
        } else if (browserApplication.equals("Mozilla")) {
            browserType = 2;
            browserName = "Netscape6";
        } else if (browserApplication.equals("Opera")) {
            browserType = 3;
            browserName = "Opera";
        } else {
            // Code 4 marks an unrecognized application; openInBrowser routes it to defaultOpener.
            browserType = 4;
        }
		// A failed init is only logged, and browserType keeps its value, so later calls still try
		// the native bridge.
		if (!SxJni.sxBrowserInit(browserCommand, browserName)) {
            StringBuilder errorMessage = new StringBuilder("Failed to intialize browser <b>");
            errorMessage.append(browserName);
        	logError(errorMessage);
		}
	}

    /**
     * pageUrl, filePath and content are parallel arrays indexed together. i is declared outside
     * the loop so the catch block can name the entry being opened when the exception occurred.
     */
    public static void openInBrowser(String[] pageUrl, String[] filePath, DocumentSettings[] content) throws IOException {
        StringBuilder errorMsg;
        int i = 0;
        
        if (osType != 0) {
        	defaultOpener.openFiles(pageUrl, filePath);
            return;
        }
        
        switch (browserType) {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        	break;
        	default:
        		defaultOpener.openFiles(pageUrl, filePath);
        		return;
        }
        
        try {
            for (i = 0; i < pageUrl.length; i++) {
                if (isDebugEnabled()) {
                    logMessage(0, "Show File : " + pageUrl[i] + " " + filePath[i]);
                }
                // Doubled backslashes in the URL are collapsed before it goes to the native call.
                // A false result is logged for that entry, and the loop continues with the next
                // one.
                if (!SxJni.sxLoadURLInBrowser(StringUtils.replaceAllInString(pageUrl[i], "\\\\", "\\"), filePath[i])) {
                    errorMsg = new StringBuilder("Failed to open file <b>");
                    errorMsg.append(content[i].getContent());
                    errorMsg.append("</b>  in browser");
                    logError(errorMsg);
                }
            }
        } catch (Exception ex) {
            errorMsg = new StringBuilder("Failed to open file <b>");
            if (content != null) {
                errorMsg.append(content[i].getContent());
            } else {
                errorMsg.append(pageUrl[i]);
            }
            errorMsg.append("</b>  in browser");
            logError(errorMsg);
            printException(ex);
            // The whole array is passed on, including any entries already opened natively before
            // the failure.
            defaultOpener.openFiles(pageUrl, filePath);
        }
    }
}
