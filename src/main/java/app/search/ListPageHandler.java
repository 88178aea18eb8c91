package app.search;

public class ListPageHandler
  extends PageHandler {
  public ListPageHandler(Job context, Parser parser) {
    super(context, parser);
    if (valueList != null && valueList.size() == 0) {
      VectorUtils.padWithBuilders(valueList, startCount);
    }

    if (valueIndex != null && valueIndex.size() == 0) {
      VectorUtils.padWithBuilders(valueIndex, startCount);
    }
  }

  public boolean tryResult(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    if (tagType == 1) {
      return false;
    }
    if (valueList != null) {
      if (!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, null, null)) {
      return false;
    }

    parser.flushRecord(2);
    return true;
  }

  public void handleMatch(StringBuilder tag, HtmlTagParser attributes, int tagType) {
    setWindow(
        16);
  }

  public boolean tryRecord(StringBuilder tag, HtmlTagParser attributes) {
    if (valueList != null) {
      if (!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchAndDispatch(tag, (StringBuilder)nameList.get(index), attributes, null, null)) {
      return false;
    }

    if (getWindow() != 16) {
      parser.flushRecord(2);
      return false;
    }

    setWindow(2);
    return false;
  }
}
