package app.search;

import java.util.Vector;

/**
 * Attribute parser for one tag: splits the raw tag into "name=value" chunks.
 * Names come back as the canonical TagBase attribute StringBuilders, values without their quotes.
 */
public class HtmlTagParser extends Text {
	/**
	 * Reused for every tag. getAttributeChunks returns this live vector, which the next parseTags
	 * clears.
	 */
	private final Vector chunks = new Vector(8, 8);

	public void clear() {
		chunks.clear();
	}

	/** Splits rawTag ("<name attr=value ...>") into its attribute chunks. */
	public void parseTags(StringBuilder tagName, StringBuilder rawTag) {
		clear();
		// Skips '<', any '/' and the tag name. With no '<' at all, scanning starts at 0.
		int i = rawTag.indexOf("<") + 1, len = rawTag.length();
		while (i < len && rawTag.charAt(i) == '/')
			i++;
		while (i < len && !Character.isWhitespace(rawTag.charAt(i)) && rawTag.charAt(i) != '>')
			i++;
		StringBuilder chunk = new StringBuilder(32);
		char quote = 0;
		for (; i < len; i++) {
			char c = rawTag.charAt(i);
			if (quote != 0) {
				chunk.append(c);
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
				chunk.append(c);
			} else if (Character.isWhitespace(c) || c == '>' || c == '/' && rawTag.indexOf(">", i) == i + 1) {
				// a blank before or after '=' does not end the chunk
				int next = i + 1;
				while (next < len && Character.isWhitespace(rawTag.charAt(next)))
					next++;
				// Blanks are never stored, and a chunk stays open around '=', so "a = b" becomes
				// the chunk "a=b".
				if (chunk.length() > 0 && chunk.charAt(chunk.length() - 1) != '=' && (next >= len || rawTag.charAt(next) != '=')) {
					chunks.add(chunk);
					chunk = new StringBuilder(32);
				}
			} else
				chunk.append(c);
		}
		if (chunk.length() > 0)
			chunks.add(chunk);
	}

	/** The attribute chunks "name=value" of the last parsed tag. */
	public Vector getAttributeChunks() {
		return chunks;
	}

	/** The lower-case attribute name of a chunk (canonical where known), null if none. */
	public static StringBuilder normalizeName(StringBuilder chunk) {
		int eq = chunk.indexOf("=");
		String name = (eq < 0 ? chunk.toString() : chunk.substring(0, eq)).trim().toLowerCase();
		if (name.length() == 0)
			return null;
		// Known names come back as the canonical TagBase instance.
		StringBuilder known = (StringBuilder) knownAttributes.get(name);
		return known != null ? known : new StringBuilder(name);
	}

	/** The value of a chunk without quotes (empty if the attribute has none). */
	public static StringBuilder extractValue(StringBuilder chunk) {
		int eq = chunk.indexOf("=");
		StringBuilder value = new StringBuilder(eq < 0 ? "" : chunk.substring(eq + 1).trim());
		// Quotes are removed only as a matching pair around at least two characters; a lone quote
		// stays.
		if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'') && value.charAt(value.length() - 1) == value.charAt(0))
			value.deleteCharAt(value.length() - 1).deleteCharAt(0);
		return value;
	}

	/** The value of the attribute, or null if the tag does not have it. */
	public StringBuilder findValue(StringBuilder attrName) {
		// With a repeated attribute, the first occurrence wins.
		for (int i = 0; i < chunks.size(); i++) {
			StringBuilder chunk = (StringBuilder) chunks.get(i);
			StringBuilder name = normalizeName(chunk);
			if (name != null && StringUtils.equalsIgnoreCase(name, attrName))
				return extractValue(chunk);
		}
		return null;
	}

	/** Whether the tag has the attribute with this value (any value when value is null or empty). */
	public boolean hasAttribute(StringBuilder name, StringBuilder value) {
		StringBuilder found = findValue(name);
		// Compared ignoring case, against a copy of value passed through stripQuotes.
		return found != null && (value == null || value.length() == 0 || StringUtils.equalsIgnoreCase(found, stripQuotes(new StringBuilder(value), null)));
	}
}
