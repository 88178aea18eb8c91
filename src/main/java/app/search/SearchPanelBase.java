/*
 * Builds the search input area of an abstract panel: a column with a label and four buttons beside
 * a word combo box, and below them a combo box for the whole search string, both with history
 * taken from ";"-separated text. Each button, and Enter in the word box, checks the word field;
 * appendWords then turns the words into query syntax through buildQuery, appends them to the
 * search string and clears the word field. buildPanel has to run first, because the combo boxes
 * read the stored history when lazily created, and the text fields exist only after that.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public abstract class SearchPanelBase extends BasePanel
{
	private JButton anyButton = null;
	private JPanel wordsPanel = null;
	private JPanel buttonPanel = null;
	private JButton withoutButton = null;
	private JButton allButton = null;
	private JButton exactButton = null;
	private JLabel advSearchLabel = null;
	private JLabel enterWordLabel = null;
	private HistoryComboBox wordComboBox = null;
	private HistoryComboBox advComboBox = null;
	
	private JTextField wordField = null;
	private JTextField advField = null;
	
	private StringBuilder wordHistory;
	private StringBuilder advHistory;
	

	/**
	 * Stores the history text first, because the combo box getters called below read it. base
	 * receives NORTH and SOUTH constraints, so it needs a BorderLayout.
	 */
	public void buildPanel(JPanel base, StringBuilder words, StringBuilder advStr)
	{
		wordHistory = words;
		advHistory = advStr;
		
		JPanel enclosingPanel = new JPanel() {
			// Apply insets around the panel.
			public Insets insets = new Insets(0, 7, 0, 7);
			@Override
			public Insets getInsets() { return insets; }
		};
		enclosingPanel.setLayout(new BorderLayout());
		base.add(enclosingPanel, BorderLayout.NORTH);
		
		buttonPanel= new JPanel();
		buttonPanel.setLayout(new SpringLayout());
		// Each create method builds its component once and afterwards returns the same one, so
		// calling it twice here adds and names a single instance.
		buttonPanel.add(createEnterWordLabel(), createEnterWordLabel().getName());
		buttonPanel.add(createAnyButton(), createAnyButton().getName());
		buttonPanel.add(createAllButton(), createAllButton().getName());
		buttonPanel.add(createWithoutButton(), createWithoutButton().getName());
		buttonPanel.add(createExactButton(), createExactButton().getName());
		LayoutUtils.makeCompactGridDefault(buttonPanel,  5, 1);
		enclosingPanel.add(buttonPanel, BorderLayout.WEST);
		
		wordsPanel= new JPanel() {
			// Apply insets around the panel.
			public Insets insets = new Insets(0, 7, 0, 0);
			@Override
			public Insets getInsets() { return insets; }
		};
		wordsPanel.setLayout(new BoxLayout(wordsPanel,BoxLayout.LINE_AXIS));
		wordsPanel.add(getWordComboBox(), getWordComboBox().getName());
		enclosingPanel.add(wordsPanel, BorderLayout.CENTER);
		
		JPanel advPanel = new JPanel() {
			// Apply insets around the panel.
			public Insets insets = new Insets(0, 7, 7, 7);
			@Override
			public Insets getInsets() { return insets; }
		};
		advPanel.setLayout(new SpringLayout());
		advPanel.add(createSearchLabel(), createSearchLabel().getName());
		advPanel.add(getAdvComboBox(), getAdvComboBox().getName());
		LayoutUtils.makeCompactGridDefault(advPanel,  1, 2);
		base.add(advPanel,BorderLayout.SOUTH);		
		base.setBorder(javax.swing.BorderFactory.createTitledBorder("Define Search String"));
	}

	private JLabel createEnterWordLabel()
	{
		if (enterWordLabel == null)
		{
			try
			{
				enterWordLabel = new JLabel();
				enterWordLabel.setName("sxJLabelEnterWord");
				enterWordLabel.setText("Search With ");
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return enterWordLabel;
	}

	/**
	 * Built on the first call with history split from wordHistory on ";". If construction throws,
	 * the exception is printed, null is returned, and the next call tries again.
	 */
	public HistoryComboBox getWordComboBox()
	{
		if (wordComboBox == null)
		{
			try
			{
				Vector history = new Vector(5,5);
				StringUtils.splitIntoStrings(wordHistory, ";", history);
				wordComboBox = new HistoryComboBox(history) {
					@Override
					public void onEnterPressed() {
						if (validateWords(true))
							appendWords(1);
					}
				};
				wordComboBox.setName("ComboBox");
				// wordField is set only here, so getWordField returns null until the combo box has
				// been built.
				wordField = (JTextField) wordComboBox.getEditor().getEditorComponent();
				// Keeps the maximum width but caps the height at the preferred height, so the box
				// does not grow taller inside the horizontal BoxLayout.
				wordComboBox.setMaximumSize(new Dimension((int) wordComboBox.getMaximumSize().getWidth(),  
						(int) wordComboBox.getPreferredSize().getHeight()));
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return wordComboBox;
	}

	public JTextField getWordField()
	{
		return wordField;
	}

	/**
	 * Trims the word text: empty or blank text shows a message when showMsg is set and returns
	 * false, otherwise the trimmed text goes into the history and true is returned. The word combo
	 * box must already exist.
	 */
	public boolean validateWords(boolean showMsg)
	{
		String searchStr = getWordField().getText();				
		if (searchStr == null || (searchStr.length() == 0))
		{
			if (showMsg)
				Dialogs.showInfo("No word entered !!!");
			return false;
		}
		else
		{
			searchStr = searchStr.trim();
			if (searchStr.length() != 0)
			{
				getWordComboBox().insertItem(searchStr);
				return true;
			}
			else
			{
				if (showMsg)
					Dialogs.showInfo("No word entered !!!");
				return false;
			}
		}
	}

	/**
	 * Built like getWordComboBox but from advHistory, and Enter does nothing here.
	 */
	public HistoryComboBox getAdvComboBox()
	{
		HistoryComboBox hcb = null;
		if (advComboBox == null)
		{
			try
			{
				Vector history = new Vector(5,5);
				StringUtils.splitIntoStrings(advHistory, ";", history);
				hcb = new HistoryComboBox(history) {
					@Override
					public void onEnterPressed() {
					}
				};
				hcb.setName("ComboBox");
				advComboBox = hcb;
				advField = (JTextField) advComboBox.getEditor().getEditorComponent();
				advComboBox.setMaximumSize(new Dimension(( int)advComboBox.getMaximumSize().getWidth(), 
						(int)advComboBox.getPreferredSize().getHeight()));
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return advComboBox;
	}

	public JTextField getAdvField()
	{
		return advField;
	}
	
	/**
	 * The same checks as validateWords, applied to the search string field.
	 */
	public boolean validateAdvString(boolean showMsg)
	{
		String advStr = getAdvField().getText();						
		if (advStr == null || (advStr.length() == 0))
		{
			if (showMsg)
				Dialogs.showInfo("Search string not entered !!!");
			return false;
		}
		advStr = advStr.trim();
		if (advStr.length() != 0)
			getAdvComboBox().insertItem(advStr);
		else
		{
			if (showMsg)
				Dialogs.showInfo("Search string not entered !!!");
			return false;
		}
		return true;
	}

	private JLabel createSearchLabel()
	{
		if (advSearchLabel == null)
		{
			try
			{
				advSearchLabel = new JLabel();
				advSearchLabel.setName("JLabelAdvSearchStr");
				advSearchLabel.setText("           Search string            ");
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return advSearchLabel;
	}

	/**
	 * Type codes passed to appendWords by the buttons: exact phrase 2, any 1, without 3, all 0.
	 */
	private JButton createExactButton()
	{
		if (exactButton == null)
		{
			try
			{
				exactButton = new JButton();
				exactButton.setName("JButtonExact");
				exactButton.setText("Exact phrase");
				exactButton.addActionListener(new java.awt.event.ActionListener()
				{ 
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						if (validateWords(true))
							appendWords(2);
					}
				});
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return exactButton;
	}

	private JButton createAnyButton()
	{
		if (anyButton == null)
		{
			try
			{
				anyButton = new JButton();
				anyButton.setName("JButtonAny");
				anyButton.setText("Any of the words");
				anyButton.addActionListener(new java.awt.event.ActionListener()
				{ 
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						if (validateWords(true))
							appendWords(1);
					}
				});
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return anyButton;
	}

	private JButton createWithoutButton()
	{
		if (withoutButton == null)
		{
			try
			{
				withoutButton = new JButton();
				withoutButton.setName("JButtonWithOut");
				withoutButton.setText("Without the words");
				withoutButton.addActionListener(new java.awt.event.ActionListener()
				{ 
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						if (validateWords(true))
							appendWords(3);
					}
				});
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return withoutButton;
	}

	private JButton createAllButton()
	{
		if (allButton == null)
		{
			try
			{
				allButton = new JButton();
				allButton.setName("JButtonAll");
				allButton.setText("All the words");
				allButton.addActionListener(new java.awt.event.ActionListener()
				{ 
					@Override
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						if (validateWords(true))
							appendWords(0);
					}
				});
			}
			catch (Exception ex)
			{
				printException(ex);
			}
		}
		return allButton;
	}

	/**
	 * Returns at once only on empty text, since blank text is not trimmed here. The words are
	 * added to the history, converted by buildQuery and appended to the search string, and then
	 * the word field is cleared. Both text fields must already exist.
	 */
	public void appendWords(int searchType)
	{
		String searchStr = wordField.getText();
		if (searchStr.length() == 0)
			return;
		getWordComboBox().insertItem(searchStr);
		String advStr = advField.getText();
		advStr = buildQuery(searchType, searchStr, advStr);
		advField.setText(advStr);
		wordField.setText("");
	}

	@Override
	public abstract int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore);
	
	/**
	 * Turns the words into one query term and appends it to advStr. For red car, type 0 and any
	 * unknown type add +"red+car", type 1 adds +red+car, type 2 adds +"red car", and type 3 adds
	 * -red-car. replaceAll matches each single space, and "\\+" in the replacement yields a
	 * literal plus sign.
	 */
	public static String buildQuery(int searchType, String searchStr, String advStr)
	{
		switch (searchType)
		{
			case 0:
			default:
				searchStr = searchStr.replaceAll(" ","\\+");
				searchStr = "\"" + searchStr + "\"";
				break;
			case 1:
				searchStr = searchStr.replaceAll(" ","\\+");
				break;
			case 2:
				searchStr = "\"" + searchStr + "\"";
				break;
			case 3:
				searchStr = searchStr.replaceAll(" ","-");
				break;
		}

		switch (searchType)
		{
			case 3:
				advStr += "-" + searchStr;
			break;

			default:
				advStr += "+" + searchStr;
		}
		return advStr;
	}
}
