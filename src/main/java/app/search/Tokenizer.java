package app.search;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * StringTokenizer over a StringBuilder (or any text), with a look-ahead.
 */
public class Tokenizer {
	private final Vector tokens = new Vector();
	private int position = 0;

	public Tokenizer(CharSequence text, String delims, boolean returnDelims) {
		StringTokenizer st = new StringTokenizer(text.toString(), delims, returnDelims);
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
	}

	public boolean hasMoreTokens() {
		return position < tokens.size();
	}

	public String nextToken() {
		return (String) tokens.get(position++);
	}

	/** The next token without consuming it ("" at the end); skipBlank passes over whitespace-only tokens. */
	public String preview(boolean skipBlank) {
		for (int i = position; i < tokens.size(); i++)
			if (!skipBlank || ((String) tokens.get(i)).trim().length() > 0)
				return (String) tokens.get(i);
		return "";
	}
}
