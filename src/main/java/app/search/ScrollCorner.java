package app.search;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Lower-right corner of the status pane, between the two scroll bars.
 */
public class ScrollCorner extends JComponent {

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(UIManager.getColor("Panel.background"));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
