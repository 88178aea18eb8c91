package app.search;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens URLs or local files in the system's default browser where the JNI launcher is not used (off Windows).
 */
public class DefaultOpener {

	private static final DefaultOpener INSTANCE = new DefaultOpener();

	public static DefaultOpener getInstance() {
		return INSTANCE;
	}

	public void openFiles(String[] urls, String[] paths) throws IOException {
		for (int i = 0; i < urls.length; i++) {
			String target = urls[i];
			if (paths != null && paths[i] != null && paths[i].length() > 0)
				target = new File(paths[i]).toURI().toString();
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(URI.create(target));
			else
				Runtime.getRuntime().exec(new String[] { "xdg-open", target });
		}
	}
}
