package app.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

import enginestub.SearchEngineStub;
import sxPk.SxUtils;

/**
 * Starts the program once per JVM as SxMain does (the pom sets "ankasearch" to home/,
 * user.home to target/user and the hosts file stubs/hosts), with the search-engine
 * stand-in on port 80 of localhost, and gives the tests the main window behind the
 * licence check (MainWindow.reloadContent()).
 */
public abstract class AppTestBase {
    protected static JFrame frame;
    protected static MainWindow mainWindow;
    protected static SearchEngineStub engines;
    /** The stand-in's documents: a copy of stubs/pages, indexed at start. */
    protected static File pages;

    @BeforeClass
    public static synchronized void startProgram() throws Exception {
        // The program starts only once per JVM. Every test class after the first reuses this
        // window, and any state a test leaves behind carries over to the next.
        if (mainWindow != null)
            return;
        // each run starts as on a new machine: no work folder (settings, lock file, results) of an earlier run
        deleteTree(new File(System.getProperty("user.home"), "Anka"));
        pages = new File("target/stub-pages");
        deleteTree(pages);
        // Files.walk yields stubs/pages itself first, so the target folder exists before any file
        // is copied into it. Files.copy fails on an existing target, which is why the folder is
        // deleted first.
        for (Path from : (Iterable<Path>) Files.walk(Paths.get("stubs/pages"))::iterator)
            Files.copy(from, pages.toPath().resolve(Paths.get("stubs/pages").relativize(from)));
        engines = new SearchEngineStub(pages);
        // Port 80, because the engine URLs name localhost with no port.
        engines.start(80);
        // Two separate event-thread calls: events queued while the window is built run before
        // reloadContent().
        onEdt(() -> {
            new SxUtils();
            frame = new JFrame();
            SxUtils.setMainFrame(frame);
            SxUtils.updateTitle("");
            new SessionLock(frame);
            mainWindow = new MainWindow(frame);
            return null;
        });
        onEdt(() -> {
            mainWindow.reloadContent();
            frame.validate();
            return null;
        });
        idle();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        // Children go first because File.delete does nothing on a non-empty folder. A failed
        // delete is ignored.
        f.delete();
    }

    /** Runs the call on the event thread and returns its result. */
    protected static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        // An Exception from the call is carried back and rethrown here. An Error such as a failed
        // assert escapes the Runnable, and invokeAndWait reports it as an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /** Lets the event thread run what is queued. */
    protected static void idle() throws Exception {
        // Three round trips, so events queued by queued events also run. Deeper chains are not
        // waited for.
        for (int i = 0; i < 3; i++)
            SwingUtilities.invokeAndWait(() -> { });
    }

    /** Waits until the condition holds, at most the given seconds. */
    protected static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.call())
                return true;
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.call();
    }

    /**
     * Answers the next modal dialog, from another thread, by pressing the button with
     * the given text; returns at once. The dialog's message is kept in lastMessage.
     */
    protected static volatile String lastMessage;

    protected static Thread answer(final String buttonText) {
        // Cleared first, so a caller waiting for a non-null value sees only this dialog's message.
        lastMessage = null;
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing()) {
                        AbstractButton b = findButton(w, buttonText);
                        if (b != null) {
                            JOptionPane pane = find(w, JOptionPane.class);
                            // The message is read before the click closes the dialog. It is ""
                            // when the dialog holds no JOptionPane.
                            lastMessage = pane == null ? "" : String.valueOf(pane.getMessage());
                            // The click is queued for the event thread, which the modal dialog's
                            // loop keeps running.
                            SwingUtilities.invokeLater(b::doClick);
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait. Callers use this to stop a guard that found no
                    // dialog.
                    return;
                }
            }
        });
        // A daemon, so a thread still waiting cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    protected static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            // Depth first: the first match in component order wins.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = findButton((Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    protected static Component named(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof Container) {
                Component found = named((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}
