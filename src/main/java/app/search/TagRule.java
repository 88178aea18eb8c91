/*
 * Finds record boundaries in a page for a PageHandler. The constructor passes empty end-tag and
 * end-attribute lists to padWithBuilders with startCount. parseRecord first tries to open a record
 * on a tag matching the record pattern at index, then to close one on the matching end tag.
 * Opening and closing both go through tagTracker; a close flushes the parser's record with code 8,
 * and a tag that does neither only updates the tracker.
 */
package app.search;

public class TagRule extends PageHandler {

    public TagRule(Job context, Parser parser) {
        super(context, parser);
        // Null lists are left as they are; only empty ones are padded.
        if(endTags != null && endTags.size() == 0) {
            VectorUtils.padWithBuilders(endTags, startCount);
            if(isDebugEnabled())
                logMessage(0, "End Tag not defined for start tag");
        }
        if(endAttribNames != null && endAttribNames.size() == 0)
            VectorUtils.padWithBuilders(endAttribNames, startCount);
        if(endAttribValues != null && endAttribValues.size() == 0)
            VectorUtils.padWithBuilders(endAttribValues, startCount);
    }

    public void handleMatch(StringBuilder tag, HtmlTagParser attributes, int tagType)
    {
        // Any match just moves the handler to state 16.
        setState(16);
    }

    public void parseRecord(StringBuilder tag, HtmlTagParser attributes, int tagType)
    {
        if(tryRecord(tag, attributes))
            return;
        if(tryResult(tag, attributes, tagType))
        {
            return;
        } else
        {
            // A tag that neither opens nor closes a record is passed to the tracker with
            // emptyString.
            tagTracker.updateExistingTag(tag, emptyString);
            return;
        }
    }

    public boolean tryRecord(StringBuilder tag, HtmlTagParser attributes)
    {
        // Attribute names and values take part only when recordAttribNames is set; otherwise the
        // tag name alone must match.
        if(recordAttribNames != null)
        {
            if(!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, (StringBuilder)recordAttribNames.get(index), (StringBuilder)recordAttribValues.get(index)))
                return false;
        } else
        if(!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, null, null))
            return false;
        if(!tagTracker.isOpenAllowed(tag, recStartTag))
        {
            return false;
        } else
        {
            tagTracker.pushTag(tag, recStartTag);
            setState(2);
            return true;
        }
    }

    public boolean tryResult(StringBuilder tag, HtmlTagParser attributes, int tagType)
    {
        // Tokens of type 0 never end a record.
        if(tagType == 0)
            return false;
        if(!StringUtils.contentEquals(tag, (StringBuilder)endTags.get(index)))
            return false;
        // The tag must first be popped from the tracker, and the tracker must then allow an open,
        // before the record is flushed.
        if(!tagTracker.popTag(tag, recStartTag))
            return false;
        if(isDebugEnabled())
            logMessage(0, "checkRecStart 1");
        if(!tagTracker.isOpenAllowed(tag, recStartTag))
        {
            return false;
        } else
        {
            parser.flushRecord(8);
            if(isDebugEnabled())
                logMessage(0, "Record End");
            return true;
        }
    }
}
