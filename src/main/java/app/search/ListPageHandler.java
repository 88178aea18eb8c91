package app.search;

public class ListPageHandler
  extends PageHandler {
  public ListPageHandler(Job _job, Parser _parser) {
    super(_job, _parser);
    if (valueIndex != null && valueIndex.size() == 0) {
      Filters.padWithBuilders(valueList, startCount);
    }

    if (valueList != null && valueList.size() == 0) {
      Filters.padWithBuilders(valueIndex, startCount);
    }
  }

  public boolean tryResult(StringBuilder key, Cursor2 cursor, int ruleId) {
    if (ruleId == 1) {
      return false;
    }
    if (valueList != null) {
      if (!parser.matchRecord(key, (StringBuilder)nameList.get(index), cursor, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!parser.matchRecord(key, (StringBuilder)nameList.get(index), cursor, null, null)) {
      return false;
    }

    parser.flushRecord(2);
    return true;
  }

  public void handleMatch(StringBuilder key, Cursor2 cursor, int ruleId) {
    setWindow(
        16);
  }

  public boolean tryRecord(StringBuilder key, Cursor2 cursor) {
    if (valueList != null) {
      if (!parser.matchRecord(key, (StringBuilder)nameList.get(index), cursor, (StringBuilder)valueList.get(index),
                              (StringBuilder)valueIndex.get(index))) {
        return false;
      }
    }
    else if (!parser.matchRecord(key, (StringBuilder)nameList.get(index), cursor, null, null)) {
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
