package sxPk.sxUtilsPk;

import sxPk.SxUtils;

/**
 * Java side of the JNI library that starts the default browser on Windows
 * (BrowserLauncher); the native library itself is built for Windows only.
 */
public class SxJni {

	static {
		System.load(SxUtils.getSxLibDir() + "SxJni.dll");
	}

	/** Starts the browser given by its command line and name (IExplore, Netscape6, Opera); false on failure. */
	public static native boolean sxBrowserInit(String browserCmdLine, String browserName);

	/** Loads the URL (or the local file) in the started browser; false on failure. */
	public static native boolean sxLoadURLInBrowser(String url, String filePath);
}
