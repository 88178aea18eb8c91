/*
 * A JTree over a shared static root and model that expands or collapses whole subtrees, scrolls to
 * newly expanded nodes, and changes the selection in bulk. Expansion requests recurse through a
 * subtree and queue each path change on the Swing event thread, where each change first checks
 * that the node is still under the root. Selection actions walk every node below the root against
 * snapshots of the selection and the expanded paths taken before the walk. The root and model are
 * static, so the TreeView constructed most recently defines them for every instance and for
 * getTreeModel.
 */
package app.search;

import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeView
  extends JTree {
  /**
   * Shared by all instances and replaced by each constructor; the queued expansion tasks read it
   * when they run, not when they are queued.
   */
  public static DefaultMutableTreeNode rootNode = null;

  public static DefaultTreeModel treeModel = null;

  private boolean filterMode = false;

  public TreeView(DefaultMutableTreeNode _rootNode) {
    super(_rootNode);

    rootNode = _rootNode;
    treeModel = (DefaultTreeModel)getModel();
  }

  public void setAllExpanded(boolean isExpanded) {
    // Only the root's descendants change; the root itself is never expanded or collapsed here.
    Enumeration children = rootNode.children();

    while (children.hasMoreElements()) {
      TreeNode child = (TreeNode)children.nextElement();
      setSubtreeExpanded(child, isExpanded);
    }
  }

  public void setSubtreeExpanded(final TreeNode node, final boolean isExpanded) {
    final javax.swing.tree.TreePath path = new TreePath(treeModel.getPathToRoot(node));

    Enumeration nodes = node.children();

    while (nodes.hasMoreElements()) {
      TreeNode subNode = (TreeNode)nodes.nextElement();

      // Children are handled before the node itself, so the queued tasks change the deepest paths
      // first. When collapsing, the children of a node that is not expanded are not visited,
      // because getExpandedDescendants returns null for it; the node is still queued for collapse.
      if (isExpanded) {
        setSubtreeExpanded(subNode, isExpanded);
      }
      else {
        if (getExpandedDescendants(path) != null) {
          setSubtreeExpanded(subNode, isExpanded);
        }
      }
    }

    applyExpansion(isExpanded, path);
  }

  public void applyExpansion(final boolean isExpanded, final TreePath path) {
    SwingUtilities.invokeLater(new Runnable() {


          public void run() {
            // The node may have been removed between queueing and running; isNodeRelated checks
            // that it still shares a tree with the root.
            if (!TreeView.rootNode.isNodeRelated( (DefaultMutableTreeNode)path.
              getLastPathComponent())) {
              return;
            }

            if (isExpanded) {
              expandPath(path);
              // Scrolling is queued again so that it runs after the expansion has added the new
              // rows. The rectangle reaches half the main frame's height below the node, so
              // children under it come into view as well.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!TreeView.rootNode.isNodeRelated(
                      (DefaultMutableTreeNode)path.getLastPathComponent())) {
                    return;
                  }

                  Rectangle pathBounds = getPathBounds(path);
                  int halfFrameHeight = TreeActions.getMainFrame().getHeight() / 2;

                  scrollRectToVisible(new Rectangle( (int)pathBounds.getMinX(),
                      (int)pathBounds.getMinY(),
                      pathBounds.width,
                      pathBounds.height + halfFrameHeight));
                }
              });
            }
            else {
              collapsePath(path);
            }

            // Toggles the row height as in TreeStateRestorer, so that row sizes are recomputed
            // after the change.
            if (getRowHeight() > 0)
              setRowHeight(0);
            else {
              setRowHeight(1);
              setRowHeight(0);
            }
          }
        });
  }

  public TreePath[] getPathsAt(boolean useSelection, int x,
                               int y) {
    TreePath[] paths = null;
    if (useSelection) {
      paths = getSelectionPaths();
    }
    // When useSelection is false or nothing is selected, the row closest to (x, y) is used; when
    // no row is found, the root path is returned.
    if (paths == null) {
      paths = new TreePath[1];
      paths[0] = getClosestPathForLocation(x, y);
    }
    if (paths[0] == null) {
      paths[0] = new TreePath(rootNode.getPath());
    }

    return paths;
  }

  public void selectDescendants(int action) {
    Enumeration children = rootNode
        .children();

    Vector expandedPaths = new Vector(1, 1);
    TreePath[] selectionPaths = getSelectionPaths();
    Enumeration expanded = getExpandedDescendants(new TreePath(getTreeModel()
        .getPathToRoot(rootNode)));

    if (expanded != null) {
      while (expanded
             .hasMoreElements()) {
        expandedPaths.add(expanded
                          .nextElement());
      }
    }
    // Zero when nothing is selected, which makes action 2 a no-op.
    int selectionCount = selectionPaths == null ? 0 : Array.getLength(
        selectionPaths);

    applySelectionAction(action, children, expandedPaths, selectionPaths,
                         selectionCount);
  }

  // action 1 selects every node, 2 inverts the given selection,
  // 3 and 4 select or deselect nodes below the top level by whether they are expanded
  public void applySelectionAction(int action,
                                   Enumeration nodes,
                                   Vector expandedPaths,
                                   TreePath[] selectionPaths,
                                   int selectionCount) {
    int expandedCount = expandedPaths.size();
    while (nodes.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)
          nodes.nextElement();
      TreePath nodePath = new TreePath(getTreeModel()
                                       .getPathToRoot(node));
      switch (action) {
        case 1:
          addSelectionPath(nodePath);
          break;
        case 2: {
          // selectionCount is the same in every nested call, so with an empty selection the first
          // node ends the top-level call and nothing changes.
          if (selectionCount == 0) {
            return;
          }
          boolean found = false;
          for (int k = 0; k < selectionCount; k++) {
            TreePath otherPath = selectionPaths[k];
            if (otherPath.equals(nodePath)) {
              found = true;
              break;
            }
          }
          if (found) {
            removeSelectionPath(nodePath);
          }
          else {
            addSelectionPath(nodePath);
          }
          break;
        }
        case 3:
        case 4: {
          // A path count of 1 is the root and 2 is a top-level node; these are left as they are
          // but their children are still visited.
          if (nodePath.getPathCount() < 3) {
            break;
          }

          // Every node in one call sits at the same depth, so with nothing expanded each call
          // returns at its first deeper node, and action 4 changes nothing.
          if ( (action == 4) && (expandedCount == 0))
          {
            return;
          }

          boolean found = false;
          for (int k = 0; k < expandedCount; k++) {
            TreePath otherPath = (TreePath)expandedPaths.get(k);
            if (otherPath.equals(nodePath)) {
              found = true;
              break;
            }
          }
          switch (action) {
            case 3:
              if (found)
                addSelectionPath(nodePath);
              else
                removeSelectionPath(nodePath);
              break;
            case 4:
              if (found) {
                removeSelectionPath(nodePath);
              }
              else
                addSelectionPath(nodePath);
              break;
          }
        }
        // Cases 3 and 4 fall into this empty default, so every action reaches the recursion below.
        default:
      }
      // Nested calls get the same snapshots, so selection changes made earlier in the walk never
      // affect later comparisons.
      if (!node.isLeaf()) {
        applySelectionAction(action,
                             node.children(), expandedPaths,
                             selectionPaths, selectionCount);
      }
    }
  }

  public Vector collectItems(TreeNode node)
  {
    // Lists only the direct children, each as a TreeNodeInfo of its full path from the root with
    // the other two arguments null.
    Vector itemsVector = new Vector(25, 20);
    int nodesCount = node.getChildCount();

    for(int i = 0;i < nodesCount;i++) {
      TreeNode child = node.getChildAt(i);
      TreePath treepath = new TreePath(treeModel.getPathToRoot(child));
      itemsVector.add(new TreeNodeInfo(treepath, null, null));
    }

    return itemsVector;
  }

  // a filter marks the matching pages by selecting them
  public void setNodeChecked(boolean isChecked, TreePath path) {
    // Each call turns filter mode on; only setFilterMode turns it off.
    filterMode = true;
    if (isChecked) {
      addSelectionPath(path);
    }
    else {
      removeSelectionPath(path);
    }
  }

  public void setFilterMode(boolean isFilterMode) {
    filterMode = isFilterMode;
  }

  /**
   * Returns the static model, so it belongs to whichever TreeView was constructed last.
   */
  public static DefaultTreeModel getTreeModel()
  {
    return treeModel;
  }
}
