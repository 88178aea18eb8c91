package app.search;

import java.util.Vector;

/**
 * A search query with its word and phrase lists, each parsed
 * from a "^" separated string.
 */
public class SearchRecord extends Base
{
	private int id = 0;
	private StringBuilder query = null;
	private Vector wordList = null;
	private Vector phraseList = null;
	private StringBuilder tag = null;
	private static String TAG_MARKER = "Tag";
	private static String TERM_SEPARATOR = "^";
	
	public SearchRecord(int sxId, StringBuilder qry, StringBuilder wl, StringBuilder sl)
	{
		id = sxId;
		query = qry;
		boolean doTagging = false;
		if (qry.indexOf(TAG_MARKER) > -1)
			doTagging = true;
		wordList = parseTerms(wl, doTagging);
		phraseList = parseTerms(sl, doTagging);
	}

	public int getId()
	{
		return id;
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
				list.addElement(cachedOrNew(data.substring(0, idx)));
			else
				list.addElement(cachedOrNewAlt(data.substring(0, idx)));
			data = data.substring(idx + 1, data.length());
			idx = data.indexOf(TERM_SEPARATOR);
		}
		if (doTagging)
			list.addElement(cachedOrNew(data));
		else
			list.addElement(cachedOrNewAlt(data));
		return list;
	}
	
	private static StringBuilder cachedOrNew(String key)
	{
		StringBuilder sb = (StringBuilder) tagCache.get(key);
		if (sb == null)
			return new StringBuilder(key);
		return sb;
	}

	private static StringBuilder cachedOrNewAlt(String key)
	{
		StringBuilder sb = (StringBuilder) attributeCache.get(key);
		if (sb == null)
			return new StringBuilder(key);
		return sb;
	}

}
