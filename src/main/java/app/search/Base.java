package app.search;

import java.util.Hashtable;

/**
 * Base of the engine definition classes: the tag names of the engine file
 * and the canonical tag and attribute names that parsed terms are interned to.
 */
public class Base extends EngineTagNames {

    public static final Hashtable tagCache = knownTags;
    public static final Hashtable attributeCache = knownAttributes;

    public static StringBuilder threadGroupName = productName;
}
