/*
 * Reads one string value from the Windows registry by calling private native methods of
 * java.util.prefs.WindowsPreferences through reflection. The constructor loads that class, encodes
 * the node path as null-terminated bytes with backslash separators, and opens the key, keeping its
 * handle. getValue queries one value with that handle and then closes it, so each instance answers
 * a single lookup. Reflection failures are logged or printed and turned into null, 0 or the code 2
 * rather than being thrown to the caller.
 */
package app.search;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class WindowsRegistryPrefs extends Text {

	/**
	 * Static and assigned by every constructor, so all instances share the same looked-up class.
	 */
	private static Class windowsPrefsClass=null;
	/**
	 * Zero means no open key, and getValue then returns null.
	 */
	private int nodeHandle = 0;
	private String nodePath = null;
	private byte[] nodePathBytes = null;

	/**
	 * Returns the int array from WindowsRegOpenKey, read by openNode as handle at index 0 and
	 * error code at index 1, or null when the class or method cannot be reached.
	 */
	private static int[] windowsRegOpenKey(int rootHandle, byte[] name, int bytesAccessFlags) {

		if (windowsPrefsClass == null){
			if(isDebugEnabled())
				logMessage(0, "Class  java.util.prefs.WindowsPreferences is null");
			return null;
		}

		Method windowsRegOpenKeyMethod=null;
		try{
			windowsRegOpenKeyMethod = windowsPrefsClass.getDeclaredMethod("WindowsRegOpenKey", 
					new Class[]{int.class,byte[].class,int.class});
		} catch (NoSuchMethodException e) {
			if(isDebugEnabled())
				logMessage(0, "NoSuchMethodException - WindowsRegOpenKey");
			logError(new StringBuilder("NoSuchMethodException - WindowsRegOpenKey"));					
			return null;
		}
		windowsRegOpenKeyMethod.setAccessible(true);
		Object openKeyReturn=null;
		try{
			openKeyReturn = windowsRegOpenKeyMethod.invoke(null, new Object[]{new Integer(rootHandle), name, new Integer(bytesAccessFlags)});
		} catch (Exception e) {
			if(isDebugEnabled())
				logMessage(0, "IllegalAccessException - WindowsRegOpenKey");
			logError(new StringBuilder("IllegalAccessException - WindowsRegOpenKey"));	
			return null;
		} 
		return (int[]) openKeyReturn;

	}

	private static int invokeWindowsIntMethod(String name, int arg) {
		if (windowsPrefsClass == null){
			if(isDebugEnabled())
				logMessage(0, "Class  java.util.prefs.WindowsPreferences is null");
			// 2 is returned when the class is missing or the call fails, so callers always see a
			// non-zero result on failure.
			return 2;
		}
		Object methodReturn=null;
		try{
			Method m = windowsPrefsClass.getDeclaredMethod(name, new Class[]{int.class});
			m.setAccessible(true);
			methodReturn=m.invoke(null, new Object[] {new Integer(arg)});
		}catch(Exception e) {
			return 2;
		}
		return((Integer)methodReturn).intValue();
	}

	public static int closeKey(int nodeHandle) {
		return invokeWindowsIntMethod("WindowsRegCloseKey", nodeHandle);
	}

	/**
	 * Returns the raw bytes of the named value, or null on any reflection failure, including a
	 * missing class.
	 */
	private static byte[] queryKeyValue(int nodeHandle, byte[] propName){
		Method queryKeyValueMethod;
		Object queryReturn;
		try{
			queryKeyValueMethod = windowsPrefsClass.getDeclaredMethod("WindowsRegQueryValueEx", 
					new Class[]{int.class,byte[].class});
			queryKeyValueMethod.setAccessible(true);  
			queryReturn = queryKeyValueMethod.invoke(null, 
					new Object[]{new Integer(nodeHandle), propName});
		} catch (Exception e) {
			if(isDebugEnabled())
				logMessage(0, "IllegalAccessException - WindowsRegQueryValueEx");
			logError(new StringBuilder("IllegalAccessException - WindowsRegQueryValueEx"));
			return null;
		}
		return ((byte[]) queryReturn);
	}

	public WindowsRegistryPrefs(int treeRoot, String nodeName) {
		try{
			windowsPrefsClass = Class.forName("java.util.prefs.WindowsPreferences");
		}catch(ClassNotFoundException e){
			if(isDebugEnabled())
				logMessage(0, "Error in creating Class  java.util.prefs.WindowsPreferences");
			logError(new StringBuilder("Error in creating Class  java.util.prefs.WindowsPreferences"));		
			return;
		}
		nodePathBytes = encodeNodePath(nodeName);
		try{
			// Access flags 1 are tried first, and 131097 is used as the alternate on denial; any
			// failure leaves nodeHandle at 0.
			nodeHandle = openNode(treeRoot, nodePathBytes, 1, 131097);
		}catch(Exception e){
			printException(e);
		}
	}

	private int openNode(int treeRoot, byte[] path, int flags, int alternateFlags) {
		int[] resultArray;
		// A path of up to 257 bytes, terminator included, is opened in a single call.
		if (path.length <= 256 + 1) {
			resultArray = windowsRegOpenKey(treeRoot, path, flags);
			// retry with the alternate flags when access is denied
			if (resultArray[1] == 5 && alternateFlags != flags) 
				resultArray = windowsRegOpenKey(treeRoot, path, alternateFlags);


			// A non-zero error code is logged and the handle is set to 0, so callers only need to
			// test for 0.
			if (resultArray[1] != 0){
				if(isDebugEnabled())
					logMessage(0, "Could not open windows registry node " + fromNullTerminatedBytes(path) + 
						" at root 0x" + Integer.toHexString(treeRoot) + ". Windows RegOpenKey(...) returned error code " + resultArray[1] + ".");
				resultArray[0] = 0;
			}
			return(resultArray[0]);
		} else {
			// long paths are split at the last backslash within the first 256 bytes and opened in two steps
			int splitPoint = -1;
			// For example, a 300-byte path whose last backslash within range is at index 200 gives
			// an upper path of bytes 0 to 199 plus a 0 terminator, and a lower path of bytes 201
			// to 299 that ends with the original terminator.
			for (int i = 256; i > 0; i--) {
				if (path[i] == '\\') {
					splitPoint = i;
					break;
				}
			}
			byte[] upperPath = new byte[splitPoint + 1];
			System.arraycopy(path, 0, upperPath, 0, splitPoint);
			upperPath[splitPoint] = 0;
			byte[] lowerPath = new byte[path.length - splitPoint - 1];
			System.arraycopy(path, splitPoint + 1, lowerPath, 0, lowerPath.length);
			// Either half may split again recursively; the upper key is closed once the lower one
			// is open, since only the lower handle is returned.
			int upperNodeHandle = this.openNode(treeRoot, upperPath, flags, alternateFlags);
			if (upperNodeHandle == 0){
				return(0);
			}
			int lowerNodeHandle = this.openNode(upperNodeHandle, lowerPath, flags, alternateFlags);
			closeNode(upperNodeHandle);
			return(lowerNodeHandle);
		}
	}

	private void closeNode(int nodeHandle) { 
		int errorCode = closeKey(nodeHandle);
		// A failed close is only logged, and only in debug mode.
		if (errorCode != 0 && isDebugEnabled()){
			logMessage(0, "Could not close windows registry node " + nodePath + 
					" at root 0x" + Integer.toHexString(this.nodeHandle) + ". Windows RegCloseKey(...) returned error code " + errorCode + ".");
		}
	}

	public String getValue(String prop) {
		// Both paths close the key and zero nodeHandle, so a second call on the same instance
		// returns null.
		if (nodeHandle == 0) return null;
		byte[] propBytes = toWindowsName(prop);
		byte[] bytes = queryKeyValue(nodeHandle, propBytes);
		if (bytes == null){
			closeNode(nodeHandle);
			nodeHandle = 0;
			return(null);
		}
		closeNode(nodeHandle);
		nodeHandle = 0;
		return(fromNullTerminatedBytes(bytes));
	}

	private static byte[] toWindowsName(String javaName) {
		StringBuffer windowsName = new StringBuffer();
		for (int i = 0; i < javaName.length(); i++) {
			char c = javaName.charAt(i);
			// Only characters from space to 0x7F are accepted; anything else throws a
			// RuntimeException.
			if ((c < ' ') || (c > 0x7F)){
				throw new RuntimeException("Unable to convert to Windows name");
			}
			try{
				// A backslash becomes "//" and a slash becomes a backslash, so "a/b" is sent as
				// "a\b".
				if (c == '\\') windowsName.append("//");
				else if (c == '/') windowsName.append('\\');
				else windowsName.append(c);
			}catch(Exception e){
				printException(e);
			}
		}
		return(toNullTerminatedBytes(windowsName.toString()));
	}

	private byte[] encodeNodePath(String path) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Slashes are kept as tokens and written as backslashes, and each component is written
		// without its final byte, so the single 0 written at the end terminates the whole path;
		// "Software/App" becomes "Software\App" followed by a 0 byte.
		StringTokenizer tokenizer = new StringTokenizer(path, "/", true);
		while (tokenizer.hasMoreTokens()) {
			String component = tokenizer.nextToken();
			if (component.equals("/")){
				output.write('\\');
			}else {
				byte[] bytes = toNullTerminatedBytes(component);
				output.write(bytes, 0, bytes.length - 1);
			}
		}
		output.write(0);
		return(output.toByteArray());
	}
}
