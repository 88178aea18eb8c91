package app.search;

public class TagRule extends PageHandler {

    public TagRule(RequestContext2 requestcontext2, Parser searchresultparser) {
        super(requestcontext2, searchresultparser);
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

    public void handleMatch(StringBuilder buffer, HtmlTagParser htmltagparser, int i)
    {
        setWindow(16);
    }

    public void parseRecord(StringBuilder buffer, HtmlTagParser htmltagparser, int i)
    {
        if(tryRecord(buffer, htmltagparser))
            return;
        if(tryResult(buffer, htmltagparser, i))
        {
            return;
        } else
        {
            buffer3.updateExistingTag(buffer, pageType);
            return;
        }
    }

    public boolean tryRecord(StringBuilder buffer, HtmlTagParser htmltagparser)
    {
        if(valueList != null)
        {
            if(!BasePanel.matchAndDispatch(buffer, (StringBuilder)nameList.get(index), htmltagparser, (StringBuilder)valueList.get(index), (StringBuilder)valueIndex.get(index)))
                return false;
        } else
        if(!BasePanel.matchAndDispatch(buffer, (StringBuilder)nameList.get(index), htmltagparser, null, null))
            return false;
        if(!buffer3.isOpenAllowed(buffer, recStartTag))
        {
            return false;
        } else
        {
            buffer3.pushTag(buffer, recStartTag);
            setWindow(2);
            return true;
        }
    }

    public boolean tryResult(StringBuilder buffer, HtmlTagParser htmltagparser, int i)
    {
        if(i == 0)
            return false;
        if(!StringUtils.contentEquals(buffer, (StringBuilder)dateList.get(index)))
            return false;
        if(!buffer3.popTag(buffer, recStartTag))
            return false;
        if(isDebugEnabled())
            logMessage(0, "checkRecStart 1");
        if(!buffer3.isOpenAllowed(buffer, recStartTag))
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
