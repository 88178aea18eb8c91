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

	private static JPanel buttonPanel2 = null;

	private static JButton searchPageButton = null;

	private static JButton searchHeaderButton = null;

	private static JButton clearButton = null;

	private static JButton closeButton = null;

	private static JCheckBox caseSensitiveCheck = null;

	private static JCheckBox prevResultsCheck = null;

	private static SearchOptions instance4 = new SearchOptions();

	// the items the dialog was opened on, searched when "Search within previous search" is unticked
	private static Vector openedItems = null;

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

		final JPanel panel2 = new JPanel();
		panel2.setLayout(new BorderLayout());
		buildPanel(panel2,super.getPrefix(),super.getSuffix());
		panel.add(panel2, BorderLayout.NORTH);
		
		final JPanel panel3 = new JPanel();
		panel3.add(createSearchLabel());
		panel3.add(getPrevResultsOption());
		
		panel.add(panel3, BorderLayout.CENTER);
		
		buttonPanel2 = new JPanel()
		{
			public Insets insets = new Insets(0, 7, 7, 7);

			public Insets getInsets()
			{
				return insets;
			}
		};
		buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.LINE_AXIS));
		buttonPanel2.add(this.createAnyButton(), createAnyButton().getName());
		buttonPanel2.add(Dialogs.createHorizontalSpacer());
		buttonPanel2.add(this.getSearchPageButton(), getSearchPageButton().getName());
		buttonPanel2.add(Dialogs.createHorizontalSpacer());
		buttonPanel2.add(this.createWithoutButton(), createWithoutButton().getName());
		buttonPanel2.add(Dialogs.createHorizontalSpacer());
		buttonPanel2.add(this.createAllButton(), createAllButton().getName());
		panel.add(buttonPanel2, BorderLayout.SOUTH);
		filterDialog.pack();
	}

	private void resetAndHide()
	{
		if (filterDialog == null)
			return;
		setWordHistory(getWordComboBox().getText());
		setHighlight(getAdvComboBox().getText());

		getAdvField().setText("");
		filterDialog.setVisible(false);
	}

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

	public static JCheckBox createSearchLabel()
	{
		if (caseSensitiveCheck == null)
		{
			try
			{
				caseSensitiveCheck = Dialogs.createCheckBox("Case sensitive search", false, "getJCheckBoxCaseSensitive");
				caseSensitiveCheck.setSelected(Settings.isCompressed());
				caseSensitiveCheck.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						Settings.setCompressed(getCaseSensitiveCheck().isSelected());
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
						if (validateAdvString(false) == false
								&& validateWords(false) == true)
							runSearch(1);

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

	private JButton createAnyButton()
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
							runSearch(1);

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

	private JButton createWithoutButton()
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

	private JButton createAllButton()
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

	public void search(int showNonMatches)
	{
		searchText = getAdvField().getText();
		if (searchText.length() != 0)
		{
			applyFilterAction(2, null);
			resetAndHide();

			switch (showNonMatches)
			{
			case 1:
				pendingItems = TreeActions.filterForMode(pendingItems, 12);
			 break;
			}

			filterEntries(showNonMatches);
			
			applyFilterAction(showNonMatches, pendingItems);
		}
	}

	public static void closeFilter(SearchOptions ui)
	{
		ui.resetAndHide();
	}

	public static JCheckBox getCaseSensitiveCheck()
	{
		return caseSensitiveCheck;
	}
}
