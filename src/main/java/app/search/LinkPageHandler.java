package app.search;

/**
 * Handler of link pages: each record is enclosed in one tag (the record tag
 * and its attribute), so without a record end tag the record ends where the
 * record tag closes. Otherwise as TagRule.
 */
public class LinkPageHandler extends TagRule {

    public LinkPageHandler(Job context, Parser parser) {
        super(context, parser);
        // Runs after super has loaded the tags, so configured end tags are kept.
        if (endTags == null)
            endTags = recordTags;
    }
}
