/*
 * Reacts to events from the embedded help browser. When a page finishes loading, it shows the help
 * frame if that frame is hidden and sizes the browser to the help content scroll pane. When the
 * native browser is ready, it marks the browser initialized. All other events are ignored.
 */
package app.search;

import javax.swing.SwingUtilities;

import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

public final class BrowserEventListener
  implements WebBrowserListener { 
  
  public void windowClose(WebBrowserEvent webbrowserevent) {
  }

  
  
  public void documentCompleted(WebBrowserEvent webbrowserevent) {
      // The work is queued on the event dispatch thread because it touches Swing components. It
      // relies on HelpManager having already found the frame, browser and scroll pane.
      SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
              if (HelpManager.getHelpFrame() != null &&
                      !HelpManager.getHelpFrame().isVisible()) {
              	HelpManager.getHelpFrame().setVisible(true);
              	HelpManager.getHelpBroker().setDisplayed(true);
              }
              HelpManager.getBrowser().setSize(HelpManager.getContentScrollPane().getSize());
              HelpManager.getHelpFrame().requestFocus();
          }
      });
  }

  
  public void downloadStarted(WebBrowserEvent webbrowserevent) {
  }

  
  public void downloadCompleted(WebBrowserEvent webbrowserevent) {
  }

  
  public void downloadProgress(WebBrowserEvent webbrowserevent) {
  }

  
  public void downloadError(WebBrowserEvent webbrowserevent) {
  }

  
  public void titleChange(WebBrowserEvent webbrowserevent) {
  }

  
  public void statusTextChange(WebBrowserEvent webbrowserevent) {
  }

  
  public void initializationCompleted(WebBrowserEvent webbrowserevent) {
    HelpManager.getBrowser().setInitialized(true); 
  }
}
