/*
 * Paints the Metal look-and-feel checkbox icon over a filled highlight square, so an enabled
 * checkbox shows a light background behind its box.
 */
package app.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.plaf.metal.MetalCheckBoxIcon;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class HighlightCheckBoxIcon extends MetalCheckBoxIcon {

    @Override
    public void paintIcon(Component theComponent, Graphics theGraphics, int theX, int theY) {

        JCheckBox      cb  = (JCheckBox)theComponent;
        ButtonModel                    model = cb.getModel();
        int                            controlSize = getControlSize();
        
        // The square is drawn when the box is enabled, is not both pressed and armed, and does not
        // paint a flat border. It is offset by (2,1) and is controlSize-2 on each side. Because
        // super.paintIcon runs afterwards, the standard box and check mark are drawn on top of it.
        if (model.isEnabled() && (!model.isPressed() || !model.isArmed()) && !cb.isBorderPaintedFlat()) { 
            theGraphics.setColor( MetalLookAndFeel.getControlHighlight());
            theGraphics.fillRect( theX+2, theY+1, controlSize-2, controlSize-2 );
        }
        
        super.paintIcon(theComponent, theGraphics, theX, theY);
    }
}
