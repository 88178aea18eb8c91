package app.search;

import java.io.InputStream;
import java.nio.CharBuffer;

/**
 * HTML tokenizer base. The text is cut at every tag and handleToken is called once per tag with
 * type 0 (opening tag, comment, declaration) or 1 (closing tag), the lower-case tag name (the
 * TagBase constant for known tags, so identity comparisons work), the raw tag text from '<' to '>'
 * and the raw text before the tag (the contents of script and style elements arrive as the text
 * before their closing tag). Text after the last tag comes with an empty tag and raw tag.
 * A result other than 0 stops the parse and is returned.
 */
public abstract class BasePanel extends EngineTagNames {

	/**
	 * Global switch, shared by every parser instance.
	 */
	public static boolean traceEnabled = false;
	public static final StringBuilder resultsFooter = new StringBuilder("\n <!-- End of results after executing the javascript -->\n");
	public static final StringBuilder unresolvedLink = new StringBuilder("#");

	/** The reject flag for resolveLink/isLinkCandidate (reject script-like links). */
	private boolean rejectScriptLinks = true;

	/**
	 * The tag argument may be the shared TagBase instance from knownTags, so a handler must not
	 * modify it; doing so would change the tag for every later parse.
	 */
	public abstract int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore);

	/** The document being parsed. */
	public abstract DocumentSettings getSettings();

	/** Decodes the stream (charset of the page, default ISO-8859-1) into buffer and tokenizes it. */
	public int parseStream(InputStream in, int mode, StringBuilder buffer) {
		DocumentSettings page = getSettings();
		// With no settings or no charset on the page, the bytes are decoded as ISO-8859-1
		// (latin1Charset).
		String charset = page != null && page.getCharset() != null ? page.getCharset() : latin1Charset;
		FileUtils.readDecoded(in, charset, new byte[4096], CharBuffer.allocate(4096), buffer, null);
		return parseBuffer(buffer, true);
	}

	/** Tokenizes an in-memory buffer (second pass, script output); fromStream tells a buffer just read by parseStream. */
	public int parseBuffer(StringBuilder content, boolean fromStream) {
		int pos = 0, len = content.length();
		StringBuilder rawText = null;
		StringBuilder text = new StringBuilder(256);
		while (pos < len) {
			// Inside script or style, a '<' is skipped unless the next 2 + name length characters
			// are the closing tag, compared ignoring case. For rawText "script" that is the 8
			// characters "</script".
			int lt = content.indexOf("<", pos);
			// inside script/style only the closing tag ends the text
			while (rawText != null && lt > -1 && !content.substring(lt, Math.min(len, lt + 2 + rawText.length())).equalsIgnoreCase("</" + rawText))
				lt = content.indexOf("<", lt + 1);
			// No further tag: the rest of the content becomes the trailing text after the loop.
			if (lt < 0)
				break;
			char c = lt + 1 < len ? content.charAt(lt + 1) : ' ';
			// A '<' not followed by a letter, '/', '!' or '?' is literal text, as in "a < b". It
			// is kept in text, which keeps growing until the next real tag.
			if (!Character.isLetter(c) && c != '/' && c != '!' && c != '?') {
				text.append(content, pos, lt + 1);
				pos = lt + 1;
				continue;
			}
			int end = tagEnd(content, lt);
			text.append(content, pos, lt);
			int type = c == '/' ? 1 : 0;
			// A comment is named "!--". Other names stop at a blank, '>' or '/', so "<br/>" yields
			// "br".
			int nameEnd = lt + 1 + type;
			if (isComment(content, lt))
				nameEnd = lt + 4;
			else
				while (nameEnd < end && !Character.isWhitespace(content.charAt(nameEnd)) && content.charAt(nameEnd) != '>' && content.charAt(nameEnd) != '/')
					nameEnd++;
			// Lower-case so that the knownTags lookup returns the canonical instance.
			String name = content.substring(lt + 1 + type, nameEnd).toLowerCase();
			StringBuilder tag = (StringBuilder) knownTags.get(name);
			if (tag == null)
				tag = new StringBuilder(name);
			StringBuilder raw = new StringBuilder(content.substring(lt, end));
			int result = handleToken(type, tag, raw, text);
			if (result != 0)
				return result;
			// An opening script or style that is not self-closing switches to raw-text mode. Only
			// its own closing tag can reach the else branch while in that mode, and it clears the
			// mode.
			if (type == 0 && (tagScript.equals(tag) || tagStyle.equals(tag)) && !raw.toString().endsWith("/>"))
				rawText = tag;
			else if (type == 1)
				rawText = null;
			// A fresh builder for each token, because the handler receives text and may keep it.
			text = new StringBuilder(256);
			pos = end;
		}
		if (pos < len)
			text.append(content, pos, len);
		// Trailing text gets an empty tag and raw tag. If there is none, the result is 0.
		return text.length() > 0 ? handleToken(0, new StringBuilder(), new StringBuilder(), text) : 0;
	}

	private static boolean isComment(StringBuilder content, int lt) {
		return "<!--".contentEquals(content.subSequence(lt, Math.min(content.length(), lt + 4)));
	}

	/** End (exclusive) of the tag or comment starting at lt: the first '>' outside a quoted value. */
	private static int tagEnd(StringBuilder content, int lt) {
		int len = content.length();
		if (isComment(content, lt)) {
			int close = content.indexOf("-->", lt + 4);
			return close < 0 ? len : close + 3;
		}
		// A quote opens a value only after '=' (blanks ignored). An apostrophe in a bare word
		// therefore does not swallow the closing '>'.
		char quote = 0, last = 0;
		for (int i = lt + 1; i < len; i++) {
			char c = content.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '>')
				return i + 1;
			else if ((c == '"' || c == '\'') && last == '=')
				quote = c;
			if (!Character.isWhitespace(c))
				last = c;
		}
		// A tag or comment without its closing marker runs to the end of the content.
		return len;
	}

	public void setRejectScriptLinks(boolean reject) {
		rejectScriptLinks = reject;
	}

	public boolean isRejectScriptLinks() {
		return rejectScriptLinks;
	}

	/** Script text without its markup: tags and comment markers dropped. */
	public void stripMarkup(String script, StringBuilder out, boolean trim) {
		for (int i = 0; i < script.length(); i++) {
			if (script.startsWith("<!--", i) || script.startsWith("-->", i)) {
				// Skips the marker: the loop's i++ then lands just past it (4 characters for
				// "<!--", 3 for "-->").
				i += script.charAt(i) == '<' ? 3 : 2;
			} else if (script.charAt(i) == '<' && i + 1 < script.length() && (Character.isLetter(script.charAt(i + 1)) || script.charAt(i + 1) == '/')) {
				int close = script.indexOf('>', i);
				// i stops on '>' and the loop's i++ passes it. An unclosed tag drops the rest of
				// the script.
				i = close < 0 ? script.length() : close;
			} else
				out.append(script.charAt(i));
		}
		if (trim)
			StringUtils.trimInPlace(out);
	}

	/** Script text without its comments (line and block comments). */
	public void stripComments(String script, StringBuilder out, boolean trim) {
		for (int i = 0; i < script.length(); i++) {
			if (script.startsWith("//", i)) {
				int eol = script.indexOf('\n', i);
				// eol - 1 so that after i++ the newline itself is still copied and the following
				// lines stay separate.
				i = eol < 0 ? script.length() : eol - 1;
			} else if (script.startsWith("/*", i)) {
				int close = script.indexOf("*/", i + 2);
				i = close < 0 ? script.length() : close + 1;
			} else
				out.append(script.charAt(i));
		}
		if (trim)
			StringUtils.trimInPlace(out);
	}

	/** Tag equals wantedTag and (no attribute name given, or the tag has that attribute with that value). */
	public static boolean matchesTag(StringBuilder tag, StringBuilder wantedTag, HtmlTagParser attrs, StringBuilder attrName, StringBuilder attrValue) {
		// attrs is consulted only when attrName is non-empty, so it may be null otherwise.
		return StringUtils.contentEquals(tag, wantedTag) && (attrName == null || attrName.length() == 0 || attrs.hasAttribute(attrName, attrValue));
	}
}
