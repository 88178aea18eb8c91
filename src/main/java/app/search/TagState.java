/*
 * Tracks, for one tag, a stack of NestEntry objects keyed by function string. A repeated open of
 * the latest name is counted as depth rather than a new entry. Opening goes through addEntry, and
 * closeTag closes only the latest entry. The kind fixed in the constructor makes void tags, and
 * optional-close tags when nesting is off, close their latest entry before each new open.
 */
package app.search;

import java.util.Vector;

import sxPk.SxUtils;

public class TagState {

    private StringBuilder    tag;
    private Vector    entries;
    private int       state   = 0; // 0 new, 1 open, 2 closed
    private int       kind = 0;    // 0 normal, 1 optional close, 2 void
    public final TagTracker owner;

    public TagState (TagTracker owner, StringBuilder tag, StringBuilder functionStr, boolean allowNesting)
    {
        this.owner   = owner;
        this.entries = new Vector(4,1);
        this.state   = 0;
        this.kind    = 0;
        this.tag     = tag;
        // addEntry runs before kind is set, so the first entry is never preceded by removing an
        // entry.
        addEntry(functionStr);
    
        // Optional end tags get kind 1 only when nesting is off. Void tags get kind 2 either way.
        if (allowNesting == false && TagBase.optionalEndTags.get(tag.toString()) != null)
        {
            this.kind = 1; //not nestable
        }
        else if (TagBase.voidTags.get(tag.toString()) != null)
        {
            this.kind = 2; //not nestable
        }
    }

    /**
    * Opens a new entry for the function string. For a void tag, and for an open optional close tag,
    * the latest entry is closed first.
    */
    public void addEntry(StringBuilder functionStr)
    {
        // For a void tag, or an optional-close tag that is still open, each new open first lowers
        // or removes the latest entry.
        if(this.kind == 2 || (this.state == 1 && this.kind == 1))
        {
            removeTopEntry();
        }

        state = 1;
        NestEntry entry = null;

        if(this.entries.size() > 0) 
        {
            entry = (NestEntry) this.entries.lastElement();

            // StringBuilder does not override equals, so only the very same builder instance
            // counts as the same name; equal text in another builder starts a new entry.
            if(entry.getName().equals(functionStr) == true)
            {
                entry.increment();
            }
            else 
            {
                this.entries.add(new NestEntry(this.owner, functionStr));
            }
        }
        else
        {
            this.entries.add(new NestEntry(this.owner, functionStr));
        }
    }

    /**
     * An entry at depth 1 is removed, while a deeper one is lowered by one.
     */
    private void removeTopEntry() 
    {
        NestEntry entry = (NestEntry) this.entries.lastElement();
            
        if (entry != null)
        {
            if(entry.getDepth() == 1) 
            {
                this.entries.remove(entry);
            }
            else
            {
                entry.decrement();
            }
        }
    }

    /**
    * Closes the latest entry if it belongs to the given function string.
    */
    public boolean closeTag(StringBuilder functionStr) 
    {
        // Only the latest entry can be closed. A function string that matches an older entry, or
        // another builder with equal text, returns false and leaves the state unchanged.
        NestEntry  entry = (NestEntry) this.entries.lastElement();

        if(entry == null) 
        {
            if(SxUtils.isDebugEnabled()) SxUtils.logMessage(0,"function doesnt exist for tag");
            return false;
        }
        else if(entry.getName().equals(functionStr) == true) 
        {
            if(entry.getDepth() == 1) 
            {
                this.entries.remove(entry);
            }
            else 
            {
                entry.decrement();
            }

            // Marks the tag closed, so a later addEntry for an optional-close tag does not remove
            // an entry first.
            this.state = 2;
            return true;
        }
        
        return false;
    }

    public StringBuilder getTag() 
    {
        return this.tag;
    }

    public Vector  getEntries() 
    {
        return this.entries;
    }

}
