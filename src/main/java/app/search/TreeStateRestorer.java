/*
 * Tracks a JTree's expanded paths and current selection through its listeners, then on request
 * reloads the tree model on the Swing event thread and reapplies them. scheduleRefresh queues run
 * with invokeLater. run reloads the DefaultTreeModel, re-expands each recorded path, restores the
 * saved selection and forces row heights to be recomputed. The model must be a DefaultTreeModel,
 * or the cast in run fails.
 */
package app.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TreeStateRestorer
  implements TreeExpansionListener, TreeSelectionListener, Runnable {
  private JTree tree = null;
  /**
   * Read and written only inside blocks locked on the set itself, both in the expansion listeners
   * and in run.
   */
  private Set expandedPaths = new HashSet();
  /**
   * Replaced on each selection event; it can become null when the selection is emptied.
   */
  private TreePath[] selectedPaths = new TreePath[0];

  public TreeStateRestorer(JTree _tree)
  {
    tree = _tree;
    tree.addTreeExpansionListener(this);
    tree.addTreeSelectionListener(this);
  }

  public synchronized void scheduleRefresh() {
    SwingUtilities.invokeLater(this);
  }

  public synchronized void run()
  {
    TreePath[] kept = selectedPaths; // reload() clears the selection
    ( (DefaultTreeModel)tree.getModel()).reload();

    synchronized (expandedPaths)
    {
      Iterator iterator = expandedPaths.iterator();

      while (iterator.hasNext()) {
        TreePath treePath = (TreePath)iterator.next();
        // The expansion listener sees these paths again, but they are already in the set, so
        // adding them changes nothing.
        tree.expandPath(treePath);
      }

      tree.getSelectionModel().setSelectionPaths(kept);
    }

    // A row height of 0 lets each row take its renderer's height; when it is already 0, passing
    // through 1 makes the tree recompute every row size after the reload.
    if (tree.getRowHeight() > 0)
      tree.setRowHeight(0);
    else {
      tree.setRowHeight(1);
      tree.setRowHeight(0);
    }
  }

  public void treeExpanded(TreeExpansionEvent treeExpansionEvent)
  {
    synchronized (expandedPaths) {
      expandedPaths.add(treeExpansionEvent.getPath());
    }
  }

  public void treeCollapsed(TreeExpansionEvent treeExpansionEvent)
  {
    synchronized (expandedPaths) {
      expandedPaths.remove(treeExpansionEvent.getPath());
    }
  }

  public void valueChanged(TreeSelectionEvent treeSelectionEvent)
  {
    selectedPaths = tree.getSelectionModel().getSelectionPaths();
  }
}
