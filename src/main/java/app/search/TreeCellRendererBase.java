/*
 * Draws every tree row with this one panel, which holds a check box and a label. The panel is
 * refilled on each call to getTreeCellRendererComponent, and subclasses supply each node's text
 * and icon. Every value must be a TriStateNode, because its state is read through a cast.
 */
package app.search;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a tree node as a check box showing the node's state
 * (0 unticked, 1 ticked, 2 mixed), the node's icon and its text.
 */
public abstract class TreeCellRendererBase extends JPanel implements TreeCellRenderer {

    private JCheckBox checkBox = new JCheckBox();
    private JLabel label = new JLabel();
    private Icon plainIcon = new HighlightCheckBoxIcon();
    private Icon mixedIcon = new CheckBoxIcon();

    public TreeCellRendererBase() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        checkBox.setOpaque(false);
        add(checkBox);
        add(label);
    }

    public abstract StringBuilder getText(Object node);

    public abstract Icon getIcon(Object node);

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        int state = ((TriStateNode) value).getState();
        checkBox.setSelected(state != 0);
        // Any non-zero state ticks the box, and only state 2 swaps in mixedIcon: state 1 shows a
        // ticked box with plainIcon, and state 2 shows a ticked box with mixedIcon.
        checkBox.setIcon(state == 2 ? mixedIcon : plainIcon);
        StringBuilder text = getText(value);
        label.setText(text == null ? "" : text.toString());
        label.setIcon(getIcon(value));
        return this;
    }
}
