/*
 * Parses an engine's page stream for a session id and stores it on the engine's session-id
 * parameter record. Before parsing starts, the constructor reads the tag name, the attribute name
 * and value filter, and the id attribute from the records that engine.getChildren(5) returns.
 * handleToken compares each tag against these fields and passes a matching tag's attributes to
 * extractSessionId, which writes the id into a record from engine.getChildren(0). finishParse
 * removes the job's parent-node entry from the result extractor, and shouldEmitTag lets no tag
 * through.
 */
package app.search;

import java.io.InputStream;
import java.util.Vector;

public class SessionHandler extends EnginePageParser {
	private StringBuilder sessionTag=null;
	private StringBuilder sessionAttribName=null;
	private StringBuilder sessionValue=null;
	private StringBuilder sessionIdAttrib=null;
	private SearchRecord sessionRecord =null;
	private DocumentSettings sessionTarget=null;
	private HtmlTagParser sessionBuffer =new HtmlTagParser();

	public SessionHandler(InputStream input,Job job, EngineQueue queue){
		super(job,queue);
		// The job's parent node is kept as the target that getSettings returns.
		sessionTarget=job.getParentNode();
		// The session fields are filled before parsing starts, because handleToken and
		// extractSessionId compare tags against them.
		loadSessionFields();
		parseStream(input,4);
	}
	@Override
	public DocumentSettings getSettings(){
		return sessionTarget;
	}

	public void loadSessionFields(){
		Vector children = this.engine.getChildren(5);
	    int size = children.size();
		Class childClass;
	    for(int i=0;i<size;i++){
	    	// Classes are compared exactly, so subclasses of SearchRecord fall into the
	    	// unknown-class branch; ListHolder children are skipped.
	    	childClass = (children.elementAt(i)).getClass();
	    	try {
		    	if(childClass == Class.forName("app.search.ListHolder")){}					
				else if (childClass == Class.forName("app.search.SearchRecord")) {
					SearchRecord record =(SearchRecord)children.elementAt(i);
					// A record's query key decides which field it fills, using only its first word
					// or phrase; a later record with the same key overwrites an earlier one.
					if (record.getQuery().equals(sessionTagKey)) {
						this.sessionTag=(StringBuilder)record.getPhrases().get(0);
					}else if (record.getQuery().equals(sessionAttribValueKey)) {
						this.sessionAttribName=(StringBuilder)record.getWords().get(0);
						this.sessionValue=(StringBuilder)record.getPhrases().get(0);
					}else if (record.getQuery().equals(sessionIdAttribValueKey)) {
						this.sessionIdAttrib=(StringBuilder)record.getWords().get(0);
						this.sessionRecord=record;
					}
			    }else{
					if(isDebugEnabled())
						logMessage(0,"Unknown Class");
				}
			} catch (ClassNotFoundException e) {
				if(isDebugEnabled())
					e.printStackTrace();
			}
		}
		if(isDebugEnabled()){
			logMessage(0,"init :sxSessionTag "+this.sessionTag+"  sxStrSessionAttrib "+this.sessionAttribName+"  sxStrSessionValue "+this.sessionValue+
					"  sxStrSessionIDAttrib "+this.sessionIdAttrib+"  sxStrSessionIDAttrib "+this.sessionIdAttrib);
		}
	}

	@Override
	public int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore){
		// The buffer is cleared on every token so attributes from an earlier tag never carry into
		// this one.
		sessionBuffer.clear();
		if(rawTag.length()==0)
			return 0;

		// Only tags whose name equals the configured session tag get their attributes parsed;
		// every path returns 0.
		if(!StringUtils.contentEquals(sessionTag, tag))
			return 0;

		sessionBuffer.parseTags(tag,rawTag);
		extractSessionId(sessionBuffer, tag,textBefore,type);

		return 0;
	}

	public boolean extractSessionId(HtmlTagParser attributes, StringBuilder tag, StringBuilder textBefore,int type) {

		// The inherited matchesTag decides whether the tag carries the configured attribute and
		// value; otherwise no id is taken.
		if(!matchesTag(tag,sessionTag,attributes,sessionAttribName,sessionValue))
			return false;

		//extract SessionID Value
		StringBuilder sessionId=sessionBuffer.findValue(sessionIdAttrib);

		if(sessionId!=null){
			ValueHolder quote = new ValueHolder("");
			// Surrounding quotes are stripped from the id before it is stored.
			stripQuotes(sessionId, quote);
			StringBuilder key=new StringBuilder(sessionValue);
			stripQuotes(key, quote);
			key.insert(0, "&");
			key.insert(key.length(), "=");
			// The id becomes the tag of the record in child list 0 whose key is
			// paramSesIdAttribValueKey.
			SearchRecord sessionIdParam = this.engine.findChild(this.engine.getChildren(0),paramSesIdAttribValueKey);
			sessionIdParam.setTag(sessionId);
			if(isDebugEnabled())
				logMessage(0,"SxParseEngSessionID :"+sessionId+sessionIdParam.getTag());

			return true;
		}
		return false;
	}

	@Override
	public int finishParse(){
		((ResultExtractor) this.sink.getModelData()).removeEntry(this.job.getParentNode(),null);
		return 0;
	}

	@Override
	public boolean shouldEmitTag(StringBuilder text, StringBuilder tagName, int code){ 
		return false;
	}




}
