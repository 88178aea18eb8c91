/*
 * Arranges a SpringLayout container's components into a compact grid, where each column is as wide
 * as its widest cell and each row as tall as its tallest. The two wrappers give equal padding on
 * all sides.
 */
package app.search;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import sxPk.SxUtils;

public class LayoutUtils extends SxUtils {
    private static final LayoutUtils instance = new LayoutUtils();

    private LayoutUtils() {
    }

    // Constraints of the component in the given row and column of a row-major grid.
    private static SpringLayout.Constraints getConstraintAt(int row, int col, Container container, int cols) {
        // Components are taken in row-major order, so cell (r, c) is child r*cols+c, and the
        // container must hold at least rows*cols children.
        return ((SpringLayout) container.getLayout()).getConstraints(container.getComponent(row * cols + col));
    }

    public static void makeCompactGridPadded(Container container, int rows, int cols, int initialXPad) {
        makeCompactGrid(container, rows, cols, initialXPad, initialXPad, initialXPad, initialXPad);
    }

    public static void makeCompactGridDefault(Container container, int rows, int cols) {
        // Uses 3 pixels for the initial offsets and for the gaps.
        makeCompactGridPadded(container, rows, cols, 3);
    }

    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout;
        try {
            // A parent with another layout is reported through logError and left untouched.
            layout = (SpringLayout) parent.getLayout();
        } catch (ClassCastException exc) {
            logError(new StringBuilder("The first argument to makeCompactGrid must use SpringLayout."));
            return;
        }
        // Each column gets an x spring and a shared width spring; e.g. with initialX 3, xPad 3 and
        // column widths 40 and 60, column 0 sits at 3, column 1 at 46, and x ends at 109.
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, getConstraintAt(r, c, parent, cols).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = getConstraintAt(r, c, parent, cols);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring y = Spring.constant(initialY);
        // Rows are handled the same way for y and height.
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, getConstraintAt(r, c, parent, cols).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = getConstraintAt(r, c, parent, cols);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }
        // Pinning the parent's South and East edges to the final sums makes its preferred size
        // cover the whole grid plus the trailing padding.
        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint("South", y);
        pCons.setConstraint("East", x);
    }
}
