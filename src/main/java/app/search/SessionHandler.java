package app.search;

import java.io.InputStream;
import java.util.Vector;

public class SessionHandler extends BaseParser2 {
	private StringBuilder sessionTag=null;
	private StringBuilder sessionAttribName=null;
	private StringBuilder sessionValue=null;
	private StringBuilder sessionIdAttrib=null;
	private SearchRecord sessionRecord =null;
	private DocumentSettings sessionTarget=null;
	private HtmlTagParser sessionBuffer =new HtmlTagParser();

	public SessionHandler(InputStream input,RequestContext2 job, EngineQueue queue){
		super(job,queue);
		sessionTarget=job.getParentNode();
		loadSessionFields();
		parseStream(input,4);
	}
	@Override
	public DocumentSettings getSettings(){
		return sessionTarget;
	}

	public void loadSessionFields(){
		Vector vNodesToProcess = this.document.getChildren(5);
	    int iNodesToProcess = vNodesToProcess.size();
		Class cls;
	    for(int i=0;i<iNodesToProcess;i++){
	    	cls = (vNodesToProcess.elementAt(i)).getClass();
	    	try {
		    	if(cls == Class.forName("app.search.h")){}					
				else if (cls == Class.forName("app.search.SearchRecord")) {
					SearchRecord pattern =(SearchRecord)vNodesToProcess.elementAt(i);
					if (pattern.getQuery().equals(sessionTagKey)) {
						this.sessionTag=(StringBuilder)pattern.getPhrases().get(0);
					}else if (pattern.getQuery().equals(sessionAttribValueKey)) {
						this.sessionAttribName=(StringBuilder)pattern.getWords().get(0);
						this.sessionValue=(StringBuilder)pattern.getPhrases().get(0);
					}else if (pattern.getQuery().equals(sessionIdAttribValueKey)) {
						this.sessionIdAttrib=(StringBuilder)pattern.getWords().get(0);
						this.sessionRecord=pattern;
					}
			    }else{
					if(isDebugEnabled())
						logMessage(0,"Unknown Class");
				}
			} catch (ClassNotFoundException e1) {
				if(isDebugEnabled())
					e1.printStackTrace();
			}
		}
		if(isDebugEnabled()){
			logMessage(0,"init :sxSessionTag "+this.sessionTag+"  sxStrSessionAttrib "+this.sessionAttribName+"  sxStrSessionValue "+this.sessionValue+
					"  sxStrSessionIDAttrib "+this.sessionIdAttrib+"  sxStrSessionIDAttrib "+this.sessionIdAttrib);
		}
	}

	@Override
	public int handleToken(int tokenType, StringBuilder sbTag, StringBuilder sbTagValue, StringBuilder sbLastText){
		sessionBuffer.clear();
		if(sbTagValue.length()==0)
			return 0;

		if(!StringUtils.contentEquals(sessionTag, sbTag))
			return 0;

		sessionBuffer.parseTags(sbTag,sbTagValue);
		extractSessionId(sessionBuffer, sbTag,sbLastText,tokenType);

		return 0;
	}

	public boolean extractSessionId(HtmlTagParser thePatternToSearch, StringBuilder sbTag, StringBuilder sbLastText,int ctrlOfTagEntity) {

		if(!matchAndDispatch(sbTag,sessionTag,thePatternToSearch,sessionAttribName,sessionValue))
			return false;

		//extract SessionID Value
		StringBuilder sbId=sessionBuffer.findValue(sessionIdAttrib);

		if(sbId!=null){
			ValueHolder vh = new ValueHolder("");
			stripQuotes(sbId, vh);
			StringBuilder key=new StringBuilder(sessionValue);
			stripQuotes(key, vh);
			key.insert(0, "&");
			key.insert(key.length(), "=");
			Vector vTmp = this.document.getChildren(0);
			SearchRecord tmpRecord = this.document.findChild(vTmp,paramSesIdAttribValueKey);
			tmpRecord.setTag(sbId);
			if(isDebugEnabled())
				logMessage(0,"SxParseEngSessionID :"+sbId+tmpRecord.getTag());

			return true;
		}
		return false;
	}

	@Override
	public int finishParse(){
		ResultExtractor ref = (ResultExtractor) this.sink.getModelData();
		ref.removeEntry(this.context2.getParentNode(),null);
		return 0;
	}

	@Override
	public boolean shouldEmitTag(StringBuilder sbTag, StringBuilder sbTagValue, int tokenType){ 
		return false;
	}




}
