/*
 * Interns the tag names of the engine definition file, so that each name maps to exactly one
 * StringBuilder and code can compare tags by identity. Every constant below is created through
 * getOrCreateTag. Static fields are initialized in the order they are declared, so tagsByName has
 * to be declared above the constants; otherwise it would still be null when the first constant is
 * created. A later getOrCreateTag call with the same name returns the very object held by the
 * constant, so == holds between them.
 */
package app.search;

import java.util.Hashtable;
import java.util.Map;

/**
 * The tag names of the search engine definition file (AnkaSearchEngine.xml).
 * Tags are interned: every key below is the very object that
 * getOrCreateTag(tagsByName, name) hands out for its tag name in the file,
 * so keys are compared by identity.
 */
public class EngineTagNames extends Text {

    /**
     * Table that maps each name to its interned tag. With a capacity of 100 and Hashtable's
     * default load factor of 0.75, it holds 75 entries before rehashing, so the 49 constants below
     * fit. Hashtable takes no null keys, so a null name throws NullPointerException.
     */
    public static final Map tagsByName = new Hashtable(100);
    /**
     * A second table that getOrCreateTag can fill with the same interning rule; nothing in this
     * class puts entries into it.
     */
    public static final Map valueMap = new Hashtable(10);

    /**
     * Lookup and insert happen under one class-wide lock, whichever table is passed in. Two
     * threads that ask for a new name at the same time therefore get the same object. Example: the
     * first call with "tUrl" creates and stores a builder, and every later call returns that same
     * instance.
     */
    public static synchronized StringBuilder getOrCreateTag(Map table, String name) {
        // Keys are looked up by String equality; the value found is the shared builder.
        StringBuilder tag = (StringBuilder) table.get(name);
        // A builder is created only when the name is missing, and an existing entry is never
        // replaced, so the identity of a tag stays the same for good.
        if (tag == null) {
            tag = new StringBuilder(name);
            // The builder is stored before it is returned, so any caller after this one gets the
            // same object.
            table.put(name, tag);
        }
        // The caller gets the shared instance, not a copy; changing its text would change the tag
        // for every holder and would no longer match its key.
        return tag;
    }

    // engine header (read at start)
    public static final StringBuilder
        urlKey = getOrCreateTag(tagsByName, "tUrl"),
        ignoreEngGroupKey = getOrCreateTag(tagsByName, "tIgnoreEngGroup"),
        ignoreEngNickNameKey = getOrCreateTag(tagsByName, "tIgnoreEngNickName"),
        ignoreEngTestCommentKey = getOrCreateTag(tagsByName, "tIgnoreEngTestComment"),
        ignoreEngTestStringKey = getOrCreateTag(tagsByName, "tIgnoreEngTestString");

    // query URL (section 0, "Simp" 1)
    public static final StringBuilder
        searchStringKey = getOrCreateTag(tagsByName, "tSearchString"),
        simpSearchStringKey = getOrCreateTag(tagsByName, "tSimpSearchString"),
        resStartNoKey = getOrCreateTag(tagsByName, "tResStartNo"),
        noOfResToGetKey = getOrCreateTag(tagsByName, "tNoOfResToGet"),
        pageNoKey = getOrCreateTag(tagsByName, "tPageNo"),
        paramUsesEngineKey = getOrCreateTag(tagsByName, "tParamUsesEngine"),
        paramSpaceFillerKey = getOrCreateTag(tagsByName, "tParamSpaceFiller"),
        paramAttachCookieKey = getOrCreateTag(tagsByName, "tParamAttachCookie"),
        paramSesIdAttribValueKey = getOrCreateTag(tagsByName, "tParamSesIdAttribValue"),
        parsNextPageKey = getOrCreateTag(tagsByName, "tNextPage"); // paged by the link that tParsNextLink names

    // result page rules ("Pars", section 3)
    public static final StringBuilder
        parsResStartTagKey = getOrCreateTag(tagsByName, "tParsResStartTag"),
        parsResStartAttribValueKey = getOrCreateTag(tagsByName, "tParsResStartAttribValue"),
        parsResStartStringKey = getOrCreateTag(tagsByName, "tParsResStartString"),
        parsRecordSepTagKey = getOrCreateTag(tagsByName, "tParsRecordSepTag"),
        parsRecordSepAttribValueKey = getOrCreateTag(tagsByName, "tParsRecordSepAttribValue"),
        parsRecordEnclosedTagKey = getOrCreateTag(tagsByName, "tParsRecordEnclosedTag"),
        parsRecordEnclosedAttribValueKey = getOrCreateTag(tagsByName, "tParsRecordEnclosedAttribValue"),
        parsRecordStartTagKey = getOrCreateTag(tagsByName, "tParsRecordStartTag"),
        parsRecordStartAttribValueKey = getOrCreateTag(tagsByName, "tParsRecordStartAttribValue"),
        parsRecordEndTagKey = getOrCreateTag(tagsByName, "tParsRecordEndTag"),
        parsRecordEndAttribValueKey = getOrCreateTag(tagsByName, "tParsRecordEndAttribValue"),
        firstMatcherQuery = getOrCreateTag(tagsByName, "tParsFirstMatcher"),
        ignoredQuery = getOrCreateTag(tagsByName, "tParsIgnored"),
        requiredQuery = getOrCreateTag(tagsByName, "tParsRequired"),
        skipQuery = getOrCreateTag(tagsByName, "tParsSkip"),
        stopQuery = getOrCreateTag(tagsByName, "tParsStop"),
        resetQuery = getOrCreateTag(tagsByName, "tParsReset"),
        endQuery = getOrCreateTag(tagsByName, "tParsEnd"),
        templateLinksQuery = getOrCreateTag(tagsByName, "tParsTemplateLinks"),
        maxRecordsQuery = getOrCreateTag(tagsByName, "tParsMaxRecords"),
        templatesQuery = getOrCreateTag(tagsByName, "tParsTemplates"),
        nextLinkQuery = getOrCreateTag(tagsByName, "tParsNextLink"),
        listPageQuery = getOrCreateTag(tagsByName, "tParsListPage"),
        linkPageQuery = getOrCreateTag(tagsByName, "tParsLinkPage"),
        tablePageQuery = getOrCreateTag(tagsByName, "tParsTablePage"),
        startOffsetQuery = getOrCreateTag(tagsByName, "tParsStartOffset"),
        endOffsetQuery = getOrCreateTag(tagsByName, "tParsEndOffset");

    // description of a result taken from the page itself (section 4)
    public static final StringBuilder
        descriptionStartTagKey = getOrCreateTag(tagsByName, "tDescriptionStartTag"),
        descriptionStartAttribValueKey = getOrCreateTag(tagsByName, "tDescriptionStartAttribValue"),
        descriptionDesIgnoreKey = getOrCreateTag(tagsByName, "tDescriptionDesIgnore");

    // session page (section 5)
    public static final StringBuilder
        sessionUrlTypeKey = getOrCreateTag(tagsByName, "tSessionUrlType"),
        sessionTagKey = getOrCreateTag(tagsByName, "tSessionTag"),
        sessionAttribValueKey = getOrCreateTag(tagsByName, "tSessionAttribValue"),
        sessionIdAttribValueKey = getOrCreateTag(tagsByName, "tSessionIdAttribValue");
}
