package app.search;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import sxPk.SxUtils;

/**
 * Busy indicator of the menu bar (idle/working icon, also the application icon)
 * and the abort flag that Stop and Esc raise for the running downloads.
 */
public class SearchBusyIndicator {
     private static SearchBusyIndicator instance = null;
     private static ImageIcon idleIcon = null;
     private static ImageIcon workingIcon = null;
     private static int runningCount = 0;
     private static volatile boolean abortRequested = false;

     /**
      * The icons exist only after getInstance has run once, and the static getters return null
      * before then.
      */
     private SearchBusyIndicator() {
          idleIcon = new ImageIcon(SxUtils.imagesDir + "idle.gif");
          workingIcon = new ImageIcon(SxUtils.imagesDir + "working.gif");
     }

     public static SearchBusyIndicator getInstance() {
          if (instance == null)
               instance = new SearchBusyIndicator();
          return instance;
     }

     public static ImageIcon getIdleIcon() {
          return idleIcon;
     }

     public static Icon getWorkingIcon() {
          return workingIcon;
     }

     public static void setIdleIconSize(int size) {
          // Rescales the current icon, so each call scales an already scaled image.
          idleIcon = new ImageIcon(idleIcon.getImage().getScaledInstance(size, size, Image.SCALE_DEFAULT));
     }

     public static void setWorkingIconSize(int size) {
          workingIcon = new ImageIcon(workingIcon.getImage().getScaledInstance(size, size, Image.SCALE_DEFAULT));
     }

     public static synchronized boolean isSearching() {
          return runningCount > 0;
     }

     // a downloader started
     public static synchronized void startSearch() {
          // Only the first starter clears the abort flag and shows the working icon; later
          // starters only add to the count.
          if (runningCount++ == 0) {
               abortRequested = false; // a Stop pressed while nothing ran is not this search's
               MainWindow.setStatusIcon(1);
          }
     }

     // a downloader ended
     public static synchronized void endSearch() {
          // The guard keeps the count at 0 on an unmatched end, and only the last end shows the
          // idle icon.
          if (runningCount > 0 && --runningCount == 0)
               MainWindow.setStatusIcon(0);
     }

     // Stop / Esc: ask the running downloads to stop
     public static void requestAbort() {
          // No lock is taken: the flag is volatile, and the running downloads read it through
          // isAbortRequested.
          abortRequested = true;
     }

     public static boolean isAbortRequested() {
          return abortRequested;
     }

     public static void reset() {
          abortRequested = false;
     }
}
