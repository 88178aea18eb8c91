/*
 * Holds a Vector created with capacity 1 that grows one slot at a time, plus a size given at
 * construction.
 */
package app.search;

import java.util.Vector;

public class ListHolder {
    public ListHolder(int size)
    {
        this.size = size;
        items = new Vector(1, 1);
    }

    public Vector getItems()
    {
        return items;
    }
    private int size;
    private Vector items;
}
