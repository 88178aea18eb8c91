/*
 * Keeps the list of result documents shown in a Swing table and chooses which of them the browser
 * windows display. rows holds the TreeNodeInfo entries at the same indices as the rows of
 * tableModel, so a model row number also indexes rows; removeRow deletes from both at the same
 * index to keep that true. addAll, navigate, displayRow and performAction pick currentRow, hand
 * the row's page to BrowserPool and scroll the table to it. The last column stores a Boolean per
 * row, which setChecks, saveKept and hasUnchecked read for nodes whose selected flag is set.
 */
package app.search;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ResultTable extends PageRecord
{

	/**
	 * Shared model and view. Both must be set before any method here that uses them without a null
	 * check is called.
	 */
	public static DefaultTableModel tableModel = null;

	public static JTable table = null;

	public static int COL_ITEM = 0;

	public static int COL_MODIFIED = 1;

	public static int COL_ACCESSED = 2;

	public static int COL_SIZE = 3;

	/**
	 * Index of the Boolean column. COLUMN_COUNT is 4, so sizeColumns covers indices 0 to 3 and
	 * never sizes this column.
	 */
	public static int COL_SELECTED = 4;

	public static int COLUMN_COUNT = 4;

	/**
	 * Row shown last, or -1 for none. navigate treats a negative value as "start from the last
	 * row".
	 */
	public static int currentRow = -1;

	/**
	 * Entries in table order. The vector starts with room for 50 and grows by 5.
	 */
	public static Vector rows = new Vector(50, 5);

	/**
	 * Adds each node whose page is not yet listed (compared with equals) to rows and to the table.
	 * For a node already listed, its existing row becomes current and no duplicate is added. Only
	 * the first getMaxBrowserWindows() nodes are displayed, and only the first is scrolled to.
	 * With a maximum of 2 and three new nodes, nodes one and two go to BrowserPool and the third
	 * is only listed.
	 */
	public static synchronized void addAll(Vector newItems, boolean updateOnly)
	{

		TreeNodeInfo node = null;
		DocumentSettings page;
		int idx = 0;
		int offset = 0;
		boolean exists = false;
		Enumeration e = newItems.elements();
		while (e.hasMoreElements())
		{
			node = (TreeNodeInfo) e.nextElement();
			page = node.getPage();
			Enumeration existingRows = rows.elements();
			exists = false;
			idx = 0;
			while (existingRows.hasMoreElements())
			{
				if (page.equals(((TreeNodeInfo) existingRows.nextElement()).getPage()) == true)
				{
					exists = true;
					ResultTable.currentRow = idx;
					break;
				}
				idx++;
			}
			if (!exists)
			{
				rows.add(node);
				addOrUpdateRow(node, false);
				if (offset < getMaxBrowserWindows())
				{
					ResultTable.currentRow = rows.size() - 1;
				}
			}
			// offset counts every node, listed or new, so the limit applies to positions in
			// newItems.
			if (offset < getMaxBrowserWindows())
			{
				BrowserPool.acquireWithSource(ResultTable.currentRow, page, updateOnly);
				if (isDebugEnabled())
					logMessage(0, " Curr display window   " + ResultTable.currentRow + "  ");
				if (offset == 0)
					scrollToRow(currentRow);
			}
			offset++;
		}
	}

	/**
	 * Finds the first row whose page equals page, displays it and scrolls to it. It then sets the
	 * node's selected flag and writes !checked into the Boolean column. All rows are refreshed
	 * afterwards, even when no row matched.
	 */
	public static void updateChecked(DocumentSettings page, boolean checked)
	{

		Vector items = getRows();
		TreeNodeInfo node = null;
		int i = 0;

		while (i < items.size())
		{
			node = (TreeNodeInfo) items.get(i);
			DocumentSettings rowPage = node.getPage();
			if (!rowPage.equals(page))
			{i++;continue;}

			BrowserPool.acquireWithSource(i, rowPage, true);
			scrollToRow(i);
			node.setSelected(checked);
			tableModel.setValueAt(Boolean.valueOf(!checked), i, COL_SELECTED);
			break;
		}
		refreshRows(false);
	}

	public static synchronized void removeItem(DocumentSettings page)
	{
		int idx = 0;
		// The content is cleared before the search, so this happens even when no row holds the
		// page.
		page.clearContent();
		Enumeration e = rows.elements();
		TreeNodeInfo node = null;
		while (e.hasMoreElements())
		{
			node = (TreeNodeInfo) e.nextElement();
			if (node.getPage().equals(page))
			{
				removeRow(idx);
				break;
			}
			idx++;
		}
	}

	/**
	 * In browser mode 0 the view first steps back one row with navigate(8), while the row still
	 * exists. Other modes hand the row to BrowserPool.swapIdle. The entry is then removed from
	 * rows and from the model at the same index, which keeps the two aligned.
	 */
	public static synchronized void removeRow(int row)
	{
		switch (getBrowserMode())
		{
		case 0:
			navigate(8);
			break;
		default:
			BrowserPool.swapIdle(row);
		}
		rows.remove(row);
		tableModel.removeRow(row);
		CrawlerController.refreshStatus();
	}

	/**
	 * Type 8 steps back and type 7 steps forward, wrapping at both ends. With 3 rows, row 0 and
	 * type 8 give row 2, and row 2 and type 7 give row 0; other types keep the row. With one row
	 * the result is always 0. With no rows, currentRow becomes -1 and nothing is displayed. With
	 * rows but no current row, the last row is chosen.
	 */
	public static void navigate(int type)
	{
		int last = rows.size();
		if (last == 0)
		{
			ResultTable.currentRow = -1;
			return;
		}
		else if (last == 1)
		{
			ResultTable.currentRow = 0;
		}
		else if (ResultTable.currentRow >= 0)
		{
			if (type == 8)
			{
				ResultTable.currentRow--;
			}
			else if (type == 7)
				ResultTable.currentRow++;

			if (ResultTable.currentRow >= last)
			{
				ResultTable.currentRow = 0;
			}
			else if (ResultTable.currentRow < 0)
			{
				ResultTable.currentRow = last - 1;
			}
		}
		else
		{
			ResultTable.currentRow = last - 1;
		}
		displayRow(ResultTable.currentRow);
	}

	public static void displayRow(int row)
	{
		ResultTable.currentRow = row;
		if (isDebugEnabled())
			logMessage(0, "curDisplayedRow  " + ResultTable.currentRow);
		scrollToRow(ResultTable.currentRow);
		{
			// The path comes from the node in the table's first column. A null path is logged
			// together with the page content, and nothing is displayed.
			StringBuilder sb = getRowPath(ResultTable.currentRow, 0);
			if (sb == null)
			{
				StringBuilder msg = new StringBuilder("File ");
				msg.append(((TreeNodeInfo) rows.get(currentRow)).getPage().getContent());
				msg.append(" not available to display");
				logError(msg);
			}
			else
			{
				TreeNodeInfo node = (TreeNodeInfo) rows.get(currentRow);
				BrowserPool.acquireWithPage(currentRow, node, true);
			}
		}
	}

	private static StringBuilder getRowPath(int row, int col)
	{
		return getPathOf(((TreeNodeInfo) table.getValueAt(row, col)).getPage());
	}

	/**
	 * Returns null for a null page or a page without a file path. Otherwise a non-empty temporary
	 * file wins over the file path.
	 */
	public static StringBuilder getPathOf(DocumentSettings page)
	{
		StringBuilder docPath = null;
		if (page != null)
		{
			if (page.getFilePath() != null)
			{
				if (page.getTempFile(false) != null
						&& page.getTempFile(false).length() > 0)
					docPath = page.getTempFile(false);
				else
					docPath = page.getFilePath();
			}
		}
		return docPath;
	}

	/**
	 * For each selected node whose Boolean column is true, the parent of its page is collected
	 * once and the node is deselected. Selected nodes whose column is false have their content
	 * cleared, but only when clearUnkept is set. A ResultViewer is opened on the collected parents
	 * when there are any.
	 */
	public static void saveKept(boolean clearUnkept)
	{
		Vector opened = new Vector(1,1);
		Enumeration e = rows.elements();
		TreeNodeInfo node = null;
		int idx = 0;
		while (e.hasMoreElements())
		{
			node = (TreeNodeInfo) e.nextElement();
			DocumentSettings page = node.getPage();
			if (node.isSelected())
			{
				if (((Boolean)tableModel.getValueAt(idx, COL_SELECTED)).booleanValue())
				{
					if(opened.contains(page.getParent()) == false)
						opened.add(page.getParent());
					node.setSelected(false);
				}
				else if(clearUnkept)
				{
					page.clearContent();
				}
			}
			idx++;
		}
		
		if(opened.size() > 0)
			new ResultViewer(opened);
		
	}

	
	/**
	 * Returns false when there are no rows. Otherwise it returns true only if some selected node
	 * has its Boolean column false.
	 */
	public static boolean hasItems()
	{
		if(rows == null || rows.size() == 0)
			return false;
		else 
			return hasUnchecked();
	}
	
	public static boolean hasUnchecked()
	{
		if (tableModel == null)
			return false;
		TreeNodeInfo node;
		// Loops over the model's row count and reads rows at the same index, which relies on the
		// two staying aligned.
		int max = tableModel.getRowCount();
		for (int i = 0; i < max; i++)
		{
			node = (TreeNodeInfo) rows.get(i);
			if (node.isSelected() && !((Boolean) tableModel.getValueAt(i, COL_SELECTED)).booleanValue())
				return true;
		}
		return false;
	}

	public static void refreshRows(boolean force)
	{
		TreeNodeInfo node = null;
		Enumeration e = rows.elements();
		while (e.hasMoreElements())
		{
			node = (TreeNodeInfo) e.nextElement();
			addOrUpdateRow(node, force);
		}
		sizeColumns();

	}

	/**
	 * Missing values (a null date, or a size of 0 or less) show as "NA". With force, the row is
	 * appended without looking for an existing one. Otherwise the model row is found by identity
	 * of the page, not by equals. A new row is appended, while an existing row has only its known
	 * values overwritten, so "NA" never replaces an earlier value.
	 */
	private static void addOrUpdateRow(TreeNodeInfo node, boolean force)
	{
		DocumentSettings page;
		String modified = null;
		String accessed = null;
		String size = null;
		TreeNodeInfo existing = null;
		modified = "NA";
		accessed = "NA";
		size = "NA";
		page = node.getPage();
		if (page.getLastModified() != null)
			modified = formatDate(page.getLastModified());
		if (page.getLastChecked() != null)
			accessed = formatDate(page.getLastChecked());
		if (page.getSize() > 0)
			size = String.valueOf(page.getSize());

		if (force)
		{
			tableModel.addRow(new Object[] { node, modified, accessed, size, Boolean.valueOf(!node.isSelected()) });
		}
		else
		{
			int idx = 0;
			for (idx = 0; idx < tableModel.getRowCount(); idx++)
			{
				existing = (TreeNodeInfo) ((Vector) tableModel.getDataVector().get(idx)).get(COL_ITEM);
				if (page == existing.getPage())
					break;
				existing = null;
			}

			if (existing == null)
			{
				tableModel.addRow(new Object[] { node, modified, accessed, size, Boolean.valueOf(!node.isSelected()) });
				CrawlerController.refreshStatus();
			}
			else
			{
				if (!modified.equals("NA"))
					tableModel.setValueAt(modified, idx, COL_MODIFIED);
				if (!accessed.equals("NA"))
					tableModel.setValueAt(accessed, idx, COL_ACCESSED);
				if (!size.equals("NA"))
					tableModel.setValueAt(size, idx, COL_SIZE);
			}
		}

	}

	public static void sizeColumns()
	{
		for (int i = 0; i < COLUMN_COUNT; i++)
		{
			sizeColumn(i);
		}
	}

	/**
	 * The width is the larger of the header's and the widest cell's preferred width, plus 7
	 * pixels. For example, a header of 40 with cells of 55 and 62 gives 69.
	 */
	private static void sizeColumn(int col)
	{
		TableColumn column = null;
		Component comp = null;
		int headerWidth = 0;
		int cellWidth = 0;
		TableCellRenderer headerRenderer = null;
		int maxWidth = 0;
		column = table.getColumnModel().getColumn(col);

		headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null)
			headerRenderer = table.getTableHeader().getDefaultRenderer();

		comp = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
		headerWidth = comp.getPreferredSize().width;

		int max = table.getRowCount();
		for (int i = 0; i < max; i++)
		{
			comp = table.getCellRenderer(i, col).getTableCellRendererComponent(table, table.getValueAt(i, col), false, false, i, col);
			cellWidth = comp.getPreferredSize().width;
			maxWidth = Math.max(cellWidth, maxWidth);
		}
		cellWidth = Math.max(headerWidth, maxWidth);
		cellWidth += 7;

		column.setPreferredWidth(cellWidth);
	}

	/**
	 * Touches only rows whose node is selected. Action 0 sets the column false, action 13 flips
	 * it, and any other value sets it true.
	 */
	public static void setChecks(int action)
	{
		int max = tableModel == null ? 0 : tableModel.getRowCount();
		for (int i = 0; i < max; i++)
		{
			if (((TreeNodeInfo) rows.get(i)).isSelected())
			{
				switch (action)
				{
				case 0:
					tableModel.setValueAt(Boolean.valueOf(false), i, COL_SELECTED);
					break;
				case 13:
					if (((Boolean) tableModel.getValueAt(i, COL_SELECTED)).booleanValue())
					{
						tableModel.setValueAt(Boolean.valueOf(false), i, COL_SELECTED);
					}
					else
						tableModel.setValueAt(Boolean.valueOf(true), i, COL_SELECTED);
					break;
				default:
					tableModel.setValueAt(Boolean.valueOf(true), i, COL_SELECTED);
					break;
				}
			}
		}
	}

	public static Vector getRows()
	{
		return rows;
	}

	/**
	 * Acts on the table's selected rows and shows a notice when there are none. Type 6 removes the
	 * entries from the tree and then falls through to type 10, which removes the rows. Any other
	 * type displays the last selected row.
	 */
	public static void performAction(int type)
	{
		TreeNodeInfo node;
		int[] selectedRows = table.getSelectedRows();
		int size = selectedRows.length;
		if (size <= 0)
		{
			Dialogs.showInfo("No Selection !!!");
			return;
		}
		switch (type)
		{
		case 6:
			for (int i = 0; i < size; i++)
				TreeActions.removeEntry((TreeNodeInfo) rows.get(selectedRows[i]), 0);
			// fall through: viewed rows are removed as well
		case 10:
			for (int i = 0; i < size; i++)
			{
				removeRow(selectedRows[i]);
				// Each removal shifts the later rows up by one, so the remaining indices are
				// reduced. Selected rows 2 and 5 become removals of row 2, then row 4. This relies
				// on getSelectedRows returning indices in ascending order.
				for (int j = i + 1; j < size; j++)
				{
					selectedRows[j]--;
				}
			}
			break;
		default:
			node = (TreeNodeInfo) rows.get(selectedRows[size - 1]);
			currentRow = selectedRows[size - 1];
			BrowserPool.acquireWithPage(currentRow, node, true);
			scrollToRow(currentRow);
			break;
		}
	}

	private static void scrollToRow(int row)
	{
		// Selects only this row and scrolls its second column into view.
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 1, true));
	}

	/**
	 * Sets the Boolean column true for every selected node. saveKept then collects the parents of
	 * all of them, and nothing is cleared.
	 */
	public static void saveAll()
	{
		setChecks(1);
		saveKept(false);
	}

}
