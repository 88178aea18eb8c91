/*
 * Metal check box icon that first fills the box with the look and feel's control shadow colour,
 * then paints the normal Metal box over it.
 */
package app.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.plaf.metal.MetalCheckBoxIcon;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class CheckBoxIcon extends MetalCheckBoxIcon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The cast is unchecked, so this icon may only be set on JCheckBox components.
        JCheckBox cb = (JCheckBox) c;
        ButtonModel model = cb.getModel();
        int controlSize = getControlSize();
        // shade the box background unless it is disabled, being pressed or drawn flat
        if (model.isEnabled() && !(model.isPressed() && model.isArmed()) && !cb.isBorderPaintedFlat()) {
            g.setColor(MetalLookAndFeel.getControlShadow());
            g.fillRect(x, y, controlSize - 3, controlSize - 3);
        }
        super.paintIcon(c, g, x, y);
    }
}
