package app.search;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Base of the Advanced Search page: the "Define Search String" controls of
 * SearchPanelBase, fed with the word and search-string histories.
 */
public abstract class ContentProcessor extends SearchPanelBase {

	public abstract DocumentSettings getDefaultFilter();

	@Override
	public DocumentSettings getSettings() {
		return getDefaultFilter();
	}

	public void addFilterControls(JPanel base, StringBuilder words, StringBuilder advStr) {
		buildPanel(base, words, advStr);
	}

	public Component getDefaultFocusComponent() {
		return getWordComboBox();
	}
}
