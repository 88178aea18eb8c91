package sxPk;

import app.search.SearchBusyIndicator;
import app.search.SessionLock;
import app.search.MainWindow;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Main program.
 */
public class SxMain extends SxUtils {
     private static JFrame mainFrame2 = null;

     public static void initWindow() {
          mainFrame2.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
          setMainFrame(mainFrame2);
          mainFrame2.setIconImage(SearchBusyIndicator.getIdleIcon().getImage());
          updateTitle("");
          new SessionLock(mainFrame2);
          new MainWindow(mainFrame2);
     }

     public static void main(String[] args) {
          try {
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
               final Toolkit toolkit = Toolkit.getDefaultToolkit();
               toolkit.setDynamicLayout(true);

               new SxUtils();
               mainFrame2 = new JFrame();
               mainFrame2.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                         exitApp(true);
                    }
               });
               SxMain.initWindow();
          } catch (Exception e) {
               SxUtils.printException(e);
          }
     }

     public static void exitApp(boolean noPrompt) {
          if (!noPrompt || !MainWindow.confirmExit()) {
               mainFrame2.setVisible(false);
               mainFrame2.dispose();
               System.exit(0);
          }
     }
}
