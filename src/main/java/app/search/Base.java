package app.search;

/**
 * Base of the engine definition classes: the tag names of the engine file
 * and the canonical tag and attribute names that parsed terms are interned to.
 */
public class Base extends EngineTagNames {
}
