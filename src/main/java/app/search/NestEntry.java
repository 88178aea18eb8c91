/*
 * Counts how many times one name is open under a tag. Depth starts at 1 on creation, and TagState
 * raises or lowers it through increment and decrement.
 */
package app.search;

public class NestEntry {

    private final StringBuilder name;
    private int                 depth   = 0;
    public final TagTracker     owner;

    public NestEntry (TagTracker owner, StringBuilder name)
    {
        this.owner  = owner;
        this.name   = name;
        this.depth++;
    }

    public StringBuilder getName () {
        return name;
    }

    public int getDepth () {
        return this.depth;
    }

    public void increment () {
        this.depth++;
    }

    public void decrement () {
        this.depth--;
    }
}
