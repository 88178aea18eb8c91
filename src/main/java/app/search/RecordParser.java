/*
 * Parses an engine's result page to collect a short description for the job's parent node. The
 * constructor reads start-tag, attribute and ignore phrase lists from the engine's children, then
 * parses the stream right away. Each token's attributes are read by HtmlTagParser; once a tag
 * matches a start pattern, state becomes 2 and later tags pass the text before them to appendTag.
 * shouldEmitTag appends text to description and drops state to 8 once it passes 256 characters,
 * and finishParse stores description on the parent's engine entry.
 */
package app.search;

import java.io.InputStream;
import java.util.Vector;

public class RecordParser extends EnginePageParser
{

    public RecordParser(InputStream in, Job context, EngineQueue queue)
    {
        super(context, queue);
        // The limit is checked both before and after appending, so description can exceed 256
        // characters by one appended piece.
        maxBufferLength = 256;
        description = new StringBuilder(maxBufferLength);
        state = 8;
        recordCount = 0;
        index = 0;
        startTags = null;
        attribNames = null;
        attribValues = null;
        ignoredStarts = null;
        page = null;
        tagAttributes = new HtmlTagParser();
        // Every field has to be set before parseStream, because parsing starts here inside the
        // constructor.
        page = context.getParentNode();
        initParts();
        parseStream(in, 4);
    }

    public DocumentSettings getSettings()
    {
        return page;
    }

    /**
     * Children of class ListHolder are skipped without a log entry, and other non-SearchRecord
     * classes are only logged. When several records share a key, the last one read sets the lists.
     */
    public void initParts()
    {
        Vector children = engine.getChildren(4);
        int size = children.size();
        SearchRecord record = null;
        Class childClass = null;
        for(int j = 0; j < size; j++)
        {
            childClass = children.elementAt(j).getClass();
            try
            {
                if(childClass != Class.forName("app.search.ListHolder"))
                {
                    if(childClass == Class.forName("app.search.SearchRecord"))
                    {
                        record = (SearchRecord)children.elementAt(j);
                        if(record.getQuery().equals(descriptionStartTagKey))
                        {
                            startTags = record.getPhrases();
                            // recordCount is the number of start-tag phrases.
                            recordCount = startTags.size();
                            continue;
                        }
                        if(record.getQuery().equals(descriptionStartAttribValueKey))
                        {
                            attribNames = record.getWords();
                            attribValues = record.getPhrases();
                            continue;
                        }
                        if(record.getQuery().equals(descriptionDesIgnoreKey))
                            ignoredStarts = record.getPhrases();
                    } else
                    if(isDebugEnabled())
                        logMessage(0, "Unknown Class");
                }
            }
            catch(ClassNotFoundException e)
            {
                if(isDebugEnabled())
                    e.printStackTrace();
            }
        }

    }

    public int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore)
    {
        tagAttributes.clear();
        // An empty raw tag is skipped; both paths return 0.
        if(rawTag.length() == 0)
        {
            return 0;
        } else
        {
            tagAttributes.parseTags(tag, rawTag);
            handleResult(tagAttributes, tag, textBefore, type);
            return 0;
        }
    }

    public boolean handleResult(HtmlTagParser attributes, StringBuilder tag, StringBuilder textBefore, int type)
    {
        // While in state 2, each tag other than tagScript adds the text before it: inline tags are
        // passed with their name and type, any other tag with null and code 3.
        if(state == 2 && !tag.equals(tagScript))
            if(StringUtils.containsExact(inlineTags, tag))
                appendTag(textBefore, tag, type);
            else
                appendTag(textBefore, null, 3);
        // The match test runs after appending, so the tag that first enters state 2 adds no text
        // for itself.
        if(findMatch(tag, attributes, type, startTags, attribNames, attribValues))
            state = 2;
        return true;
    }

    public boolean shouldEmitTag(StringBuilder text, StringBuilder tagName, int code)
    {
        // Example: a 250-character description plus 20 characters grows to 270 and sets state 8,
        // and every later call returns false without appending.
        if(description.length() > maxBufferLength)
            return false;
        if(!StringUtils.startsWithAny(ignoredStarts, text))
            description.append(text);
        if(description.length() > maxBufferLength)
            state = 8;
        if(isDebugEnabled())
            logMessage(0, (new StringBuilder(256)).append("buildDes     ").append(description).append(":   :").append(text).append(":   :").append(tagName).append(":   :").append(code).toString());
        return true;
    }

    /**
     * Names and values are read at the same positions as tags, so they need at least as many
     * entries as tags.
     */
    public boolean findMatch(StringBuilder tag, HtmlTagParser attributes, int type, Vector tags, Vector names, Vector values)
    {
        boolean found = false;
        // Resumes the search at the last matched position
        for(int j = index; j < tags.size(); j++)
        {
            if(matchesTag(tag, (StringBuilder)tags.get(j), attributes, (StringBuilder)names.get(j), (StringBuilder)values.get(j)))
            {
                index = j;
                found = true;
                break;
            }
        }
        return found;
    }

    public int finishParse()
    {
        int result = 0;
        if(isDebugEnabled())
            logMessage(0, (new StringBuilder(256)).append("saveResults     ").append(engine.getName()).append("    ").append(job.getParentNode().getLabel()).append("    ").append(description).toString());
        // Returns 0 when a description was stored and 2 when none was found.
        if(description.length() > 0)
            job.getParentNode().findEngine(engine).setValue(description);
        else
        	result=2;
        return result;
    }

    private int maxBufferLength;
    private StringBuilder description;
    private int state;
    private int recordCount;
    private int index;
    private Vector startTags;
    private Vector attribNames;
    private Vector attribValues;
    private Vector ignoredStarts;
    private DocumentSettings page;
    private HtmlTagParser tagAttributes;

}
