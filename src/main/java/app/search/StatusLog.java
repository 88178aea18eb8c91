/*
 * Keeps the status log: HTML lines shown in a read-only pane and carried across runs in a status
 * file. appendLine formats a line into pendingText; scheduleRefresh, at most every 100 ms, moves
 * it into logText on the Swing event thread, trims the oldest lines, replaces the pane text and
 * scrolls down. lineCount covers both buffers, so trimming runs only after they are merged.
 */
package app.search;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import sxPk.SxUtils;

public class StatusLog extends TagBase {
    /**
     * Lines shown in the pane; each ends with a newline, which trimming relies on.
     */
    private static StringBuilder logText = null;
    private static StringBuilder pendingText = null;
    private static long lastFlushTime = 0;
    /**
     * Set while a deferred refresh timer waits, so a burst of forced lines queues only one timer.
     */
    private static volatile boolean flushPending = false;
    private static int lineCount = 0;
    private static JTextPane logPane = null;
    private static HTMLDocument logDocument = null;
    private static StringBuilder statusFilePath = null;
    private static StringBuilder infoPrefix;
    private static StringBuilder warningPrefix;
    private static StringBuilder errorPrefix;
    private static HTMLEditorKit.HTMLFactory viewFactory = null;
    /**
     * The fields above are assigned null before this runs, so the constructor's values survive;
     * placed above them, their initializers would reset them. Becomes null if pane setup fails.
     */
    private static StatusLog instance = new StatusLog();
    public static Rectangle visibleRect = new Rectangle();

    public static StatusLog getInstance() {
        return instance;
    }

    public static JTextPane getLogPane() {
        return logPane;
    }

    private StatusLog() {
        if (logPane == null)
            logPane = new JTextPane() {
                public Insets insets;
                {
                    insets = new Insets(0, 7, 0, 0);
                }

                @Override
                public Insets getInsets() {
                    return insets;
                }
            };
        try {
            logText = new StringBuilder(256 * getMaxLines());
            pendingText = new StringBuilder(256 * getMaxLines());
            statusFilePath = new StringBuilder(workDir);
            statusFilePath.append(appName);
            statusFilePath.append(".sta");
            logPane.setDoubleBuffered(true);
            logPane.setContentType("text/html");
            logPane.setAutoscrolls(true);
            logPane.setEditable(false);
            // After the border, the caret is set never to follow text changes, so refreshes don't
            // move the view; scrolling is left to scrollToEnd.
            logPane.setBorder(BorderFactory.createEmptyBorder());
        ((DefaultCaret) logPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        } catch (Exception e) {
            // This leaves instance null and skips the kit, style sheet, prefixes and file loading.
            instance = null;
            return;
        }
        HTMLEditorKit kit = new KitFactory(this);
        StyleSheet css = new StyleSheet();
        // Paragraph text follows the look and feel's label font size and family, left aligned.
        css.addRule("p { font-size:" + ((Font) UIManager.getLookAndFeelDefaults().get("Label.font")).getSize() +
                "pt; font-family:" + ((Font) UIManager.getLookAndFeelDefaults().get("Label.font")).getFamily() + ";  text-align: left; }");
        kit.setStyleSheet(css);
        logPane.setEditorKit(kit);
        logDocument = (HTMLDocument) logPane.getDocument();
        infoPrefix = new StringBuilder("<font color=");
            infoPrefix.append(okColor);
            infoPrefix.append(">Information: </font>");
        warningPrefix = new StringBuilder("<font color=");
            warningPrefix.append(warningColor);
            warningPrefix.append(">Warning: </font>");
        errorPrefix = new StringBuilder("<font color=");
            errorPrefix.append(errorColor);
            errorPrefix.append(">Error: </font>");
                // Restored lines go into pendingText, so they appear with the first refresh.
                loadStatusFile();

    }

    public static StringBuilder createStartedMessage() {
        StringBuilder line = new StringBuilder(64);
        line.append(boldOpen);
        line.append(appName);
        line.append(" started");
        line.append(boldClose);
        // appendLine formats the builder in place, so the returned line holds the full HTML; the
        // forced flag asks for a refresh now.
        appendLine(0, line, true);
        return line;
    }

    /**
     * Wraps the caller's builder in place as one paragraph: type 1 gets the warning prefix, 2 the
     * error prefix, any other value the information prefix, and the separator, current timestamp
     * and a closing newline follow.
     */
    private static StringBuilder formatLine(int type, StringBuilder line) {
        switch (type) {
            case 1:
                line.insert(0, warningPrefix);
                break;
            case 2:
                line.insert(0, errorPrefix);
                break;

            default:
                line.insert(0, infoPrefix);
                break;
        }
        line.insert(0, paragraphOpen);
        line.append(separator);
        line.append(getDateFormat().format(now()));
        line.append(paragraphClose);
        line.append("\n");
        return line;
    }

    public static void appendLine(int type, StringBuilder line, boolean forceUpdate) {
        formatLine(type, line);
        pendingText.append(line);
        lineCount++;
        scheduleRefresh(forceUpdate);
    }

    // Refreshes the pane at most once every 100 ms.
    private static void scheduleRefresh(boolean immediate) {
        // Non-forced calls never refresh by themselves; their lines wait for a forced one. E.g. a
        // forced call at t=0 refreshes; a forced call at t=40 starts a 100 ms timer and returns;
        // the timer calls again near t=140, past the gap, so both lines show.
        final long now = now().getTime();
        if (immediate && now - lastFlushTime < 100L && !flushPending) {
            // a forced line within 100 ms of the last refresh is shown by a later refresh
            flushPending = true;
            javax.swing.Timer later = new javax.swing.Timer(100, e -> { flushPending = false; scheduleRefresh(true); });
            later.setRepeats(false);
            later.start();
        }
        if ((now - lastFlushTime < 100L) || (!immediate))
            return;
        // The timestamp is taken before the event-thread work runs, so calls arriving meanwhile
        // are throttled against it.
        lastFlushTime = now;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // On the event thread, pending text moves into logText and is cleared, the
                    // oldest lines are trimmed, and the whole pane text is replaced.
                    StatusLog.getLogText().append(StatusLog.getPendingText());
                    StatusLog.getPendingText().setLength(0);
                    flushLog();
                    getLogPane().setText(StringUtils.copyContents(StatusLog.getLogText()));
                    refreshLogPane();
                } catch (Exception e) {
                    SxUtils.printException(e);
                }
            }
        });
    }

    private static void scrollToEnd() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // The empty rectangle at the pane's full height makes scrollRectToVisible show
                    // the bottom; invokeLater lets it run after the new text is set.
                    StatusLog.visibleRect.setLocation(0, getLogPane().getHeight());
                    getLogPane().scrollRectToVisible(StatusLog.visibleRect);
                } catch (Exception e) {
                    SxUtils.printException(e);
                }
            }
        });
    }

    /**
     * Removes logText's first line per pass while the count exceeds the limit; e.g. limit 100 and
     * count 103 removes three lines. If logText holds no newline, indexOf gives -1, so nothing is
     * removed, yet the count still drops.
     */
    private static void trimToMaxLines() throws Exception {
        while (lineCount > getMaxLines()) {
            logText.delete(0, logText.indexOf("\n") + 1);
            lineCount--;
        }
    }

    public static void saveStatusFile() {
        StringBuilder errorMessage = new StringBuilder("Unable to save status file ");
        BufferedWriter writer = FileUtils.openWriter(statusFilePath, errorMessage);
        // Without a writer, no shutdown line is added and nothing is written.
        if (writer == null)
            return;
        StringBuilder line = new StringBuilder(boldOpen);
        line.append(appName);
        line.append(" shutting down");
        line.append(boldClose);
        // the lines not yet shown in the pane are saved too, before the shutdown line (counted as they are)
        appendLine(0, line, false);
        logText.append(pendingText);
        pendingText.setLength(0);
        try {
            trimToMaxLines();
            FileUtils.writeText(writer, logText, true);
        } catch (Exception e) {
            printException(e);
        }
        FileUtils.closeWriter(writer);
    }

    private void loadStatusFile() {
        StringBuilder errorMessage = new StringBuilder("Unable to load status file ");
        BufferedReader reader = FileUtils.openBufferedReader(statusFilePath, errorMessage);
        if (reader == null)
            return;
        errorMessage.setLength(0);
        errorMessage.append("Error reading status file");
        String line = null;
        try {
            // Each saved line is one HTML paragraph, so it counts as one log line; on a read error
            // the lines read so far are kept.
            while ((line = reader.readLine()) != null) {
                pendingText.append(line);
                pendingText.append("\n");
                lineCount++;
            }
        } catch (IOException exc) {
            logError(errorMessage);
        } finally {
            FileUtils.closeReader(reader, errorMessage);
        }
    }

    public static HTMLEditorKit.HTMLFactory getViewFactory() {
        return viewFactory;
    }

    public static HTMLEditorKit.HTMLFactory setViewFactory(HTMLEditorKit.HTMLFactory factory) {
        viewFactory = factory;
        return viewFactory;
    }

    public static StringBuilder getPendingText() {
        return pendingText;
    }

    public static StringBuilder getLogText() {
        return logText;
    }

    /**
     * Only trims logText to the line limit.
     */
    public static void flushLog() throws Exception {
        trimToMaxLines();
    }

    /**
     * Only queues a scroll to the end of the pane.
     */
    public static void refreshLogPane() {
        scrollToEnd();
    }
}
