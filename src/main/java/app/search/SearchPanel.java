/*
 * Builds the Basic Search page once and holds it in static fields, with one shared instance
 * supplying the inherited search controls. The Search button runs startSearch, which validates the
 * search string, stores both combo-box histories in Settings and submits a ShutdownPromptTask to
 * the shared pool. The Advanced Search button clears the basic-search flag in Settings and asks
 * MainWindow to refresh the search tab.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The Basic Search tab: the "Define Search String" controls of SearchPanelBase,
 * the Search button, which runs the search string on the selected engines, and
 * the Advanced Search button, which puts the Advanced Search page in tab 0.
 */
public class SearchPanel extends SearchPanelBase {
    private static JButton searchButton = null;
    private static JButton advancedButton = null;
    private static JPanel searchPage = null;
    /**
     * Created when the class is initialized; getPanel, startSearch and getSearchCombo all work
     * through this one object.
     */
    private static final SearchPanel instance = new SearchPanel();

    private SearchPanel() {
    }

    public static SearchPanel getInstance() {
        return instance;
    }

    @Override
    public DocumentSettings getSettings() {
        return null;
    }

    private static JButton getSearchButton() {
        // Built on the first call and reused afterwards. If construction throws, the error is
        // printed and whatever was assigned so far is returned.
        if (searchButton == null)
            try {
                searchButton = new JButton();
                searchButton.setName("sxJButtonSearch");
                searchButton.setText("Search");
                searchButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        startSearch();
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        return searchButton;
    }

    private static JButton getAdvancedButton() {
        if (advancedButton == null)
            try {
                advancedButton = new JButton();
                advancedButton.setName("sxJButtonAdv");
                advancedButton.setText("Advanced Search");
                advancedButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // basicSearch is a Settings field that Preferences saves, so this choice
                        // is also written out by Preferences.save. It is set before the refresh is
                        // requested.
                        Settings.setBasicSearch(false);
                        MainWindow.refreshSearchTab();
                    }
                });
            } catch (Throwable e) {
                printException(e);
            }
        return advancedButton;
    }

    // Runs the search string on the selected engines (ResultDownloader phase 0); the histories are kept.
    public static void startSearch() {
        // When validateAdvString rejects the text, nothing is stored and no task is submitted.
        if (!instance.validateAdvString(true))
            return;
        // Each run replaces the history builders held in Settings with the combo boxes' current
        // histories.
        Settings.setSearchWordHistory(instance.getWordComboBox().getHistory());
        Settings.setSearchStringHistory(instance.getAdvComboBox().getHistory());
        // The task gets code 0 and the field's text with surrounding blanks removed.
        getSharedObjectPool().submit(new ShutdownPromptTask(0, new StringBuilder(instance.getAdvField().getText().trim())));
    }

    public static JPanel getPanel() {
        if (searchPage == null)
            try {
                // searchPage is assigned first, so if a later step throws, the partly built page
                // is kept and returned from then on without another attempt.
                searchPage = Dialogs.createPaddedPanel();
                searchPage.setName("Page1");
                searchPage.setLayout(new BorderLayout());
                JPanel main = new JPanel(new BorderLayout());
                // In NORTH, the controls keep their preferred height at the top of the page
                // instead of stretching to fill it.
                searchPage.add(main, BorderLayout.NORTH);
                JPanel filter = new JPanel(new BorderLayout());
                instance.buildPanel(filter, getSearchWordHistory(), getSearchStringHistory());
                main.add(filter, BorderLayout.CENTER);
                JPanel buttons = new JPanel() {
                    // A fixed 15-pixel left inset sets the buttons apart from the search controls,
                    // because getInsets returns this object instead of the border's insets.
                    public Insets insets = new Insets(0, 15, 0, 0);

                    @Override
                    public Insets getInsets() {
                        return insets;
                    }
                };
                // LINE_AXIS places the Search button, the spacer and the Advanced button in one
                // row.
                buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
                main.add(buttons, BorderLayout.EAST);
                buttons.add(getSearchButton());
                buttons.add(Dialogs.createSpacer());
                buttons.add(getAdvancedButton());
            } catch (Throwable e) {
                printException(e);
            }
        return searchPage;
    }

    public static Component getSearchCombo() {
        return instance.getWordComboBox();
    }

    @Override
    public int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore) {
        return 0;
    }
}
