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

        JCheckBox      b   = (JCheckBox)theComponent;
        ButtonModel                    bm  = b.getModel();
        int                            w   = getControlSize();
        
        if (bm.isEnabled() && (!bm.isPressed() || !bm.isArmed()) && !b.isBorderPaintedFlat()) { 
            theGraphics.setColor( MetalLookAndFeel.getControlHighlight());
            theGraphics.fillRect( theX+2, theY+1, w-2, w-2 );
        }
        
        super.paintIcon(theComponent, theGraphics, theX, theY);
    }
}
