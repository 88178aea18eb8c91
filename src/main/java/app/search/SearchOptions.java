/*
 * Builds a filter dialog that takes a search string and runs it over a set of items, either in
 * page content or in headers. A single instance is created when the class loads, so the dialog and
 * its controls exist before open is first called. open sets the starting pendingItems: the items
 * passed in, or the previous filter results when "Search within previous search" is ticked. The
 * tick box's listener switches between those two sets afterwards. Both search buttons check the
 * text, may first call appendWords, then call search, which hides the dialog and applies the
 * filter to pendingItems.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SearchOptions extends SearchFilter {

	// UI components
	private static JDialog filterDialog = null;

	private static JPanel buttonPanel = null;

	private static JButton searchPageButton = null;

	private static JButton searchHeaderButton = null;

	private static JButton clearButton = null;

	private static JButton closeButton = null;

	private static JCheckBox caseSensitiveCheck = null;

	private static JCheckBox prevResultsCheck = null;

	/**
	 * This field comes after the null-initialised fields above, so their initialisers run before
	 * the constructor and do not undo its assignments. Moving such a field below this line would
	 * reset to null what the constructor set.
	 */
	private static SearchOptions instance = new SearchOptions();

	// the items the dialog was opened on, searched when "Search within previous search" is unticked
	private static Vector openedItems = null;

	/**
	 * When there are no previous filter results, the option is disabled and unticked, so
	 * pendingItems stays as the passed items.
	 */
	public static void open(Vector items)
	{
		pendingItems = openedItems = items;
		if (SearchFilter.collectFilterResults().size() == 0)
		{
			getPrevResultsOption().setEnabled(false);
			getPrevResultsOption().setSelected(false);
		}
		else 
			getPrevResultsOption().setEnabled(true);
		if (getPrevResultsOption().isSelected())
			pendingItems = collectFilterResults();
		filterDialog.setVisible(true);
	}
	
	private SearchOptions()
	{
		filterDialog = Dialogs.createDialog(0, 0, "Filter", true);
		filterDialog.addWindowListener(new WindowAdapter()
		{
		});

		// Both panels return fixed margins from getInsets. The outer panel has 7 pixels all round,
		// and the button row has no top margin.
		final JPanel panel = new JPanel()
		{
			public Insets insets = new Insets(7, 7, 7, 7);

			public Insets getInsets()
			{
				return insets;
			}
		};
		panel.setLayout(new BorderLayout());
		filterDialog.add(panel);

		final JPanel searchStringPanel = new JPanel();
		searchStringPanel.setLayout(new BorderLayout());
		// The word and advanced fields start with their saved histories, and resetAndHide writes
		// the histories back.
		buildPanel(searchStringPanel,super.getFilterWordHistory(),super.getFilterStringHistory());
		panel.add(searchStringPanel, BorderLayout.NORTH);
		
		final JPanel optionsPanel = new JPanel();
		optionsPanel.add(getCaseSensitiveCheck());
		optionsPanel.add(getPrevResultsOption());
		
		panel.add(optionsPanel, BorderLayout.CENTER);
		
		buttonPanel = new JPanel()
		{
			public Insets insets = new Insets(0, 7, 7, 7);

			public Insets getInsets()
			{
				return insets;
			}
		};
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(this.getSearchHeaderButton(), getSearchHeaderButton().getName());
		buttonPanel.add(Dialogs.createHorizontalSpacer());
		buttonPanel.add(this.getSearchPageButton(), getSearchPageButton().getName());
		buttonPanel.add(Dialogs.createHorizontalSpacer());
		buttonPanel.add(this.getClearButton(), getClearButton().getName());
		buttonPanel.add(Dialogs.createHorizontalSpacer());
		buttonPanel.add(this.getCloseButton(), getCloseButton().getName());
		panel.add(buttonPanel, BorderLayout.SOUTH);
		filterDialog.pack();
	}

	/**
	 * Saves the current history of both combo boxes, empties the advanced field and hides the
	 * dialog. It does nothing when the dialog was never built.
	 */
	private void resetAndHide()
	{
		if (filterDialog == null)
			return;
		setFilterWordHistory(getWordComboBox().getHistory());
		setFilterStringHistory(getAdvComboBox().getHistory());

		getAdvField().setText("");
		filterDialog.setVisible(false);
	}

	/**
	 * Created on first use. If creation throws, the exception is printed and null is returned.
	 * Ticking the box points pendingItems at the previous filter results, and unticking points it
	 * back at the items passed to open.
	 */
	public static JCheckBox getPrevResultsOption()
	{
		if (prevResultsCheck == null)
		{
			try
			{
				prevResultsCheck = Dialogs.createCheckBox("Search within previous search", false, "sxJCheckBoxPrevResults");

				prevResultsCheck.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						if(getPrevResultsOption().isSelected() == true)
						{
							pendingItems = collectFilterResults();
						}
						else
						{
							pendingItems = openedItems;
						}

					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}
		}

		return prevResultsCheck;
	}

	public static JCheckBox getCaseSensitiveCheck()
	{
		if (caseSensitiveCheck == null)
		{
			try
			{
				caseSensitiveCheck = Dialogs.createCheckBox("Case sensitive search", false, "getJCheckBoxCaseSensitive");
				// The box starts from the stored case setting and writes every change back to
				// Settings.
				caseSensitiveCheck.setSelected(Settings.isCaseSensitive());
				caseSensitiveCheck.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						Settings.setCaseSensitive(getCaseSensitiveCheck().isSelected());
					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}
		}
		return caseSensitiveCheck;
	}

	private JButton getSearchPageButton()
	{
		if (searchPageButton == null)
		{
			try
			{
				searchPageButton = new JButton();
				searchPageButton.setName("JButtonSearchPage");
				searchPageButton.setText("Search in pages");
				searchPageButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						// When the advanced string fails the check called with false but the words
						// pass, appendWords(1) runs first. The search starts only if the advanced
						// string then passes the check called with true. Page search uses scope 1.
						if (validateAdvString(false) == false
								&& validateWords(false) == true)
							appendWords(1);

						if (validateAdvString(true) != false)
							search(1);
					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}
		}
		return searchPageButton;
	}

	private JButton getSearchHeaderButton()
	{
		if (searchHeaderButton == null)
		{
			try
			{
				searchHeaderButton = new JButton();
				searchHeaderButton.setName("JButtonSearchHeader");
				searchHeaderButton.setText("Search in headers");
				searchHeaderButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						if (validateAdvString(false) == false
								&& validateWords(false) == true)
							appendWords(1);

						// The same checks as page search, but with scope 0 for headers.
						if (validateAdvString(true) != false)
							search(0);
					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}
		}
		return searchHeaderButton;
	}

	private JButton getClearButton()
	{
		if (clearButton == null)
		{
			try
			{
				clearButton = new JButton();
				clearButton.setName("JButtonSearchClear");
				clearButton.setText("Clear");
				clearButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						getWordField().setText("");
						getAdvField().setText("");
					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}
		}
		return clearButton;
	}

	private JButton getCloseButton()
	{
		if (closeButton == null)
		{
			try
			{
				closeButton = new JButton();
				closeButton.setName("JButtonSearchClose");
				closeButton.setText("Close");
				closeButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
							// Closing checks both fields, then saves their histories and hides the
							// dialog without searching.
							validateWords(false);
							validateAdvString(false);
							closeFilter(SearchOptions.this);
					}
				});
			} catch (Exception ex)
			{
				printException(ex);
			}

		}
		return closeButton;
	}

	/**
	 * An empty advanced field does nothing. The text is read before resetAndHide empties the
	 * field, so the order matters. For scope 1, pendingItems is first narrowed by
	 * TreeActions.filterForMode with mode 12, while scope 0 keeps it as is. applyFilterAction(2,
	 * null) runs before the dialog is hidden, and applyFilterAction(scope, pendingItems) runs
	 * after filterEntries.
	 */
	public void search(int scope)
	{
		searchText = getAdvField().getText();
		if (searchText.length() != 0)
		{
			applyFilterAction(2, null);
			resetAndHide();

			switch (scope)
			{
			case 1:
				pendingItems = TreeActions.filterForMode(pendingItems, 12);
			 break;
			}

			filterEntries(scope);
			
			applyFilterAction(scope, pendingItems);
		}
	}

	public static void closeFilter(SearchOptions ui)
	{
		ui.resetAndHide();
	}
}
