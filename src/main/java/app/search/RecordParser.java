package app.search;

import java.io.InputStream;
import java.util.Vector;

public class RecordParser extends BaseParser2
{

    public RecordParser(InputStream inputstream, RequestContext2 requestcontext2, EngineQueue enginequeue)
    {
        super(requestcontext2, enginequeue);
        maxBufferLength = 256;
        buffer4 = new StringBuilder(maxBufferLength);
        state = 8;
        recordCount = 0;
        index = 0;
        names = null;
        values = null;
        extras = null;
        filters = null;
        rootNode = null;
        current = new HtmlTagParser();
        rootNode = requestcontext2.getParentNode();
        initParts();
        parseStream(inputstream, 4);
    }

    public DocumentSettings getSettings()
    {
        return rootNode;
    }

    public void initParts()
    {
        Vector vector = document.getChildren(4);
        int i = vector.size();
        SearchRecord searchrecord = null;
        Class class1 = null;
        for(int j = 0; j < i; j++)
        {
            class1 = vector.elementAt(j).getClass();
            try
            {
                if(class1 != Class.forName("app.search.h"))
                {
                    if(class1 == Class.forName("app.search.SearchRecord"))
                    {
                        searchrecord = (SearchRecord)vector.elementAt(j);
                        if(searchrecord.getQuery().equals(descriptionStartTagKey))
                        {
                            names = searchrecord.getPhrases();
                            recordCount = names.size();
                            continue;
                        }
                        if(searchrecord.getQuery().equals(descriptionStartAttribValueKey))
                        {
                            values = searchrecord.getWords();
                            extras = searchrecord.getPhrases();
                            continue;
                        }
                        if(searchrecord.getQuery().equals(descriptionDesIgnoreKey))
                            filters = searchrecord.getPhrases();
                    } else
                    if(isDebugEnabled())
                        logMessage(0, "Unknown Class");
                }
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                if(isDebugEnabled())
                    classnotfoundexception.printStackTrace();
            }
        }

    }

    public int handleToken(int i, StringBuilder buffer1, StringBuilder buffer2, StringBuilder buffer3)
    {
        current.clear();
        if(buffer2.length() == 0)
        {
            return 0;
        } else
        {
            current.parseTags(buffer1, buffer2);
            handleResult(current, buffer1, buffer3, i);
            return 0;
        }
    }

    public boolean handleResult(HtmlTagParser htmltagparser, StringBuilder buffer, StringBuilder buffer1, int i)
    {
        if(state == 2 && !buffer.equals(tagScript))
            if(StringUtils.containsExact(inlineTags, buffer))
                appendTag(buffer1, buffer, i);
            else
                appendTag(buffer1, null, 3);
        if(findMatch(buffer, htmltagparser, i, names, values, extras))
            state = 2;
        return true;
    }

    public boolean shouldEmitTag(StringBuilder buffer, StringBuilder buffer1, int i)
    {
        if(buffer4.length() > maxBufferLength)
            return false;
        if(!StringUtils.startsWithAny(filters, buffer))
            buffer4.append(buffer);
        if(buffer4.length() > maxBufferLength)
            state = 8;
        if(isDebugEnabled())
            logMessage(0, (new StringBuilder(256)).append("buildDes     ").append(buffer4).append(":   :").append(buffer).append(":   :").append(buffer1).append(":   :").append(i).toString());
        return true;
    }

    public boolean findMatch(StringBuilder buffer, HtmlTagParser htmltagparser, int i, Vector vector, Vector vector1, Vector vector2)
    {
        boolean flag = false;
        // Resumes the search at the last matched position
        for(int j = index; j < vector.size(); j++)
        {
            if(matchAndDispatch(buffer, (StringBuilder)vector.get(j), htmltagparser, (StringBuilder)vector1.get(j), (StringBuilder)vector2.get(j)))
            {
                index = j;
                flag = true;
                break;
            }
        }
        return flag;
    }

    public int finishParse()
    {
        int i = 0;
        if(isDebugEnabled())
            logMessage(0, (new StringBuilder(256)).append("saveResults     ").append(document.getName()).append("    ").append(context2.getParentNode().getLabel()).append("    ").append(buffer4).toString());
        if(buffer4.length() > 0)
            context2.getParentNode().findEngine(document).setValue(buffer4);
        else
        	i=2;
        return i;
    }

    private int maxBufferLength;
    private StringBuilder buffer4;
    private int state;
    private int recordCount;
    private int index;
    private Vector names;
    private Vector values;
    private Vector extras;
    private Vector filters;
    private DocumentSettings rootNode;
    private HtmlTagParser current;

}
