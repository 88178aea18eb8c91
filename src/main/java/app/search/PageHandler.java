package app.search;

import java.util.Vector;

public abstract class PageHandler extends EngineTagNames
{
    public RequestContext2 search;
    public Parser parser;
    public TagTracker buffer3;
    public Vector startPatterns;
    public int startCount;
    public int index;
    public Vector endPatterns;
    public Vector ifPatterns;
    public boolean fixedStart;
    public StringBuilder currentStart;
    public Vector validStarts;
    public Vector nameList;
    public Vector valueList;
    public Vector valueIndex;
    public Vector dateList;
    public Vector rangeList;
    public Vector rangeIndex;
    public int window;
    public final StringBuilder recStartTag = new StringBuilder("checkRecStart");
    public final StringBuilder resStartTag = new StringBuilder("checkResStart");
    public int savedIndex;
    private boolean validated;

    public PageHandler(RequestContext2 search, Parser parser)
    {
            startPatterns = null;
            startCount = 0;
            index = 0;
            endPatterns = null;
            ifPatterns = null;
            fixedStart = false;
            validStarts = null;
            nameList = null;
            valueList = null;
            valueIndex = null;
            dateList = null;
            rangeList = null;
            rangeIndex = null;
            window = 32;
            validated = false;
        this.search = search;
        this.parser = parser;
        buffer3 = new TagTracker(true);
        Vector children = search.getUrlSource().getChildren(3);
        int len = children.size();
        Vector words = null;
        for(int i = 0; i < len; i++)
        {
            Class cls = children.elementAt(i).getClass();
            try
            {
                if(cls == Class.forName("app.search.h"))
                    continue;
                if(cls == Class.forName("app.search.SearchRecord"))
                {
                    SearchRecord search2 = (SearchRecord)children.elementAt(i);
                    if(search2.getQuery().equals(parsResStartTagKey))
                    {
                        startPatterns = search2.getPhrases();
                        startCount = startPatterns.size();
                        words = search2.getWords();
                        if(StringUtils.contentEquals((StringBuilder)words.get(0), new StringBuilder("1")))
                            fixedStart = true;
                    } else
                    if(search2.getQuery().equals(parsResStartAttribValueKey))
                    {
                        endPatterns = search2.getWords();
                        ifPatterns = search2.getPhrases();
                    } else
                    if(search2.getQuery().equals(parsResStartStringKey))
                        validStarts = search2.getPhrases();
                    else
                    if(search2.getQuery().equals(parsRecordSepTagKey))
                        nameList = search2.getPhrases();
                    else
                    if(search2.getQuery().equals(parsRecordSepAttribValueKey))
                    {
                        valueList = search2.getWords();
                        valueIndex = search2.getPhrases();
                    } else
                    if(search2.getQuery().equals(parsRecordEnclosedTagKey))
                        nameList = search2.getPhrases();
                    else
                    if(search2.getQuery().equals(parsRecordEnclosedAttribValueKey))
                    {
                        valueList = search2.getWords();
                        valueIndex = search2.getPhrases();
                    } else
                    if(search2.getQuery().equals(parsRecordStartTagKey))
                        nameList = search2.getPhrases();
                    else
                    if(search2.getQuery().equals(parsRecordStartAttribValueKey))
                    {
                        valueList = search2.getWords();
                        valueIndex = search2.getPhrases();
                    } else
                    if(search2.getQuery().equals(parsRecordEndTagKey))
                        dateList = search2.getPhrases();
                    else
                    if(search2.getQuery().equals(parsRecordEndAttribValueKey))
                    {
                        rangeList = search2.getWords();
                        rangeIndex = search2.getPhrases();
                    }
                } else
                if(isDebugEnabled())
                    logMessage(0, "Unknown Class");
                continue;
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                classnotfoundexception.printStackTrace(System.out);
            }
            continue;
        }

        if(endPatterns.size() == 0)
            VectorUtils.padWithBuilders(endPatterns, startCount);
        if(ifPatterns.size() == 0)
            VectorUtils.padWithBuilders(ifPatterns, startCount);
        if(fixedStart)
        {
            currentStart = new StringBuilder(Integer.toString(search.getEffectiveDepth()));
            if(isDebugEnabled())
                logMessage(0, "resStartNo  " + currentStart);
        }
    }

    /**
     * Merges the result-start, record and record-end tags into the given list.
     */
    public Vector applyFilters(Vector tagList)
    {
        VectorUtils.mergeUnique(tagList, startPatterns);
        VectorUtils.mergeUnique(tagList, nameList);
        VectorUtils.mergeUnique(tagList, dateList);
        return tagList;
    }

    public void matchRecordStart(StringBuilder result, HtmlTagParser tagParser, int index)
    {
        boolean matched = false;
        savedIndex = this.index;
        for(int i = this.index; i < startCount; i++)
        {
            if(!fixedStart)
                currentStart = (StringBuilder)ifPatterns.get(i);
            if(BasePanel.matchAndDispatch(result, (StringBuilder)startPatterns.get(i), tagParser, (StringBuilder)endPatterns.get(i), currentStart))
            {
                matched = true;
                this.index = i;
                break;
            }
        }

        if(matched)
        {
            buffer3.pushTag(result, resStartTag);
            handleMatch(result, tagParser, index);
        } else
        {
            buffer3.updateExistingTag(result, emptyString);
            this.index = savedIndex;
        }
    }

    public abstract void handleMatch(StringBuilder result, HtmlTagParser tagParser, int index);

    public boolean validateResStart(StringBuilder start)
    {
        if(validStarts == null || validStarts.size() == 0)
            return true;
        if(StringUtils.trimInPlace(start).length() == 0)
            return true;
        if(validated)
            return true;
        savedIndex = index;
        for(int i = index; i < startCount; i++)
        {
            if(isDebugEnabled())
                logMessage(0, "validateResStart  :" + validStarts.get(i) + ":  :" + start + ":  :" + index + "  " + i);
            if(start.toString().startsWith(((StringBuilder)validStarts.get(i)).toString()))
            {
                index = i;
                parser.advanceTemplate();
                validated = true;
                return true;
            }
        }

        if(isDebugEnabled())
            logMessage(0, "validateResStart failed");
        resetState();
        index = savedIndex;
        setWindow(32);
        return false;
    }

    public boolean consumeResStart(StringBuilder s)
    {
        if(!StringUtils.contentEquals((StringBuilder)startPatterns.get(index), s))
            return false;
        if(!buffer3.popTag(s, resStartTag))
            return false;
        if(index < startCount - 1)
            index++;
        resetState();
        return true;
    }

    public void parseRecord(StringBuilder content, HtmlTagParser tagParser, int index)
    {
        boolean status = tryRecord(content, tagParser);
        if(status)
            return;
        buffer3.updateExistingTag(content, emptyString);
    }

    public abstract boolean tryRecord(StringBuilder content, HtmlTagParser tagParser);

    public abstract boolean tryResult(StringBuilder content, HtmlTagParser tagParser, int index);

    public void parseResult(StringBuilder result, HtmlTagParser tagParser, int index)
    {
        boolean status = tryResult(result, tagParser, index);
        if(status)
            return;
        status = consumeResStart(result);
        if(status)
        {
            return;
        } else
        {
            buffer3.popTag(result, emptyString);
            return;
        }
    }

    public void setWindow(int size)
    {
        window = size;
    }

    public int getWindow()
    {
        return window;
    }

    public void resetState()
    {
        if(getWindow() == 4)
            parser.flushRecord(32);
        else
        
            setWindow(32);
        buffer3.clearTags();
        validated = false;
    }

    public int getIndex()
    {
        return index;
    }
}
