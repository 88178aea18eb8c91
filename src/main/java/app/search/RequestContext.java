/*
 * Builds the advanced search page: lazily created, shared Swing controls placed around inherited
 * filter controls, with a Go button, a Basic Search button and an Other Filters strip for language
 * and page age. Each getter creates its component on its first call and reuses it afterwards; a
 * failure during creation is printed and the field may stay null. getSearchPage assembles the page
 * once and wires the duration combo to the stored settings, while the Basic Search button switches
 * the settings back to basic mode and refreshes the main window's search tab.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class RequestContext extends ContentProcessor {
    private static JButton basicSearchButton = null;
    private static JButton goButton = null;
    private static JPanel searchPage = null;
    private static JLabel filterLabel = null;
    private static JTextField filterField = null;
    private static JLabel sortLabel = null;
    private static JComboBox filterCombo = null;
    private static JLabel languageLabel = null;
    private static JTextField languageField = null;
    private static JLabel durationLabel = null;
    private static HistoryComboBox durationCombo = null;
    private static JLabel caseLabel = null;
    private static JLabel pageLabel = null;
    private static JLabel resultLabel = null;
    private static JLabel sizeLabel = null;
    private static JLabel dateLabel = null;
    private static JTextField sortField = null;
    private static JTextField sizeField = null;
    private static JTextField caseField = null;
    private static JTextField pageField = null;
    private static JTextField resultField = null;
    /**
     * Single shared instance; the constructor is private, so getInstance is the way in.
     */
    private static final RequestContext instance = new RequestContext();

    private RequestContext() {

    }

    @Override
    public DocumentSettings getDefaultFilter() {
        // No default filter settings are supplied; callers get null.
        return null;
    }

    private static JTextField getLanguageField() {
        if (languageField == null)
            try {
                languageField = new JTextField();
                languageField.setName("sxJTextFieldLanguage");
                // Capping the maximum at the preferred size keeps the field from stretching when
                // its row is given more room.
                languageField.setMaximumSize(languageField.getPreferredSize());
            } catch (Throwable e) {
                printException(e);
            }
        return languageField;
    }

    private static JLabel getDurationLabel() {
        if (durationLabel == null)
            try {
                durationLabel = new JLabel();
                durationLabel.setName("JLabelSearcDuration");
                durationLabel.setText("Age of Page");
            } catch (Throwable e) {
                printException(e);
            }
        return durationLabel;
    }

    private static HistoryComboBox getDurationCombo() {
        if (durationCombo == null)
            try {
                // The choice list comes from splitting the stored duration choices on ';', so a
                // string like "a;b;c" gives three items in that order.
                Vector choices = new Vector<>(0, 0);
                StringUtils.splitIntoStrings(getDurationChoices(), ";", choices);
                // Subclassed only to make Enter do nothing in this combo.
                durationCombo = new HistoryComboBox(choices, false) {
                    @Override
                    public void onEnterPressed() {
                    }
                };
                durationCombo.setName("JComboBoxSearchDuration");
                // Width may still grow, but height is capped at the preferred height, so the combo
                // stays one line tall in its row.
                durationCombo.setMaximumSize(new Dimension((int) durationCombo.getMaximumSize().getWidth(), (int) durationCombo.getPreferredSize().getHeight()));
                // A stored duration is preselected by case-insensitive match against the choices;
                // with nothing stored the combo keeps its default selection.
                if (getSelectedDuration().length() > 0)
                    durationCombo.setSelectedItem(StringUtils.findIgnoreCase(choices, getSelectedDuration()));
                durationCombo.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent itemevent) {
                        // A change of selection fires a DESELECTED event for the old item and a
                        // SELECTED event for the new one; only the latter is stored as the chosen
                        // duration.
                        StringBuilder selectedItem = new StringBuilder(String.valueOf(itemevent.getItem()));
                        if (itemevent.getStateChange() == ItemEvent.SELECTED)
                            Settings.setSelectedDuration(selectedItem);
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        return durationCombo;
    }

    private static JLabel getLanguageLabel() {
        if (languageLabel == null)
            try {
                languageLabel = new JLabel();
                languageLabel.setName("JLabelLanguage");
                languageLabel.setText("Language");
            } catch (Throwable e) {
                printException(e);
            }
        return languageLabel;
    }

    private static JButton getBasicSearchButton() {
        if (basicSearchButton == null)
            try {
                basicSearchButton = new JButton();
                basicSearchButton.setName("sxJButtonBas");
                basicSearchButton.setText("Basic Search");
                basicSearchButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // Switches the stored mode to basic search, then asks the main window to
                        // refresh its search tab.
                        Settings.setBasicSearch(true);
                        MainWindow.refreshSearchTab();
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        return basicSearchButton;
    }

    private static JButton getGoButton() {
        if (goButton == null)
            try {
                goButton = new JButton();
                goButton.setName("sxJButtonGo");
                goButton.setText("Go");
                goButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        return goButton;
    }

    public static RequestContext getInstance() {
        return instance;
    }

    public JPanel getSearchPage() {
        if (searchPage == null)
            try {
                // The page is built only on the first call; later calls return the same panel.
                searchPage = Dialogs.createPaddedPanel();
                searchPage.setName("Page2");
                searchPage.setLayout(new BorderLayout());
                JPanel main = new JPanel(new BorderLayout());
                searchPage.add(main, "Center");
                JPanel filter = new JPanel(new BorderLayout());
                // The inherited filter controls are given the search word and search string
                // histories and fill the centre of the main panel.
                addFilterControls(filter, getSearchWordHistory(), getSearchStringHistory());
                main.add(filter, "Center");
                // Anonymous panel with a fixed 15-pixel left inset, which separates the buttons
                // from the filter controls.
                JPanel buttons = new JPanel() {
                    public Insets insets;

                    {
                        this.insets = new Insets(0, 15, 0, 0);
                    }

                    @Override
                    public Insets getInsets() {
                        return insets;
                    }
                };
                buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
                main.add(buttons, "East");
                buttons.add(getGoButton());
                buttons.add(Dialogs.createSpacer());
                buttons.add(getBasicSearchButton());
                JPanel otherFilters = new JPanel();
                otherFilters.setLayout(new BoxLayout(otherFilters, BoxLayout.LINE_AXIS));
                otherFilters.setBorder(BorderFactory.createTitledBorder("Other Filters"));
                searchPage.add(otherFilters, "South");
                JPanel languageRow = new JPanel(new SpringLayout());
                otherFilters.add(languageRow);
                // Each row is a SpringLayout panel holding label then field; the name passed as
                // constraint is ignored by SpringLayout, which only takes Constraints objects.
                languageRow.add(getLanguageLabel(), getLanguageLabel().getName());
                languageRow.add(getLanguageField(), getLanguageField().getName());
                // The grid call must come after both adds, since it finds cells by child index;
                // here it sets one row of two columns with 3-pixel padding.
                LayoutUtils.makeCompactGridDefault(languageRow, 1, 2);
                otherFilters.add(Dialogs.createSpacer());
                JPanel durationRow = new JPanel(new SpringLayout());
                otherFilters.add(durationRow);
                durationRow.add(getDurationLabel(), getDurationLabel().getName());
                durationRow.add(getDurationCombo(), getDurationCombo().getName());
                LayoutUtils.makeCompactGridDefault(durationRow, 1, 2);
            } catch (Throwable e) {
                printException(e);
            }
        return searchPage;
    }

    @Override
    public int handleToken(int i, StringBuilder key, StringBuilder content, StringBuilder position) {
        // No tokens are handled here; every call returns 0.
        return 0;
    }
}
