/*
 * Builds and drives one shared Swing dialog where the user names a search group and types a URL to
 * fetch directly. showDialog creates the single instance on first use. Its constructor lays out
 * two editable history combo boxes and Download, Clear and Close buttons; showDialog then prefills
 * the group and shows the dialog. Download, or Enter in the URL box, runs downloadUrl: it
 * validates and normalizes the URL, looks up its entry in the named result group, hands it on as
 * the only pending node, records the URL in the history and starts a tree action. The dialog,
 * combos and editor fields are static, so every caller shares them.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * The dialog and combos sit in static fields and the buttons in instance fields; the constructor
 * is private and showDialog creates it only once, so there is one set of each.
 */
public class BufferHandler extends TreeActions {
    private static JDialog dialog = null;
    private static JLabel urlLabel = null;
    private static HistoryComboBox urlCombo = null;
    private static JTextField urlField = null;
    private static JLabel groupLabel = null;
    private static HistoryComboBox groupCombo = null;
    private static JTextField groupField = null;
    private static BufferHandler instance = null;
    private JButton downloadButton = null;
    private JButton clearButton = null;
    private JButton closeButton = null;
    private JCheckBox checkBox = null;
    /**
     * Reused by every download: cleared, then refilled with the single node being fetched before
     * it goes to setFilterResults.
     */
    private static Vector pendingDownloads = new Vector(1, 1);

    public static BufferHandler showDialog(ResultExtractor node) {
        // Building the instance also builds the group combo, and that is what assigns groupField,
        // so getGroupField below is non-null only after this has run.
        if (instance == null) {
            instance = new BufferHandler();
        }
        // With a null node the group field keeps whatever text it last held.
        if (node != null) {
            StringBuilder groupPath = node.getName();
            getGroupField().setText(groupPath.toString());
        }
        // Placed 30 pixels right of and below the main window's reported position each time it is
        // shown.
        dialog.setLocation(TreeActions.windowX() + 30, TreeActions.windowY() + 30);
        dialog.setVisible(true);
        return instance;
    }

    private BufferHandler() {
        // Assigns the static dialog before any component getter runs; pack at the end sizes the
        // dialog from the content pane's preferred size.
        dialog = Dialogs.createDialog(0, 0, "Direct Download URL", false);
        dialog.addWindowListener(new WindowAdapter() {
        });
        JPanel jContentPane = new JPanel() {
            // Seven pixels of padding on every side of the content pane.
            public Insets insets = new Insets(7, 7, 7, 7);

            @Override
            public Insets getInsets() {
                return this.insets;
            }
        };
        jContentPane.setLayout(new BorderLayout());
        dialog.getContentPane().add(jContentPane);
        // Width follows the main window; height is three panel offsets.
        jContentPane.setPreferredSize(new Dimension(TreeActions.windowWidth(), MainWindow.getPanelOffset() * 3));
        SpringLayout headerLayout = new SpringLayout();
        JPanel headerPanel = new JPanel(headerLayout);
        headerPanel.add(getGroupLabel(), getGroupLabel().getName());
        headerPanel.add(getGroupCombo(), getGroupCombo().getName());
        headerPanel.add(getUrlLabel(), getUrlLabel().getName());
        headerPanel.add(getUrlCombo(), getUrlCombo().getName());
        // Lays the four header components out as 2 rows by 2 columns, so the add order above pairs
        // each label with its combo: group on the first row, URL on the second.
        LayoutUtils.makeCompactGridDefault(headerPanel, 2, 2);
        jContentPane.add(headerPanel, BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel() {
            // Only a 7-pixel gap above the button row, none at the sides or bottom.
            public Insets insets = new Insets(7, 0, 0, 0);

            @Override
            public Insets getInsets() {
                return this.insets;
            }
        };
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(getDownloadButton(), getDownloadButton().getName());
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        buttonPanel.add(getClearButton(), getClearButton().getName());
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        buttonPanel.add(getCloseButton(), getCloseButton().getName());
        jContentPane.add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
        registerWindow(this);
    }

    private void hideDialog() {
        if (dialog == null) {
            return;
        }
        // On close, the URL history items are passed to setFilterResults, not a downloaded node,
        // and then the dialog is hidden.
        Vector filterNodes = getUrlCombo().getItems();
        setFilterResults(filterNodes);
        dialog.setVisible(false);
    }

    private JLabel getGroupLabel() {
        // Created once and cached; an error while building is printed, and the getter then returns
        // null. The other getters below follow the same pattern.
        if (groupLabel == null) {
            try {
                groupLabel = new JLabel();
                groupLabel.setName("sxJLabelEnterSerString");
                groupLabel.setText("Enter Search Group ");
            } catch (Throwable e) {
                printException(e);
            }
        }
        return groupLabel;
    }

    public static HistoryComboBox getGroupCombo() {
        if (groupCombo == null) {
            try {
                // Seeds the history with the name of each result held in each group, in group
                // order and then item order.
                Vector items = new Vector(0, 0);
                Vector groups = ResultManager.getGroups();
                int groupCount = groups.size();
                for (int j = 0; j < groupCount; j++) {
                    IncrementTable group = (IncrementTable) groups.get(j);
                    Vector groupItems = group.getItems();
                    KeyedNode item = null;
                    int itemCount = groupItems.size();
                    for (int i = 0; i < itemCount; i++) {
                        item = (KeyedNode) groupItems.get(i);
                        ResultExtractor result = item.getContent();
                        items.add(result.getName());
                    }
                }
                groupCombo = new HistoryComboBox(items) {
                    @Override
                    public void onEnterPressed() {
                    }
                };
                groupCombo.setName("ComboBox");
                // The combo's editor text field is cached here, the only place groupField is
                // assigned.
                groupField = (JTextField) groupCombo.getEditor().getEditorComponent();
            } catch (Throwable e) {
                printException(e);
            }
        }
        return groupCombo;
    }

    public static JTextField getGroupField() {
        return groupField;
    }

    private JLabel getUrlLabel() {
        if (urlLabel == null) {
            try {
                urlLabel = new JLabel();
                urlLabel.setName("sxJLabelEnterDownloadURL");
                urlLabel.setText("Enter URL ");
            } catch (Throwable e) {
                printException(e);
            }
        }
        return urlLabel;
    }

    public static HistoryComboBox getUrlCombo() {
        if (urlCombo == null) {
            try {
                Vector items = new Vector(0, 0);
                // The saved URL history is one string with entries separated by ';'; for example
                // "a;b" gives two items.
                StringBuilder strText = getUrlHistory();
                StringUtils.splitIntoStrings(strText, ";", items);
                urlCombo = new HistoryComboBox(items) {
                    @Override
                    public void onEnterPressed() {
                        // Enter in the URL box behaves exactly like the Download button.
                        BufferHandler.download();
                    }
                };
                urlCombo.setName("ComboBox");
                // Cached editor field that downloadUrl reads and then clears after a successful
                // download.
                urlField = (JTextField) urlCombo.getEditor().getEditorComponent();
            } catch (Throwable e) {
                printException(e);
            }
        }
        return urlCombo;
    }

    private JButton getDownloadButton() {
        if (this.downloadButton == null) {
            try {
                this.downloadButton = new JButton();
                this.downloadButton.setName("JButtonSearchClear");
                this.downloadButton.setText("Download");
                this.downloadButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        BufferHandler.download();
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        }
        return this.downloadButton;
    }

    private JButton getClearButton() {
        if (this.clearButton == null) {
            try {
                this.clearButton = new JButton();
                this.clearButton.setName("sxJButtonDownloadURLClear");
                this.clearButton.setText("Clear");
                this.clearButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Clears only the typed text in both editors; the history lists keep their
                        // entries.
                        BufferHandler.getGroupField().setText("");
                        BufferHandler.getUrlField().setText("");
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        }
        return this.clearButton;
    }

    private JButton getCloseButton() {
        if (this.closeButton == null) {
            try {
                this.closeButton = new JButton();
                this.closeButton.setName("sxJButtonSearchClose");
                this.closeButton.setText("Close");
                this.closeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Close goes through hideDialog, which hands the URL history to
                        // setFilterResults before hiding.
                        BufferHandler.closeDialog(BufferHandler.this);
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        }
        return this.closeButton;
    }

    private static boolean downloadUrl() {
        // Reads the group editor through getGroupField, so the dialog must already have been
        // built.
        StringBuilder groupName = new StringBuilder(getGroupField().getText());
        StringBuilder url = new StringBuilder(urlField.getText());
        // Emptied first so that the list carries only the node created below.
        pendingDownloads.clear();
        if (groupName == null || groupName.length() == 0) {
            // A blank group falls back to the fixed group name "Direct Download~0".
            groupName = new StringBuilder("Direct Download~0");
        }
        if (url == null || url.length() == 0) {
            Dialogs.showInfo("No URL entered !!!");
            return false;
        }
        // Trims and tests again, so input of only spaces, such as "   ", gets the same message as
        // an empty field instead of reaching normalizeUrl.
        StringUtils.trimInPlace(url);
        if (url.length() == 0) {
            Dialogs.showInfo("No URL entered !!!");
            return false;
        }
        // normalizeUrl returns null for a URL it rejects, which stops here with the dialog,
        // history and field unchanged.
        StringBuilder urlText = normalizeUrl(url);
        if (urlText == null) {
            Dialogs.showInfo("Invalid URL entered !!!");
            return false;
        }
        // Loads the named group with these fixed arguments and takes its entry for the normalized
        // URL; that entry becomes the document of a new tree node.
        DocumentSettings document = ResultManager.loadResult(groupName, false, -1, true).getEntry(urlText);
        TreeNodeInfo node = new TreeNodeInfo(null, document, null);
        pendingDownloads.add(node);
        // The one-node list goes to setFilterResults, and the dialog hides before the URL enters
        // the history.
        setFilterResults(pendingDownloads);
        dialog.setVisible(false);
        // Stores the normalized form, not the raw text, then clears the field for the next URL.
        getUrlCombo().insertItem(urlText.toString());
        urlField.setText("");
        // The tree action runs last, after the pending node is set and the dialog hidden; true is
        // returned only on this path.
        TreeActions.performAction(0, 15, 0);
        return true;
    }

    public static void closeDialog(BufferHandler handler) {
        handler.hideDialog();
    }

    public static boolean download() {
        // Shared entry point for the Download button and for Enter in the URL box.
        return downloadUrl();
    }

    public static JTextField getUrlField() {
        return urlField;
    }
}
