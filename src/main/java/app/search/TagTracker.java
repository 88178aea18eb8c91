/*
 * Keeps one TagState per distinct tag text, found by comparing contents, and passes opens and
 * closes of function strings to it. pushTag creates the state on first use, updateExistingTag only
 * touches a state already present, and popTag drops a state once its last entry is closed.
 * isOpenAllowed reports whether a function string already has an open entry under a tag, and
 * clearTags empties everything.
 */
package app.search;

import java.util.Enumeration;
import java.util.Vector;

public class TagTracker extends TagBase {

    /**
     * Holds at most one state per tag text, since updateTag adds a state only when no content
     * match exists.
     */
    private Vector  tagStates   = new Vector(10,5);
    private boolean allowNesting = false;

    public TagTracker(boolean allowNesting) {
        this.allowNesting = allowNesting;
    }

    public void pushTag(StringBuilder tag, StringBuilder functionStr) {
        updateTag(tag, functionStr, true);
    }

    /**
     * Finds the state by tag contents. An existing state gets a new entry; a missing one is
     * created only when add is true.
     */
    private void updateTag(StringBuilder tag, StringBuilder functionStr, boolean add) {

        int   total   = tagStates.size();
        int   count   = 0;
        boolean found = false;
        TagState state = null;

        for(count = 0; count < total; count++) {
            state = (TagState) tagStates.get(count);

            if(StringUtils.contentEquals(state.getTag(), tag)) {
                found = true;
                break;
            }
        }

        if(found == false) {
            if(add) {
                tagStates.add(new TagState(this, tag, functionStr, allowNesting));
            }
        } else {
            state.addEntry(functionStr);
        }
    }

    /**
    * Updates a tag only if it is already open; a tag that is not open is not added.
    */
    public void updateExistingTag(StringBuilder tag, StringBuilder functionStr) {
        updateTag(tag, functionStr, false);
    }

    /**
     * Returns false when the tag is not tracked or its latest entry belongs to another function
     * string. A state left with no entries is removed, so the next push creates a fresh one.
     */
    public boolean popTag(StringBuilder tag, StringBuilder functionStr) {

        int       total   = tagStates.size();
        int       count   = 0;
        boolean   success = false;
        TagState  state = null;

        for(count = 0; count < total; count++) {
            state = (TagState) tagStates.get(count);

            if(StringUtils.contentEquals(state.getTag(), tag)) {
                success = true;
                break;
            }
        }

        if(success == false) {
            return success;
        }

        success = state.closeTag(functionStr);

        if(state.getEntries().size() == 0) {
            tagStates.remove(state);
        }

        return success;
    }

    /**
     * Returns false only when the tag holds an entry for this same function-string instance at a
     * nonzero depth. Unknown tags or names return true, and only the first entry with that
     * instance is checked.
     */
    public boolean isOpenAllowed(StringBuilder tag, StringBuilder functionStr) {

        int       total  = tagStates.size();
        boolean   result = true;
        TagState  state = null;
        NestEntry entry = null;

        for(int count = 0; count < total; count++) {
            state = (TagState) tagStates.get(count);

            if(StringUtils.contentEquals(state.getTag(), tag)) {
                Vector entries = state.getEntries();
                Enumeration elements = entries.elements();

                while(elements.hasMoreElements()) {
                    entry  = (NestEntry) elements.nextElement();

                    if(entry.getName().equals(functionStr)) {
                        if(entry.getDepth() == 0) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    }
                }
                break;
            }
        }

        return result;
    }

    /**
     * Empties each state's entries before dropping the states, so any caller still holding an
     * entries vector sees it empty.
     */
    public void clearTags() {

        int total = tagStates.size();
        int count = 0;
        Vector entries = null;

        for(count = 0; count < total; count++) {
            entries = ((TagState)tagStates.get(count)).getEntries();
            if(entries != null) entries.removeAllElements();
        }

        if(tagStates != null) tagStates.removeAllElements();
    }
}
