/*
 * Stand-in for JDIC's embedded browser component org.jdesktop.jdic.browser.WebBrowser
 * (JDIC is served by no registry here). A plain Swing component: it keeps the URL it
 * is given and tells its listeners that a document started and completed. No HTML
 * rendering. Has the members AnkaSearch and JavaHelp 2.0.05's BasicNativeContentViewerUI call.
 */
package org.jdesktop.jdic.browser;

import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;

public class WebBrowser extends JPanel
{
	private URL url;

	private boolean initialized;

	private final Vector listeners = new Vector();

	public WebBrowser()
	{
	}

	/** The native browser process is still running: the stand-in has none that can die. */
	public static boolean isAlive()
	{
		return true;
	}

	public void addWebBrowserListener(WebBrowserListener l)
	{
		listeners.add(l);
	}

	public URL getURL()
	{
		return url;
	}

	/** Shows a blank page. */
	public void setURL()
	{
		url = null;
	}

	public void setURL(URL url)
	{
		this.url = url;
		Vector ls = new Vector(listeners);
		WebBrowserEvent e = new WebBrowserEvent(this, WebBrowserEvent.WEBBROWSER_DOWNLOAD_STARTED, url);
		for (int i = 0; i < ls.size(); i++)
			((WebBrowserListener) ls.get(i)).downloadStarted(e);
		e = new WebBrowserEvent(this, WebBrowserEvent.WEBBROWSER_DOCUMENT_COMPLETED, url);
		for (int i = 0; i < ls.size(); i++)
			((WebBrowserListener) ls.get(i)).documentCompleted(e);
	}

	public void refresh()
	{
		if (url != null)
			setURL(url);
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean b)
	{
		initialized = b;
	}

	public boolean isAutoDispose()
	{
		return false;
	}

	public void dispose()
	{
		url = null;
	}

	/** Asked before the page opens a new window; true lets it open. */
	protected boolean willOpenWindow(URL url)
	{
		return true;
	}
}
