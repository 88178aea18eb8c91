package app.search;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A node of the results tree picked by a selection: a result set (path depth
 * 2) or a page (depth 3, or a page given without a path).
*/
public class TreeNodeInfo
{
  private TreePath path;
  private int depth;
  private Object userObject;
  private boolean selected = true;

  /**
   * @param path Path to the node or to one of its descendants.
   * @param depth Depth of the node in the path: 2 result set, 3 page.
  */
  public TreeNodeInfo(TreePath path, int depth)
  {
    // Climbs to the ancestor at the given depth, so a path to a page's section yields the page. A
    // path no longer than depth is kept as it is.
    while (path.getPathCount() > depth)
    {
      path = path.getParentPath();
    }
    this.path = path;
    this.depth = depth;
  }

  /**
   * @param path Path to the node, or null.
   * @param userObject The node's object, or null to take it from the path.
  */
  public TreeNodeInfo(TreePath path, Object userObject, Object unused)
  {
    this.path = path;
    // Without a path the node counts as a page, so getKind() gives 2.
    this.depth = (path == null) ? 3 : path.getPathCount();
    this.userObject = userObject;
  }

  public TreePath getPath()
  {
    return path;
  }

  public DefaultMutableTreeNode getTreeNode()
  {
    if (path == null)
    {
      return null;
    }
    return (DefaultMutableTreeNode) path.getPathComponent(depth - 1);
  }

  /**
   * @return 0 root, 1 result set, 2 page, 3 section.
  */
  public int getKind()
  {
    return depth - 1;
  }

  public Object getUserObject()
  {
    if (userObject != null)
    {
      return userObject;
    }
    // Needs a user object or a path: with neither, getTreeNode() is null.
    return getTreeNode().getUserObject();
  }

  public ResultExtractor getOwner()
  {
    // With no path down to a result set, the owner is the page's parent. It is null when there is
    // no page either.
    if (path == null || path.getPathCount() < 2)
    {
      return (getPage() == null) ? null : getPage().getParent();
    }
    // Component 0 is the root, and component 1 is the result set under it.
    return (ResultExtractor) ((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject();
  }

  /**
   * @return The page, or null for a result set.
  */
  public DocumentSettings getPage()
  {
    // A given user object wins over the path.
    if (userObject instanceof DocumentSettings)
    {
      return (DocumentSettings) userObject;
    }
    if (path == null || path.getPathCount() < 3)
    {
      return null;
    }
    return (DocumentSettings) ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject();
  }

  /** The page list names the node as the results tree does. */
  @Override
  public String toString()
  {
    return getUserObject().toString();
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
}
