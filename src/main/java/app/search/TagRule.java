package app.search;

public class TagRule extends PageHandler {

    public TagRule(Job context, Parser parser) {
        super(context, parser);
        if(dateList != null && dateList.size() == 0) {
            VectorUtils.padWithBuilders(dateList, startCount);
            if(isDebugEnabled())
                logMessage(0, "End Tag not defined for start tag");
        }
        if(rangeList != null && rangeList.size() == 0)
            VectorUtils.padWithBuilders(rangeList, startCount);
        if(rangeIndex != null && rangeIndex.size() == 0)
            VectorUtils.padWithBuilders(rangeIndex, startCount);
    }

    public void handleMatch(StringBuilder tag, HtmlTagParser attributes, int tagType)
    {
        setWindow(16);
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
            buffer3.updateExistingTag(tag, emptyString);
            return;
        }
    }

    public boolean tryRecord(StringBuilder tag, HtmlTagParser attributes)
    {
        if(valueList != null)
        {
            if(!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, (StringBuilder)valueList.get(index), (StringBuilder)valueIndex.get(index)))
                return false;
        } else
        if(!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, null, null))
            return false;
        if(!buffer3.isOpenAllowed(tag, recStartTag))
        {
            return false;
        } else
        {
            buffer3.pushTag(tag, recStartTag);
            setWindow(2);
            return true;
        }
    }

    public boolean tryResult(StringBuilder tag, HtmlTagParser attributes, int tagType)
    {
        if(tagType == 0)
            return false;
        if(!StringUtils.contentEquals(tag, (StringBuilder)dateList.get(index)))
            return false;
        if(!buffer3.popTag(tag, recStartTag))
            return false;
        if(isDebugEnabled())
            logMessage(0, "checkRecStart 1");
        if(!buffer3.isOpenAllowed(tag, recStartTag))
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
