/*
 * Runs JavaScript snippets in a headless HtmlUnit browser and captures any markup they write into
 * the page. The constructor gives the WebClient a MockWebConnection that serves an empty HTML page
 * for a fixed placeholder URL and an empty script for any other request, so requests are answered
 * locally. executeAndCollect runs a script in that page, and extractVisibleHtml turns the
 * resulting document into markup without its html, head and body tags. When it captures something
 * it calls resetDocument, so the next script starts from an empty document. isCompilableUnit and
 * hasSyntaxError use Rhino's Context directly to check script text without running it.
 */
package app.search;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.MockWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ScriptableObject;

public class HtmlUnitScriptRunner extends EngineTagNames {

	private final WebClient webClient;
	private final MockWebConnection mockConnection ;
	private static URL dummyUrl=null;
	private HtmlPage page;
	private ScriptableObject scriptScope;


	/**
	 * Substrings searched for in Rhino EvaluatorException messages to sort compile failures into
	 * structural syntax errors and other errors.
	 */
	private static String referenceErrorMarker;
	private static String typeErrorMarker;
	private static String missingOpenBraceMarker;
	private static String missingCloseBraceMarker;
	private static String missingSemicolonMarker;
	private static String syntaxErrorMarker;
	private static String unterminatedStringMarker;
	private static String wrappedMarker;
	private static String unexpectedEofMarker;
	private static String malformedXmlMarker;

	static {
	  	try {
			// Placeholder address that the mock connection answers with a blank page; a malformed
			// URL is only printed, which leaves dummyUrl null.
			dummyUrl = new URL("http://first");
		} catch (Exception e) {
			printException(e);
		}
		referenceErrorMarker="ReferenceError:";
		typeErrorMarker="TypeError:";
		missingOpenBraceMarker="missing {";
		missingCloseBraceMarker="missing }";
		missingSemicolonMarker="missing ;";
		syntaxErrorMarker="syntax error";
		unterminatedStringMarker="unterminated string literal";
		wrappedMarker="Wrapped";
		unexpectedEofMarker="Unexpected end of file";
		malformedXmlMarker="illegally formed XML syntax";
	  }
	
	public HtmlUnitScriptRunner(){
		this.webClient = new WebClient(BrowserVersion.INTERNET_EXPLORER_7_0);
		this.mockConnection = new MockWebConnection(webClient);

		// Turns HtmlUnit's logging off; the cast expects commons-logging to be backed by JDK
		// logging.
		Logger htmlUnitLogger = ((Jdk14Logger)LogFactory.getLog("com.gargoylesoftware.htmlunit")).getLogger();
		htmlUnitLogger.setLevel(Level.OFF);
		try{
			webClient.setJavaScriptEngine(new JavaScriptEngine(webClient));
			webClient.setJavaScriptEnabled(true);
			webClient.setCookiesEnabled(false);
			webClient.setRedirectEnabled(false);
		}catch (Exception e) {
			printException(e);
		}

		// Any request other than dummyUrl receives an empty 200 response typed as JavaScript.
		mockConnection.setDefaultResponse("", 200, "OK", "text/javascript");
		webClient.setWebConnection(mockConnection);

		try{
			mockConnection.setResponse(dummyUrl, "<html><body></body></html>");
			// The blank page is loaded once and reused for every script; page and scriptScope stay
			// null if this load fails.
			this.page = (HtmlPage) webClient.getPage(dummyUrl);
			this.scriptScope = page.getScriptObject();
		}catch (Exception e) {
			printException(e);
		}
	}

	public final boolean isCompilableUnit(String str) {
		// Each call enters and exits a Rhino Context on the calling thread around the check.
		Context cx = org.mozilla.javascript.Context.enter();
		boolean compilable = cx.stringIsCompilableUnit(str);
		Context.exit();
		return compilable;
	}

	// Returns true when compiling fails with one of the structural syntax errors below,
	// false when it compiles or fails with a reference, type or semicolon error.
	public final boolean hasSyntaxError(StringBuilder script, StringBuilder fileName) {
		// A message that matches none of the markers leaves the result false; for example
		// "unterminated string literal" gives true, while "missing ; before statement" gives
		// false.
		boolean syntaxError=false;
	 	try{
			// Line numbering starts at 1 so error positions count from the first line of the
			// script; the compiled script itself is discarded.
			Context.enter().compileString(script.toString(), fileName.toString(), 1, null);	
		}catch(EvaluatorException e){
			// Markers are tested in order, so a message holding both a reference marker and a
			// brace marker counts as no syntax error.
			if(e.getMessage().indexOf(referenceErrorMarker)>-1)
				return syntaxError;
			else if(e.getMessage().indexOf(missingSemicolonMarker)>-1)
				return syntaxError;
			else if(e.getMessage().indexOf(typeErrorMarker)>-1)
				return syntaxError;
			else if(e.getMessage().indexOf(missingOpenBraceMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(missingCloseBraceMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(syntaxErrorMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(unterminatedStringMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(wrappedMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(unexpectedEofMarker)>-1)
				syntaxError=true;
			else if(e.getMessage().indexOf(malformedXmlMarker)>-1)
				syntaxError=true;
		}catch(Exception ee){
			// Any exception other than an EvaluatorException is treated as a syntax error.
			syntaxError=true;
			printException(ee);
		}finally{
			// The finally block always exits the Context, and its return replaces the value
			// returned from the catch branches.
			Context.exit();
			return syntaxError;
		}
	}

	public boolean executeAndCollect(StringBuilder sbScript, StringBuilder sbCapturedWindowContent, StringBuilder sbFunctionCode)throws Exception {	
		// A null or whitespace-only script returns false without touching the page.
		String tmpScript=sbScript == null ? "" : sbScript.toString();
		if (sbScript == null || tmpScript.trim().length() == 0) {
			return false;
		}

		StringBuilder htmlFragment = null;

		try{
			// The script runs in the shared page, so DOM changes or globals it leaves behind carry
			// over to later calls until the document is reset.
			page.executeJavaScript(sbScript.toString());
			htmlFragment = extractVisibleHtml(page);
		}catch(Exception e){
			// Script failures reach the caller unchanged.
			throw e;
		}

		// True only when non-blank markup was produced; the capture buffer may be null, in which
		// case the result is only reported.
		if (htmlFragment != null && htmlFragment.toString().trim().length() != 0) {
			if (sbCapturedWindowContent != null) {
				sbCapturedWindowContent.append(htmlFragment);
			}
			return true;
		}

		return false;
	}

	public void resetDocument(){
		// Resets that share this runner's WebClient run one at a time.
		synchronized (webClient) {
			try {
				// Children are removed only when the html element still has a child element; head
				// and body are then added back so later scripts find an empty document.
				if (page.getDocumentHtmlElement().getAllHtmlChildElements().next()!= null) {
					page.getDocumentHtmlElement().removeAllChildren();
				}
				page.getDocumentHtmlElement().appendChildIfNoneExists("head");
				page.getDocumentHtmlElement().appendChildIfNoneExists("body");
			} catch (Exception e) {
				printException(e);
			}
		}
	}

	// Collects the page's markup without the html, head and body tags; null when the body is empty.
	public StringBuilder extractVisibleHtml(HtmlPage page){
		String wholeContent=null;
		int bodyEmptyContentPos=-1;

		StringBuilder html=null;
		StringBuilder chunk=null;

		wholeContent = page.asXml();
		// asXml writes an empty body as <body/>; finding it past the first character means the
		// scripts wrote nothing, so null is returned.
		bodyEmptyContentPos=wholeContent.indexOf("<body/>");
		if(bodyEmptyContentPos>0)
			return null;

		html = new StringBuilder(256);
		chunk = new StringBuilder(128);


		// Keeping the angle brackets as tokens splits the XML into "<", tag text, ">" and text
		// runs; whitespace-only tokens are skipped.
		StringTokenizer stringtokenizer = new StringTokenizer(wholeContent, "<>", true);
		while (stringtokenizer.hasMoreTokens()) {
			String token = stringtokenizer.nextToken();
			if (token.trim().length() == 0) { continue; }
			// A "<" flushes the pending text into the output and starts collecting a new tag in
			// chunk.
			if ("<".equals(token)) { html.append(chunk); chunk.setLength(0); }
			chunk.append(token);
			if (">".equals(token)) {
				// A complete tag is kept unless it is an html, head or body open or close tag; for
				// example "<body><p>hi</p></body>" drops "<body>", keeps "<p>", flushes "hi" at
				// the next "<", keeps "</p>", drops "</body>", giving "<p>hi</p>".
				if (!(chunk.indexOf("<html") != -1 || chunk.indexOf("</html") != -1 ||
						chunk.indexOf("<head") != -1 || chunk.indexOf("</head") != -1 ||
						chunk.indexOf("<body")!= -1 || chunk.indexOf("</body")!= -1)) {
					html.append(chunk);
				}
				chunk.setLength(0);
			}
		}

		// The page is cleared only when something was captured.
		StringUtils.trimInPlace(html);
		if (html.length() > 0) {
			resetDocument();
		}
		return html;
	}
}
