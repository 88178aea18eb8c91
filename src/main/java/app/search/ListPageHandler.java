package app.search;

public class ListPageHandler
  extends PageHandler {
  public ListPageHandler(RequestContext2 _job, Parser _parser) {
    super(_job, _parser);
    if (valueList != null && valueList.size() == 0) {
      VectorUtils.padWithBuilders(valueList, startCount);
    }

    if (valueIndex != null && valueIndex.size() == 0) {
      VectorUtils.padWithBuilders(valueIndex, startCount);
    }
  }

  public boolean tryResult(StringBuilder key, HtmlTagParser cursor, int ruleId) {
    if (ruleId == 1) {
      return false;
    }
    if (valueList != null) {
      if (!BasePanel.matchAndDispatch(key, (StringBuilder)nameList.get(index), cursor, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchAndDispatch(key, (StringBuilder)nameList.get(index), cursor, null, null)) {
      return false;
    }

    parser.flushRecord(2);
    return true;
  }

  public void handleMatch(StringBuilder key, HtmlTagParser cursor, int ruleId) {
    setWindow(
        16);
  }

  public boolean tryRecord(StringBuilder key, HtmlTagParser cursor) {
    if (valueList != null) {
      if (!BasePanel.matchAndDispatch(key, (StringBuilder)nameList.get(index), cursor, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!BasePanel.matchAndDispatch(key, (StringBuilder)nameList.get(index), cursor, null, null)) {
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
