package app.search;

public class DefaultPageHandler
  extends PageHandler {
  public DefaultPageHandler(RequestContext2 _job, Parser _parser) {
    super(_job, _parser);

    if (valueList != null && valueList.size() == 0)
      VectorUtils.padWithBuilders(valueList, startCount);

    if (valueIndex != null && valueIndex.size() == 0)
      VectorUtils.padWithBuilders(valueIndex, startCount);
  }


  public boolean tryResult(StringBuilder key, HtmlTagParser cursor, int ruleId) {
    if (ruleId == 0 && key.equals(tagAnchor) &&
        parser.isMatching()) {
      parser.flushRecord(2);
      return true;
    }

    return false;
  }

  public void parseResult(StringBuilder key, HtmlTagParser cursor,
                          int ruleId) {
    if (consumeResStart(key)) {
      return;
    }

    buffer3.popTag(key, pageType);
  }

  public boolean tryRecord(StringBuilder key, HtmlTagParser cursor) {
    return false;
  }

  public void handleMatch(StringBuilder key, HtmlTagParser cursor, int ruleId) {
    setWindow(
        2);

    if (isDebugEnabled()) {
      logMessage(
          0,
          "Insite SxParseHelperNone funcCheckResStart");
    }
  }
}
