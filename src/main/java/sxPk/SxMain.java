/*
 * Starts the desktop program: main applies the system look and feel, runs the one-time global
 * setup in the SxUtils constructor, then creates the shared frame and passes it to initWindow to
 * build the window, with closing routed through exitApp.
 */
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
     private static JFrame frame = null;

     public static void initWindow() {
          // Closing does nothing by itself, so the window listener's call to exitApp decides
          // whether the program ends.
          frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
          // Must come before updateTitle, which does nothing while no main frame is stored.
          setMainFrame(frame);
          frame.setIconImage(SearchBusyIndicator.getIdleIcon().getImage());
          updateTitle("");
          new SessionLock(frame);
          new MainWindow(frame);
     }

     public static void main(String[] args) {
          try {
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
               final Toolkit toolkit = Toolkit.getDefaultToolkit();
               toolkit.setDynamicLayout(true);

               // Runs the global setup before the frame exists; the object is dropped because the
               // constructor fills static fields.
               new SxUtils();
               frame = new JFrame();
               frame.addWindowListener(new WindowAdapter() {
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
          // Ends the program unless noPrompt is true and MainWindow.confirmExit returns true; with
          // noPrompt false no check is made.
          if (!noPrompt || !MainWindow.confirmExit()) {
               frame.setVisible(false);
               frame.dispose();
               System.exit(0);
          }
     }
}
