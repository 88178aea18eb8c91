/*
 * Stand-in for JDIC's org.jdesktop.jdic.browser.WebBrowserEvent (event passed to
 * WebBrowserListener); JDIC is served by no registry here.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject
{
	/**
	 * This stub defines only two event IDs; JDIC defines more.
	 */
	public static final int WEBBROWSER_DOWNLOAD_STARTED = 3001;

	public static final int WEBBROWSER_DOCUMENT_COMPLETED = 3006;

	private final int id;

	private final Object data;

	public WebBrowserEvent(WebBrowser source, int id, Object data)
	{
		super(source);
		this.id = id;
		this.data = data;
	}

	public WebBrowser getWebBrowser()
	{
		return (WebBrowser) getSource();
	}

	public int getID()
	{
		return id;
	}

	public Object getData()
	{
		return data;
	}
}
