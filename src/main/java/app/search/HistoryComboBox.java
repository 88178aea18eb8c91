package app.search;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Combo box keeping a history of the entered texts (newest first): editable
 * unless told otherwise; Enter in its text field calls onEnterPressed().
 */
public class HistoryComboBox extends JComboBox {

	public HistoryComboBox(Vector items) {
		this(items, true);
	}

	public HistoryComboBox(Vector items, boolean editable) {
		super(items);
		setEditable(editable);
		// An editable box starts with an empty text rather than the newest history item.
		if (editable)
			setSelectedIndex(-1);
		getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					onEnterPressed();
			}
		});
	}

	/**
	 * Hook for subclasses, called on every Enter key press; it does nothing here.
	 */
	public void onEnterPressed() {
	}

	/** Adds the text on top of the history, unless it is there already. */
	public void insertItem(String item) {
		for (int i = 0; i < getItemCount(); i++)
			if (item.equals(String.valueOf(getItemAt(i))))
				return;
		Object text = getEditor().getItem();	// the look and feel resets the editor on a model change
		insertItemAt(item, 0);
		getEditor().setItem(text);
	}

	/** The history as a ';'-separated list. */
	public StringBuilder getHistory() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < getItemCount(); i++) {
			if (i > 0)
				text.append(';');
			text.append(getItemAt(i));
		}
		return text;
	}

	/** The history items. */
	public Vector getItems() {
		// A copy: later changes to the box do not affect it.
		Vector items = new Vector(getItemCount());
		for (int i = 0; i < getItemCount(); i++)
			items.add(getItemAt(i));
		return items;
	}
}
