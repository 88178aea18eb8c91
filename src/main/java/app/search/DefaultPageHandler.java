/*
 * A PageHandler that ends a result when an opening anchor tag appears while the parser reports a
 * match, flushing the record through the parser; it never recognizes record tags itself.
 */
package app.search;

public class DefaultPageHandler
  extends PageHandler {
  public DefaultPageHandler(Job context, Parser parser) {
    super(context, parser);

    // Only empty lists are padded, with startCount builders, so that later lookups by index find
    // an entry; null lists stay null.
    if (recordAttribNames != null && recordAttribNames.size() == 0)
      VectorUtils.padWithBuilders(recordAttribNames, startCount);

    if (recordAttribValues != null && recordAttribValues.size() == 0)
      VectorUtils.padWithBuilders(recordAttribValues, startCount);
  }


  public boolean tryResult(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    // Only tag type 0 is considered here, and the anchor ends a result only while a match is in
    // progress.
    if (tagType == 0 && tag.equals(tagAnchor) &&
        parser.isMatching()) {
      parser.flushRecord(2);
      return true;
    }

    return false;
  }

  public void parseResult(StringBuilder tag, HtmlTagParser attributes,
                          int tagType) {
    // If consumeResStart handles the tag, the tag tracker is left untouched; otherwise the tag is
    // popped with an empty string.
    if (consumeResStart(tag)) {
      return;
    }

    tagTracker.popTag(tag, emptyString);
  }

  public boolean tryRecord(StringBuilder tag, HtmlTagParser attributes) {
    return false;
  }

  public void handleMatch(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    // State 2 is set on every match, whatever the tag or tag type.
    setState(
        2);

    if (isDebugEnabled()) {
      logMessage(
          0,
          "Insite SxParseHelperNone funcCheckResStart");
    }
  }
}
