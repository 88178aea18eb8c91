/*
 * Shows search result documents in embedded web browsers, one per window. Window 0 takes over the
 * main frame and is the primary window; later windows get their own frame, offset on screen, and
 * hide instead of closing. showPage turns a page into a file URL through ResultTable.getPathOf and
 * loads it, and reloadPage also updates the title and shows secondary windows. When the browser
 * engine has died, recreateIfDead rebuilds the WebBrowser of every window in browsers and reloads
 * its current page. index binds a window to a result row, and setIndex mirrors it into the pool's
 * recent list.
 */
package app.search;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.jdic.browser.WebBrowser;

public class BrowserWindow extends BrowserPool
{
	private WebBrowser browser = null;

	private boolean visible = false;

	/**
	 * Result row currently shown, or -1 when none. Later changes go through setIndex so the recent
	 * list stays in step.
	 */
	private int index = -1;

	private JFrame frame = null;

	public boolean primary = false;

	/**
	 * Fixed suffix of every title. updateTitle puts the page title in front of it. Numbers are
	 * shown one-based, so window number 0 reads "Browser Window No: 1".
	 */
	private StringBuilder baseTitle;

	private DocumentSettings currentPage = null;

	public BrowserWindow(int number, JFrame mainFrame)
	{
		// Create a new instance of the browser
		browser = Dialogs.createBrowser();
		baseTitle = new StringBuilder(productName + " Browser Window No: " + (number + 1));
		// Window 0 gets no frame or listener of its own. It uses the main frame, and its browser
		// sits in the scroll pane viewport, as recreateIfDead shows.
		if (number == 0)
		{
			frame = mainFrame;
			primary = true;
		}
		else
		{
			frame = Dialogs.createFrame(CrawlerController.getScrollPane().getWidth(), CrawlerController.getScrollPane().getHeight(), 0, 0, null);
			resizeWindow(number);
			// Closing a secondary frame only hides it through setWindowVisible, which also clears
			// its page, so the window stays available for reuse.
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					setWindowVisible(false);
				}
			});
			frame.getContentPane().add(browser);
		}
	}

	public void resizeWindow(int row)
	{
		// Frames match the scroll pane's size plus 15 by 7 pixels and cascade from it. Row 2 sits
		// 60 pixels right of the pane and one panel offset below it. Row 1 sits 30 pixels right of
		// it and level with it.
		frame.setSize(CrawlerController.getScrollPane().getWidth()+15, CrawlerController.getScrollPane().getHeight()+7);
		frame.setLocation((int) (CrawlerController.getScrollPane().getLocationOnScreen().getX() + 30 * row), (int) (CrawlerController.getScrollPane().getLocationOnScreen().getY() + MainWindow.getPanelOffset() * (row - 1)));
		if (isDebugEnabled())
			logMessage(0, "resizeBrowser   " + frame.getLocation() + "  " + row + "  " + CrawlerController.getScrollPane().getLocationOnScreen());
	}

	public void showPage(int idx, DocumentSettings page)
	{
		// Pages without a path (a null page or a null file path) are ignored.
		if (ResultTable.getPathOf(page) == null)
			return;
		// The engine is checked before every display, so a dead browser is rebuilt before a URL is
		// loaded into it.
		recreateIfDead();
		
		// Asking for the row already shown does nothing. The index is set after the page is
		// loaded, so setIndex records the window as recent for the new row.
		if (index != idx)
		{
			currentPage = page;
			reloadPage();

			setIndex(idx);
		}
	}

	public void reloadPage()
	{
		try
		{
			if (isDebugEnabled())
				logMessage(0, "Updating WebBrowser   :" + currentPage);
			
			StringBuilder filepath = new StringBuilder(ResultTable.getPathOf(currentPage));
			filepath.insert(0, "file:///");
			
			URL url = new URL(filepath.toString());
			browser.setURL(url);
			if (isDebugEnabled())
				logMessage(0, "Updating WebBrowser   :" + getIndex() + "  " + filepath);
			
			updateTitle(currentPage);
			// Only secondary windows are made visible here, because the primary one lives in the
			// main frame.
			if (!primary)
			{
				setWindowVisible(true);
			}
		} catch (MalformedURLException e)
		{
			printException(e);
		}
	}

	private void updateTitle(DocumentSettings page)
	{
		StringBuilder title = new StringBuilder(256);
		// A non-empty page title goes before the base title, joined by " - ". A null page, as
		// passed by clearPage, leaves only the base title.
		if(page != null && page.getTitle().length() > 0)
		{
			title.append(page.getTitle());
			title.append(" - ");
		}
		
		title.append(baseTitle);
		
		frame.setTitle(StringUtils.copyContents(title));	
	}	
	
	/**
	 * Returns true only when the engine was found dead and every window's browser was rebuilt.
	 * Otherwise it returns false and does nothing.
	 */
	public static boolean recreateIfDead()
	{
		if (!WebBrowser.isAlive())
		{
			Dialogs.showInfoIn(productName + " has encountered an internal javascript error. Either,\n" +
					"    a) Disable display of javascript errors in your IE browser\n" +
					"    b) Do not press the debug button on javascript error message", CrawlerController.getOwnerComponent());
			
			Enumeration windows = browsers.elements();
			JFrame windowFrame = null;
			BrowserWindow window = null;
			WebBrowser webBrowser = null;
			while (windows.hasMoreElements())
			{	
				window = (BrowserWindow) windows.nextElement();
				webBrowser = window.getBrowser();
				windowFrame = window.getFrame();
				// The old browser is marked uninitialised and disposed before it is detached. The
				// new one is marked initialised only after it has been attached and validated.
				webBrowser.setInitialized(false);
				webBrowser.dispose();
				// The primary window holds its browser in the scroll pane viewport and other
				// windows hold it in their frame's content pane. Removing and re-adding therefore
				// go to the matching container.
				if (window.isPrimary())
					CrawlerController.getScrollPane().getViewport().remove(webBrowser);
				else
					windowFrame.getContentPane().remove(webBrowser);

				webBrowser = Dialogs.createBrowser();
				window.setBrowser(webBrowser);
				if (window.isPrimary())
				{
					CrawlerController.getScrollPane().getViewport().add(webBrowser);
					CrawlerController.getScrollPane().getViewport().validate();
				}
				else
				{
					windowFrame.getContentPane().add(webBrowser);
					windowFrame.getContentPane().validate();
				}
				webBrowser.setInitialized(true);
				windowFrame.repaint();
				if (isDebugEnabled())
					logMessage(0, "Recreating WebBrowser   :" + webBrowser.isInitialized());
				// Windows that had a page load it again into the fresh browser. Empty windows stay
				// blank.
				if (window.getCurrentPage() != null)
					window.reloadPage();
			}
			HelpManager.resetBrowser();
			return true;
		}
		return false;
	}

	public int getIndex()
	{
		return index;
	}

	public WebBrowser getBrowser()
	{
		return browser;
	}

	public void setBrowser(WebBrowser browser)
	{
		this.browser = browser;
	}

	public void setWindowVisible(boolean visib)
	{
		// Only a real change of state does anything; a repeated request just focuses the window.
		// Hiding first clears the page, which also drops the window from the recent list through
		// setIndex(-1).
		if (visib != visible)
		{
			visible = visib;
			if (visib == false)
				clearPage();
			// The primary window changes visibility at once, while secondary windows go through
			// the event queue.
			if (primary)
			{
				browser.setVisible(visib);
				frame.setVisible(visib);
				focusWindow();
			}
			else
			{
				setVisibleLater(visib);
			}
		}
		else
			focusWindow();
	}

	private void setVisibleLater(final boolean visib)
	{
		// The queued tasks read the browser and frame through the static accessors when they run.
		// A browser swapped in by recreateIfDead in the meantime is therefore the one that gets
		// shown or hidden.
		if (visib)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getBrowserOf(BrowserWindow.this).setVisible(true);
					getFrameOf(BrowserWindow.this).setVisible(true);
					focusWindowOf(BrowserWindow.this);
				}
			});
		else
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getBrowserOf(BrowserWindow.this).setVisible(false);
					getFrameOf(BrowserWindow.this).setVisible(false);
				}
			});
	}

	private void focusWindow()
	{
		// Focus is requested for the frame only when the browser does not already have it.
		if (!browser.hasFocus())
			frame.requestFocus();
	}

	public void disposeBrowser()
	{
		// Browsers set to auto-dispose are left alone here.
		if (!browser.isAutoDispose())
			browser.dispose();
	}

	public void clearPage()
	{
		// Blanks the browser, unbinds the row and resets the title to the base title.
		browser.setURL();
		setIndex(-1);
		updateTitle((DocumentSettings) null);
	}

	public void setIndex(int idx)
	{
		index = idx;
		// An index of -1 removes the window from the recent list; any other row adds it.
		if (index == -1)
			forgetRecent(this);
		else
			rememberRecent(this);
	}

	public DocumentSettings getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(DocumentSettings currentPage)
	{
		this.currentPage = currentPage;
	}

	public boolean isPrimary()
	{
		return primary;
	}

	public JFrame getFrame()
	{
		return frame;
	}

	public static WebBrowser getBrowserOf(BrowserWindow b)
	{
		return b.browser;
	}

	public static JFrame getFrameOf(BrowserWindow b)
	{
		return b.frame;
	}

	public static void focusWindowOf(BrowserWindow b)
	{
		b.focusWindow();
	}
}
