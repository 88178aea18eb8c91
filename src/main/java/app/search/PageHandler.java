/*
 * Reads a parsing template for one search job and then matches HTML tags against it to find where
 * result records begin. The constructor walks the job's URL source children and copies the word
 * and phrase lists of each SearchRecord into the start, record and end fields, chosen by the
 * record's query key. matchRecordStart scans the start tags from the current index; on a match it
 * pushes the tag on the tag tracker and calls the subclass's handleMatch. validateResStart,
 * consumeResStart and resetState then move the shared index, state and validated flag forward, or
 * roll them back. Subclasses supply tryRecord and tryResult, which parseRecord and parseResult try
 * before falling back to tag tracker bookkeeping.
 */
package app.search;

import java.util.Vector;

public abstract class PageHandler extends EngineTagNames
{
    public Job search;
    public Parser parser;
    public TagTracker tagTracker;
    /**
     * Phrases of the record keyed parsResStartTagKey; startCount is its size and bounds every scan
     * that starts at index.
     */
    public Vector startTags;
    public int startCount;
    /**
     * Position in the start lists where the next scan begins; matchRecordStart and
     * validateResStart move it only on success and otherwise put back savedIndex.
     */
    public int index;
    public Vector startAttribNames;
    public Vector startAttribValues;
    /**
     * True when the first word of the start-tag record is "1"; currentStart then holds the job's
     * effective start number as text and is compared for every start tag in place of the per-tag
     * attribute values.
     */
    public boolean fixedStart;
    public StringBuilder currentStart;
    public Vector startStrings;
    public Vector recordTags;
    public Vector recordAttribNames;
    public Vector recordAttribValues;
    public Vector endTags;
    public Vector endAttribNames;
    public Vector endAttribValues;
    /**
     * 32 is the value that the constructor, a failed validateResStart and resetState return to;
     * resetState handles 4 through the parser instead.
     */
    public int state;
    public final StringBuilder recStartTag = new StringBuilder("checkRecStart");
    /**
     * Marker given to the tag tracker: matchRecordStart pushes a matched start tag with it, and
     * consumeResStart pops only a tag pushed with it.
     */
    public final StringBuilder resStartTag = new StringBuilder("checkResStart");
    /**
     * Copy of index taken before a scan so that a failed scan can restore it.
     */
    public int savedIndex;
    /**
     * Once set, validateResStart returns true without scanning until resetState clears it.
     */
    private boolean validated;

    public PageHandler(Job search, Parser parser)
    {
            startTags = null;
            startCount = 0;
            index = 0;
            startAttribNames = null;
            startAttribValues = null;
            fixedStart = false;
            startStrings = null;
            recordTags = null;
            recordAttribNames = null;
            recordAttribValues = null;
            endTags = null;
            endAttribNames = null;
            endAttribValues = null;
            state = 32;
            validated = false;
        this.search = search;
        this.parser = parser;
        tagTracker = new TagTracker(true);
        // Only the children returned for argument 3 are read; each is classified by its exact
        // runtime class, so a subclass of SearchRecord or ListHolder would fall through to the
        // "Unknown Class" branch.
        Vector children = search.getUrlSource().getChildren(3);
        int len = children.size();
        Vector words = null;
        for(int i = 0; i < len; i++)
        {
            Class childClass = children.elementAt(i).getClass();
            try
            {
                if(childClass == Class.forName("app.search.ListHolder"))
                    continue;
                if(childClass == Class.forName("app.search.SearchRecord"))
                {
                    SearchRecord record = (SearchRecord)children.elementAt(i);
                    // Keys are tested in order and each match overwrites its fields, so a later
                    // record with the same key wins; the separator, enclosed and record-start keys
                    // all write recordTags and the record attribute fields, so whichever of them
                    // comes last is kept.
                    if(record.getQuery().equals(parsResStartTagKey))
                    {
                        startTags = record.getPhrases();
                        startCount = startTags.size();
                        words = record.getWords();
                        // Only the first word of the start-tag record decides fixedStart; any
                        // value other than "1" leaves it false.
                        if(StringUtils.contentEquals((StringBuilder)words.get(0), new StringBuilder("1")))
                            fixedStart = true;
                    } else
                    if(record.getQuery().equals(parsResStartAttribValueKey))
                    {
                        startAttribNames = record.getWords();
                        startAttribValues = record.getPhrases();
                    } else
                    if(record.getQuery().equals(parsResStartStringKey))
                        startStrings = record.getPhrases();
                    else
                    if(record.getQuery().equals(parsRecordSepTagKey))
                        recordTags = record.getPhrases();
                    else
                    if(record.getQuery().equals(parsRecordSepAttribValueKey))
                    {
                        recordAttribNames = record.getWords();
                        recordAttribValues = record.getPhrases();
                    } else
                    if(record.getQuery().equals(parsRecordEnclosedTagKey))
                        recordTags = record.getPhrases();
                    else
                    if(record.getQuery().equals(parsRecordEnclosedAttribValueKey))
                    {
                        recordAttribNames = record.getWords();
                        recordAttribValues = record.getPhrases();
                    } else
                    if(record.getQuery().equals(parsRecordStartTagKey))
                        recordTags = record.getPhrases();
                    else
                    if(record.getQuery().equals(parsRecordStartAttribValueKey))
                    {
                        recordAttribNames = record.getWords();
                        recordAttribValues = record.getPhrases();
                    } else
                    if(record.getQuery().equals(parsRecordEndTagKey))
                        endTags = record.getPhrases();
                    else
                    if(record.getQuery().equals(parsRecordEndAttribValueKey))
                    {
                        endAttribNames = record.getWords();
                        endAttribValues = record.getPhrases();
                    }
                } else
                if(isDebugEnabled())
                    logMessage(0, "Unknown Class");
                continue;
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace(System.out);
            }
            continue;
        }

        // Empty attribute lists are padded to startCount so that matchRecordStart can call get(i)
        // for every start tag index below startCount.
        if(startAttribNames.size() == 0)
            VectorUtils.padWithBuilders(startAttribNames, startCount);
        if(startAttribValues.size() == 0)
            VectorUtils.padWithBuilders(startAttribValues, startCount);
        if(fixedStart)
        {
            // The start number is stored as text for tag matching, for example an effective start
            // of 11 becomes "11".
            currentStart = new StringBuilder(Integer.toString(search.getEffectiveStartNo()));
            if(isDebugEnabled())
                logMessage(0, "resStartNo  " + currentStart);
        }
    }

    /**
     * Merges the result-start, record and record-end tags into the given list.
     */
    public Vector mergeTagsInto(Vector tagList)
    {
        // The same list that was passed in is returned, with the start, record and end tags added.
        VectorUtils.mergeUnique(tagList, startTags);
        VectorUtils.mergeUnique(tagList, recordTags);
        VectorUtils.mergeUnique(tagList, endTags);
        return tagList;
    }

    /**
     * Tries start tags from index to startCount - 1 and takes the first whose tag, attribute name
     * and expected value match. On a match, index stays on that entry, the tag is pushed with
     * resStartTag so consumeResStart can later pop it, and handleMatch runs. Without a match, the
     * tracker records the tag with an empty marker and index keeps its earlier value.
     */
    public void matchRecordStart(StringBuilder tag, HtmlTagParser tagParser, int tagType)
    {
        boolean matched = false;
        savedIndex = this.index;
        for(int i = this.index; i < startCount; i++)
        {
            // With fixedStart unset, the expected value is the attribute value belonging to entry
            // i; with it set, the constructor's start number is used for every entry.
            if(!fixedStart)
                currentStart = (StringBuilder)startAttribValues.get(i);
            if(BasePanel.matchesTag(tag, (StringBuilder)startTags.get(i), tagParser, (StringBuilder)startAttribNames.get(i), currentStart))
            {
                matched = true;
                this.index = i;
                break;
            }
        }

        if(matched)
        {
            tagTracker.pushTag(tag, resStartTag);
            handleMatch(tag, tagParser, tagType);
        } else
        {
            tagTracker.updateExistingTag(tag, emptyString);
            this.index = savedIndex;
        }
    }

    public abstract void handleMatch(StringBuilder tag, HtmlTagParser tagParser, int tagType);

    /**
     * Returns true without checking when no start strings are configured, when the trimmed text is
     * empty, or when the text was already validated. trimInPlace changes the caller's builder.
     * Otherwise it looks for the first start string, from index onward, that is a prefix of the
     * text; for example "Results 1-10" passes against "Results".
     */
    public boolean validateResStart(StringBuilder start)
    {
        if(startStrings == null || startStrings.size() == 0)
            return true;
        if(StringUtils.trimInPlace(start).length() == 0)
            return true;
        if(validated)
            return true;
        savedIndex = index;
        for(int i = index; i < startCount; i++)
        {
            if(isDebugEnabled())
                logMessage(0, "validateResStart  :" + startStrings.get(i) + ":  :" + start + ":  :" + index + "  " + i);
            if(start.toString().startsWith(((StringBuilder)startStrings.get(i)).toString()))
            {
                index = i;
                // The parser template is advanced once per validation; validated then stops repeat
                // calls from advancing it again before resetState.
                parser.advanceTemplate();
                validated = true;
                return true;
            }
        }

        if(isDebugEnabled())
            logMessage(0, "validateResStart failed");
        // On failure, tracked tags and the validated flag are cleared and the index is restored.
        resetState();
        index = savedIndex;
        // When the state was 4, resetState flushes the record instead of setting the state, so
        // this line makes the state 32 in both cases.
        setState(32);
        return false;
    }

    /**
     * Closes a result start. The tag must equal the start tag at index and must pop off the
     * tracker under resStartTag. Index then moves on but stops at the last entry; with startCount
     * 3 and index 2 it stays 2.
     */
    public boolean consumeResStart(StringBuilder tag)
    {
        if(!StringUtils.contentEquals((StringBuilder)startTags.get(index), tag))
            return false;
        if(!tagTracker.popTag(tag, resStartTag))
            return false;
        if(index < startCount - 1)
            index++;
        resetState();
        return true;
    }

    /**
     * The subclass's tryRecord gets the first chance; an unclaimed tag is only recorded on the
     * tracker with an empty marker.
     */
    public void parseRecord(StringBuilder tag, HtmlTagParser tagParser, int tagType)
    {
        boolean status = tryRecord(tag, tagParser);
        if(status)
            return;
        tagTracker.updateExistingTag(tag, emptyString);
    }

    public abstract boolean tryRecord(StringBuilder tag, HtmlTagParser tagParser);

    public abstract boolean tryResult(StringBuilder tag, HtmlTagParser tagParser, int tagType);

    /**
     * Order matters: the subclass's tryResult first, then consumeResStart for the closing start
     * tag, and otherwise a pop with the empty marker.
     */
    public void parseResult(StringBuilder tag, HtmlTagParser tagParser, int tagType)
    {
        boolean status = tryResult(tag, tagParser, tagType);
        if(status)
            return;
        status = consumeResStart(tag);
        if(status)
        {
            return;
        } else
        {
            tagTracker.popTag(tag, emptyString);
            return;
        }
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        return state;
    }

    /**
     * In state 4 the parser's flushRecord(32) handles the change; any other state goes to 32
     * directly. Both paths clear tracked tags and the validated flag.
     */
    public void resetState()
    {
        if(getState() == 4)
            parser.flushRecord(32);
        else
        
            setState(32);
        tagTracker.clearTags();
        validated = false;
    }

    public int getIndex()
    {
        return index;
    }
}
