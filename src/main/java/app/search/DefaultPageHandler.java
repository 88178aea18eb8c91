package app.search;

public class DefaultPageHandler
  extends PageHandler {
  public DefaultPageHandler(Job _job, Parser _parser) {
    super(_job, _parser);

    if (valueIndex != null && valueIndex.size() == 0)
      Filters.padWithBuilders(valueList, startCount);

    if (valueList != null && valueList.size() == 0)
      Filters.padWithBuilders(valueIndex, startCount);
  }


  public boolean tryResult(StringBuilder key, Cursor2 cursor, int ruleId) {
    if (ruleId == 0 && key.equals(tagAnchor) &&
        parser.isMatching()) {
      parser.flushRecord(2);
      return true;
    }

    return false;
  }

  public void parseResult(StringBuilder key, Cursor2 cursor,
                          int ruleId) {
    if (consumeResStart(key)) {
      return;
    }

    buffer3.search(key, pageType);
  }

  public boolean tryRecord(StringBuilder key, Cursor2 cursor) {
    return false;
  }

  public void handleMatch(StringBuilder key, Cursor2 cursor, int ruleId) {
    setWindow(
        2);

    if (isDebugEnabled()) {
      logMessage(
          0,
          "Insite SxParseHelperNone funcCheckResStart");
    }
  }
}
