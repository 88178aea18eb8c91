/*
 * A PageHandler that matches record tags by name, and also by the attribute name and value at the
 * current index when attribute names are configured. tryResult flushes the record on a matching
 * tag that is not a closing tag, and handleMatch sets state 16. tryRecord reads that state:
 * directly after a match it moves to state 2 without flushing; otherwise it flushes. tryRecord
 * returns false in every case.
 */
package app.search;

public class ListPageHandler
  extends PageHandler {
  public ListPageHandler(Job context, Parser parser) {
    super(context, parser);
    if (recordAttribNames != null && recordAttribNames.size() == 0) {
      VectorUtils.padWithBuilders(recordAttribNames, startCount);
    }

    if (recordAttribValues != null && recordAttribValues.size() == 0) {
      VectorUtils.padWithBuilders(recordAttribValues, startCount);
    }
  }

  public boolean tryResult(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    // Closing tags (type 1) never end a result.
    if (tagType == 1) {
      return false;
    }
    // When names are present, the values list is read at the same index, so both lists need at
    // least index + 1 entries.
    if (recordAttribNames != null) {
      if (!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, (StringBuilder)recordAttribNames.get(index),
                              (StringBuilder)recordAttribValues.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, null, null)) {
      return false;
    }

    parser.flushRecord(2);
    return true;
  }

  public void handleMatch(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    setState(
        16);
  }

  public boolean tryRecord(StringBuilder tag, HtmlTagParser attributes) {
    if (recordAttribNames != null) {
      if (!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, (StringBuilder)recordAttribNames.get(index),
                              (StringBuilder)recordAttribValues.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchesTag(tag, (StringBuilder)recordTags.get(index), attributes, null, null)) {
      return false;
    }

    // In state 16 a matching record tag only switches to state 2; in any other state the pending
    // record is flushed and the state is left as it is.
    if (getState() != 16) {
      parser.flushRecord(2);
      return false;
    }

    setState(2);
    return false;
  }
}
