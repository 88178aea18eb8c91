/*
 * Holds one search query with its type, text and optional tag, plus word and phrase lists parsed
 * from "^"-separated text. Terms are looked up in knownTags when the query contains "Tag" and in
 * knownAttributes otherwise. A cached builder is reused when found, and an unknown term gets a new
 * one.
 */
package app.search;

import java.util.Vector;

/**
 * A search query with its word and phrase lists, each parsed
 * from a "^" separated string.
 */
public class SearchRecord extends Base
{
	private int type = 0;
	private StringBuilder query = null;
	private Vector wordList = null;
	private Vector phraseList = null;
	private StringBuilder tag = null;
	private static String TAG_MARKER = "Tag";
	private static String TERM_SEPARATOR = "^";
	
	public SearchRecord(int recordType, StringBuilder recordQuery, StringBuilder words, StringBuilder phrases)
	{
		type = recordType;
		query = recordQuery;
		boolean doTagging = false;
		// The test is case-sensitive and matches "Tag" anywhere in the query text.
		if (recordQuery.indexOf(TAG_MARKER) > -1)
			doTagging = true;
		wordList = parseTerms(words, doTagging);
		phraseList = parseTerms(phrases, doTagging);
	}

	public int getType()
	{
		return type;
	}

	public StringBuilder getQuery()
	{
		return query;
	}

	public Vector getWords()
	{
		return wordList;
	}

	public Vector getPhrases()
	{
		return phraseList;
	}

	public StringBuilder getTag()
	{
		return tag;
	}

	public void setTag(StringBuilder anotherTag)
	{
		tag = anotherTag;
	}

	/**
	 * Splits at each "^" and always adds the text after the last one, so "a^b" gives a and b, "a^"
	 * gives a and an empty term, and empty text gives one empty term. Only null gives an empty
	 * list.
	 */
	public static Vector parseTerms(StringBuilder terms, boolean doTagging)
	{
		int idx = 0;
		Vector list = new Vector(0,1);
		if (terms == null)
			return list;
		String data = terms.toString();
		idx = terms.indexOf(TERM_SEPARATOR);
		while (idx  > -1)
		{
			if (doTagging)
				list.addElement(cachedTagOrNew(data.substring(0, idx)));
			else
				list.addElement(cachedAttributeOrNew(data.substring(0, idx)));
			data = data.substring(idx + 1, data.length());
			idx = data.indexOf(TERM_SEPARATOR);
		}
		if (doTagging)
			list.addElement(cachedTagOrNew(data));
		else
			list.addElement(cachedAttributeOrNew(data));
		return list;
	}
	
	private static StringBuilder cachedTagOrNew(String key)
	{
		StringBuilder sb = (StringBuilder) knownTags.get(key);
		if (sb == null)
			return new StringBuilder(key);
		return sb;
	}

	private static StringBuilder cachedAttributeOrNew(String key)
	{
		StringBuilder sb = (StringBuilder) knownAttributes.get(key);
		if (sb == null)
			return new StringBuilder(key);
		return sb;
	}

}
