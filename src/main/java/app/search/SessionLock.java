/*
 * Warns about a second or unclean session through a lock file in the work directory, named after
 * the product. The constructor checks for the file and then writes it with the current time. The
 * file is marked for deletion at normal JVM exit, so a leftover file means another session is
 * running or the last one ended abruptly.
 */
package app.search;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFrame;

import sxPk.SxMain;
import sxPk.SxUtils;

public class SessionLock extends SxUtils {
    private static File lockFile;
    private static final StringBuilder lockPath = new StringBuilder(workDir);
    private static JFrame frame;

    static {
        // <work directory><product name>.lck
        lockPath.append(productName);
        lockPath.append(".lck");
        lockFile = new File(lockPath.toString());
    }

    public SessionLock(JFrame parentFrame) {
        // checkLockFile uses the static frame, so it must be set first.
        frame = parentFrame;
        checkLockFile();
        writeLockFile();
    }

    public static void writeLockFile() {
        try {
            lockFile = lockFile.getCanonicalFile();
            lockFile.getParentFile().mkdirs();
            lockFile.deleteOnExit();
            PrintWriter writer = new PrintWriter(new FileWriter(lockFile));
            writer.write(getDateFormat().format(now()));
            writer.flush();
            writer.close();
        } catch (IOException e) {
        }
    }

    public static boolean checkLockFile() {
        if (lockFile.exists()) {
            // The frame is shown undecorated with its corner at screen centre to host the confirm
            // dialog. It is disposed before its decorations are restored, because Swing allows
            // setUndecorated only on a frame that is not displayable.
            frame.setUndecorated(true);
            frame.setLocation(getScreenWidth() / 2, getScreenHeight() / 2);
            frame.setVisible(true);
            boolean continueSession = Dialogs.confirmInComponent("Lock file created by a previous session still exists. Either the session is still running, or did not shutdown properly. \n    If the other session is still running, close the other session first, then Cancel this session and restart.\n    If no other session is running, Click OK to continue.", warningTitle, frame.getContentPane());
            // Cancel exits the application; OK continues, and the constructor then rewrites the
            // lock.
            if (!continueSession) {
                SxMain.exitApp(false);
            } else {
                frame.dispose();
                frame.setUndecorated(false);
            }
        }
        return false;
    }
}
