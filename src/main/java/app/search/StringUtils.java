package app.search;

import java.util.Vector;

/**
 * Static helpers on StringBuilders (in-place edits, comparisons, Vector look-ups).
 */
public class StringUtils {

	public static StringBuilder trimInPlace(StringBuilder sb) {
		// Trailing blanks are removed first so the leading scan stops at the new end. An all-blank
		// builder ends up empty.
		int end = sb.length();
		while (end > 0 && Character.isWhitespace(sb.charAt(end - 1)))
			end--;
		sb.setLength(end);
		int start = 0;
		while (start < end && Character.isWhitespace(sb.charAt(start)))
			start++;
		sb.delete(0, start);
		return sb;
	}

	public static String copyContents(CharSequence sb) {
		return sb.toString();
	}

	public static StringBuilder replaceAll(StringBuilder target, CharSequence from, CharSequence to) {
		String f = from.toString(), t = to.toString();
		// An empty pattern would match at every index without end, so the target is returned
		// untouched.
		if (f.length() == 0)
			return target;
		// The next search starts after the inserted text, so a replacement that contains the
		// pattern is not scanned again. Example: replacing "a" with "aa" in "aa" gives "aaaa".
		for (int i = target.indexOf(f); i > -1; i = target.indexOf(f, i + t.length()))
			target.replace(i, i + f.length(), t);
		return target;
	}

	public static StringBuilder replaceFirst(StringBuilder target, CharSequence from, CharSequence to) {
		String f = from.toString();
		int i = target.indexOf(f);
		if (i > -1 && f.length() > 0)
			target.replace(i, i + f.length(), to.toString());
		return target;
	}

	public static String replaceAllInString(String s, String from, String to) {
		return s.replace(from, to);
	}

	public static boolean contentEquals(CharSequence a, CharSequence b) {
		// Any null gives false, even when both are null.
		return a != null && b != null && a.toString().contentEquals(b);
	}

	public static int compareContents(CharSequence a, CharSequence b) {
		// A null argument throws NullPointerException here.
		return a.toString().compareTo(b.toString());
	}

	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		return a != null && b != null && a.toString().equalsIgnoreCase(b.toString());
	}

	/** An element with the same characters. */
	public static boolean containsExact(Vector v, CharSequence value) {
		return findIndex(v, value.toString(), 0) > -1;
	}

	/** The value contains any element. */
	public static boolean containsAny(Vector v, CharSequence value) {
		return findIndex(v, value.toString(), 1) > -1;
	}

	/** The value contains any element, ignoring case. */
	public static boolean containsIgnoreCase(Vector v, CharSequence value) {
		return findIndex(v, value.toString().toLowerCase(), 2) > -1;
	}

	public static boolean containsString(Vector v, String value) {
		return findIndex(v, value, 0) > -1;
	}

	/** The value starts with any element. */
	public static boolean startsWithAny(Vector v, CharSequence value) {
		return findIndex(v, value.toString(), 3) > -1;
	}

	/** The element equal to the value (ignoring case), or null. */
	public static String findPrefix(Vector v, String value) {
		int i = findIndex(v, value.toLowerCase(), 4);
		return i < 0 ? null : String.valueOf(v.get(i));
	}

	public static Object findIgnoreCase(Vector v, CharSequence value) {
		int i = findIndex(v, value.toString().toLowerCase(), 4);
		return i < 0 ? null : v.get(i);
	}

	// mode 0 equals, 1 value contains element, 2 same ignoring case, 3 value starts with element, 4 equals ignoring case
	private static int findIndex(Vector v, String value, int mode) {
		// A null Vector matches nothing. Elements go through String.valueOf, so builders compare
		// by their text and a null element compares as "null".
		for (int i = 0; v != null && i < v.size(); i++) {
			String e = String.valueOf(v.get(i));
			if (mode == 2 || mode == 4)
				e = e.toLowerCase();
			// || binds tighter than ?:, so modes 0 and 4 test equality and mode 3 tests a prefix.
			// Every other mode, 1 and 2 included, tests containment, so an empty element matches
			// any value in modes 1 to 3.
			if (mode == 0 || mode == 4 ? value.equals(e) : mode == 3 ? value.startsWith(e) : value.indexOf(e) > -1)
				return i;
		}
		return -1;
	}

	public static int countToken(StringBuilder sb, String token) {
		int count = 0;
		// Occurrences are counted without overlap: "aa" occurs twice in "aaaa". An empty token
		// counts 0.
		for (int i = sb.indexOf(token); i > -1 && token.length() > 0; i = sb.indexOf(token, i + token.length()))
			count++;
		return count;
	}

	/** Lower-cases the builder in place, or a copy of it when copy is true. */
	public static StringBuilder lowerCase(StringBuilder sb, boolean copy) {
		String lower = sb.toString().toLowerCase();
		if (copy)
			return new StringBuilder(lower);
		sb.replace(0, sb.length(), lower);
		return sb;
	}

	/** The last n segments of sb separated by sep (all of it when there are fewer). */
	public static StringBuilder afterLast(StringBuilder sb, String sep, int n) {
		int i = sb.length();
		// Each step moves i to the separator before the current one. Example: "a/b/c" with "/" and
		// n=2 moves i through 5, 3 and 1, giving "b/c". With fewer separators i becomes -1 and the
		// whole text is copied.
		while (n-- > 0 && i > 0)
			i = sb.lastIndexOf(sep, i - 1);
		return new StringBuilder(i < 0 ? sb : sb.substring(i + sep.length()));
	}

	public static void splitIntoStrings(CharSequence src, String sep, Vector out) {
		split(src, sep, out, false);
	}

	public static void splitIntoBuilders(CharSequence src, String sep, Vector out) {
		split(src, sep, out, true);
	}

	private static void split(CharSequence src, String sep, Vector out, boolean builders) {
		// Each character of sep is a delimiter and empty tokens are dropped, so "a;;b" with ";"
		// gives "a" and "b". Tokens are appended, and out is not cleared first.
		java.util.StringTokenizer st = new java.util.StringTokenizer(src.toString(), sep);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			out.add(builders ? new StringBuilder(token) : token);
		}
	}

	public static void removeLineBreaks(StringBuilder sb) {
		replaceAll(replaceAll(sb, "\r", ""), "\n", "");
	}

	public static void removeTabs(StringBuilder sb) {
		replaceAll(sb, "\t", "");
	}

	public static StringBuilder replaceLineBreaksWithSpace(StringBuilder sb) {
		for (int i = 0; i < sb.length(); i++)
			if (sb.charAt(i) == '\r' || sb.charAt(i) == '\n')
				sb.setCharAt(i, ' ');
		return sb;
	}

	/** Trims whitespace at both ends but keeps one blank where there was any, so words of neighbouring texts stay apart. */
	public static StringBuilder trimKeepEdges(StringBuilder sb) {
		// The edges are recorded before trimming. An all-blank builder becomes empty with no blank
		// kept, and "  ab\n" gives " ab ".
		boolean lead = sb.length() > 0 && Character.isWhitespace(sb.charAt(0));
		boolean trail = sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1));
		trimInPlace(sb);
		if (sb.length() > 0) {
			if (lead)
				sb.insert(0, ' ');
			if (trail)
				sb.append(' ');
		}
		return sb;
	}

	/** Collapses runs of whitespace into one blank. */
	public static StringBuilder normalizeTag(StringBuilder sb) {
		// The scan runs backwards so that deleting at i+1 never shifts characters not yet visited.
		// Example: "a \t\nb" becomes "a b".
		for (int i = sb.length() - 1; i >= 0; i--)
			if (Character.isWhitespace(sb.charAt(i))) {
				sb.setCharAt(i, ' ');
				if (i + 1 < sb.length() && sb.charAt(i + 1) == ' ')
					sb.deleteCharAt(i + 1);
			}
		return sb;
	}
}
