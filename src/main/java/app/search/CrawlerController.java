/*
 * Opens downloaded result pages in one window, or passes a download request on as a task to the
 * shared pool. The window is built on the first getOwnerComponent call and reused after that: a
 * table of pages with navigation buttons on top, and a browser view below. getScrollPane and the
 * open path of downloadPages call getOwnerComponent first, so the window exists before its parts
 * are used. refreshStatus reads statusLabel directly, so it only works once the window has been
 * built.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import sxPk.SxUtils;

/**
 * Starts the download of result pages and shows downloaded pages in the page list:
 * a window with the table of opened pages (ResultTable) above the primary browser.
 */
public class CrawlerController extends SxUtils {

	/**
	 * Set by the first getOwnerComponent call and returned by every later call.
	 */
	private static JFrame frame = null;

	private static JScrollPane scrollPane = null;

	/**
	 * Stays null until getOwnerComponent builds the window.
	 */
	private static JLabel statusLabel = null;

	/** open: show the downloaded pages (mode -1); else download them: 3 (re)download, 4 direct download. */
	public static void downloadPages(Vector selections, String msgIfEmpty, boolean open, int mode) {
		// A null or empty selection only shows msgIfEmpty, so neither later branch ever gets an
		// empty vector.
		if (selections == null || selections.size() == 0) {
			Dialogs.showInfo(msgIfEmpty);
			return;
		}
		// On the open path, mode is not used; the pages are added to the table of the window,
		// which is built first if needed.
		if (open) {
			getOwnerComponent().setVisible(true);
			ResultTable.addAll(selections, true);
			return;
		}
		// Otherwise the mode and the selections are wrapped in a ShutdownPromptTask and handed to
		// the shared pool.
		getSharedObjectPool().submit(new ShutdownPromptTask(mode, selections));
	}

	public static JFrame getOwnerComponent() {
		if (frame == null) {
			// The window has the main frame's size and is placed 30 pixels right of and below
			// windowX/windowY.
			frame = Dialogs.createFrame(getMainFrame().getWidth(), getMainFrame().getHeight(), windowX() + 30, windowY() + 30, null);
			// Only the COL_SELECTED column is typed Boolean and editable, so JTable draws it as a
			// check box; every other column is read-only.
			ResultTable.tableModel = new DefaultTableModel(new Object[] { "Page", "Last Modified", "Last Accessed", "Size", "Keep" }, 0) {
				public Class getColumnClass(int col) {
					return col == ResultTable.COL_SELECTED ? Boolean.class : Object.class;
				}

				public boolean isCellEditable(int row, int col) {
					return col == ResultTable.COL_SELECTED;
				}
			};
			ResultTable.table = new JTable(ResultTable.tableModel);
			scrollPane = new JScrollPane();
			scrollPane.getViewport().add(BrowserPool.getBrowser(frame));
			JPanel buttons = new JPanel();
			// Codes 7 and 8 go to ResultTable.navigate; every other code goes to performAction
			// (see addButton).
			addButton(buttons, "Previous", 8);
			addButton(buttons, "Next", 7);
			addButton(buttons, "Show", 0);
			addButton(buttons, "Remove", 10);
			statusLabel = new JLabel();
			buttons.add(statusLabel);
			JPanel list = new JPanel(new BorderLayout());
			list.add(new JScrollPane(ResultTable.table), BorderLayout.CENTER);
			list.add(buttons, BorderLayout.SOUTH);
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, list, scrollPane);
			// The list gets a quarter of the window height; for example, an 800-pixel window
			// leaves 200 pixels above the browser.
			split.setDividerLocation(frame.getHeight() / 4);
			frame.getContentPane().add(split);
		}
		return frame;
	}

	private static void addButton(JPanel panel, String label, final int action) {
		JButton button = new JButton(label);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (action == 7 || action == 8)
					ResultTable.navigate(action);
				else
					ResultTable.performAction(action);
			}
		});
		panel.add(button);
	}

	public static JScrollPane getScrollPane() {
		// Called only for its side effect: it makes sure scrollPane is not null before it is
		// returned.
		getOwnerComponent();
		return scrollPane;
	}

	public static void refreshStatus() {
		statusLabel.setText(ResultTable.getRows().size() + " pages");
	}

	public static void close() {
		// The browsers are reset even when the window was never built; dispose is skipped if frame
		// is still null.
		BrowserPool.resetAll(true, false);
		if (frame != null)
			frame.dispose();
	}
}
