/*
 * A tree node with a check state: 1 when checked, 0 when not, and 2 on a parent whose children
 * disagree. setChecked changes one node only. updateSubtree walks a subtree and pushes states
 * upward, each parent taking its children's common state up to the root, and then repaints the
 * engine selection tree. All nodes in a walked subtree and their ancestors must be TriStateNodes,
 * or the casts fail.
 */
package app.search;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class TriStateNode
  extends DefaultMutableTreeNode {
  private int state = 0;

  public TriStateNode() {
    this(null);
  }

  public TriStateNode(Object userObject) {
    this(userObject, true, 0);
  }

  public void updateSubtree(TriStateNode node) {
    if (!node.isLeaf()) {
      Enumeration children = node.children();
      TriStateNode lastChild = null;
      while (children.hasMoreElements()) {
        // Each child subtree is brought up to date first. Only the last child then propagates
        // upward, which is enough because computeParentState reads every sibling.
        lastChild = (TriStateNode) children.nextElement();
        updateSubtree(lastChild);
      }
      if (lastChild != null) {
        lastChild.propagateUp();
      }
    } else {
      // A leaf has no children to combine, so it passes its own state to its parent and higher.
      node.propagateUp();
    }
    EngineSelectionPanel.getTree().repaint();
  }

  public void setChecked(boolean checked) {
    if (checked) {
      state = 1;
    } else {
      state = 0;
    }
  }

  private void propagateUp() {
    computeParentState();
    TriStateNode parent = (TriStateNode) getParent();
    // The root's state is still set by its children's computeParentState, but propagation does not
    // continue from the root.
    if (parent != null && parent.getParent() != null && !parent.isRoot()) {
      parent.propagateUp();
    }
  }

  // the parent takes the children's common state, or 2 when they differ
  private void computeParentState() {
    int parentState = -1;
    TriStateNode parent = (TriStateNode) getParent();
    if (parent != null) {
      Enumeration children = parent.children();
      // The parent has at least this node as a child, so a first element exists. Children 1, 1, 1
      // give 1, children 1, 0 give 2, and a single child with state 2 gives 2.
      int childState = ((TriStateNode) children.nextElement()).getState();
      while (children.hasMoreElements()) {
        TriStateNode nextChild = (TriStateNode) children.nextElement();
        if (childState != nextChild.getState() || 2 == nextChild.getState()) {
          parentState = 2;
          break;
        }
      }
      if (parentState == -1) {
        parentState = childState;
      }
      parent.state = parentState;
    }
  }

  public int getState() {
    return state;
  }

  public TriStateNode(Object userObject, boolean allowsChildren, int initialState) {
    super(userObject, allowsChildren);
    state = initialState;
  }
}
