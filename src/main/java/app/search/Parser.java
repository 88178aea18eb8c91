package app.search;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * Capture HTML data such as Entity data, ordered by Page links
 */

public class Parser
    extends BaseParser2 {
  // Additional Fields
  private PageHandler handler2;

  private Vector secondaryTexts = new Vector(100, 10);
  private Vector primaryTexts = new Vector(100, 10);
  private Vector tertiaryTexts = new Vector(100, 10);

  private int recordIndex = 1; // Index of Item in Vectors
  private int recordStart;
  private Vector templates = null;
  private StringBuilder firstMatcher = null;
  private int templateLength = 0;
  private StringBuilder currentTemplate = new StringBuilder(8);
  private StringBuilder nextLinkPattern = null;
  private Vector requiredPattern = null;
  private Vector skipPattern = null;
  private Vector stopPattern = null;
  private Vector resetPattern = null;
  private boolean pendingSkip = false;
  private Vector endPattern = null;
  private boolean pendingEnd = false;
  private Vector templateLinks = null;
  private int currentLink = -1;
  private int maxRecords = -1;
  private int startOffset = 0;
  private int endOffset = 0;
  private StringBuilder currentValue = null;
  private StringBuilder currentUrl = null;

  private final int STATE_NONE = 0;
  private final int STATE_ONE = 1;
  private final int STATE_TWO = 2;
  private final int STATE_THREE = 3;

  private int pageType = STATE_NONE;

  private DocumentSettings resultSet = null;

  private HtmlTagParser valueBuffer = new HtmlTagParser();

  /**
   * Constructor
   */

  public Parser(RequestContext2 job, EngineQueue queue) {
    super(job, queue);
  }

  /**
   * Parse the Stream containing HTML data
   * @return int
   */

  public int parse(InputStream stream) {
    resultSet = context2.getParentNode();
    loadSettings();
    // Initialize PageHandler
    switch (pageType) {
      case STATE_ONE:
        handler2 = new ListPageHandler(context2, this);
        break;
      case STATE_TWO:
        handler2 = new LinkPageHandler(context2, this);
        break;
      case STATE_THREE:
        handler2 = new TagRule(context2, this);
        break;
      default:
        handler2 = new DefaultPageHandler(context2, this);
    }
    handler2.applyFilters(activeTags);
    if (templates != null && templates.size() > 0) {
      advanceTemplate();
    }
    recordStart = context2.getEffectiveDepth();
    int status = parseStream(stream, 4);
    return status;
  }

  @Override
  public DocumentSettings getSettings() {
    return resultSet;
  }

  /**
   * Retrieve Settings from the search objects of the document
   */

  public void loadSettings() {
    Vector v = document.getChildren(3);
    int size = v.size();
    Object obj = null;
    for (int a = 0; a < size; a++) {
      try {
        Class clzz = v.elementAt(a).getClass();
        if (clzz == Class.forName("app.search.h")) {
          continue; // Do nothing
        }
        if (clzz != Class.forName("app.search.SearchRecord")) {
          continue; // Do nothing
        }

        // Must be a search object
        SearchRecord sObj = (SearchRecord)v.elementAt(a);
        if (sObj.getQuery().equals(firstMatcherQuery)) {
          if (sObj.getPhrases().size() > 0) {
            firstMatcher = (StringBuilder)sObj.getPhrases().get(0);
          }
        }
        else if (sObj.getQuery().equals(ignoredQuery)) {
          continue; // Nothing to do
        }
        else if (sObj.getQuery().equals(requiredQuery)) {
          requiredPattern = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(skipQuery)) {
          skipPattern = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(stopQuery)) {
          stopPattern = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(resetQuery)) {
          resetPattern = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(endQuery)) {
          endPattern = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(templateLinksQuery)) {
          templateLinks = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(maxRecordsQuery)) {
          if (sObj.getPhrases().size() > 0) {
            maxRecords = Integer.parseInt(
                ( (StringBuilder)sObj.getPhrases().get(0)).toString());
          }
        }
        else if (sObj.getQuery().equals(templatesQuery)) {
          templates = sObj.getPhrases();
        }
        else if (sObj.getQuery().equals(nextLinkQuery)) {
          if (sObj.getPhrases().size() > 0) {
            nextLinkPattern = (StringBuilder)sObj.getPhrases().get(0);
          }
        }
        else if (sObj.getQuery().equals(listPageQuery)) {
          if (sObj.getPhrases().size() > 0) {
            pageType = STATE_ONE;
          }
        }
        else if (sObj.getQuery().equals(linkPageQuery)) {
          if (sObj.getPhrases().size() > 0) {
            pageType = STATE_TWO;
          }
        }
        else if (sObj.getQuery().equals(tablePageQuery)) {
          if (sObj.getPhrases().size() > 0) {
            pageType = STATE_THREE;
          }
        }
        else if (sObj.getQuery().equals(startOffsetQuery)) {
          if (sObj.getPhrases().size() > 0) {
            startOffset = Integer.parseInt(
                ( (StringBuilder)sObj.getPhrases().get(0)).toString());
          }
        }
        else if (sObj.getQuery().equals(endOffsetQuery)) {
          if (sObj.getPhrases().size() > 0) {
            endOffset = Integer.parseInt(
                ( (StringBuilder)sObj.getPhrases().get(0)).toString());
          }
        }
      }
      catch (ClassNotFoundException cnfe) {
        if (isDebugEnabled()) {
          cnfe.printStackTrace();
        }
        continue;
      }
    }
  }

  /**
   * Advance the Template used to filter the HTML
   */

  public void advanceTemplate() {
    int index = handler2.getIndex();
    currentTemplate.setLength(0);
    currentTemplate.append( (StringBuilder)templates.get(index));
    templateLength = currentTemplate.length();
    int temp = currentLink;
    if (templateLinks != null && index < templateLinks.size()) {
      currentLink = Integer.parseInt( ( (StringBuilder)templateLinks.get(index)).
                                     toString());
    }
    else {
      currentLink = temp;
    }
  }

  /**
   * Process the raw HTML data
   * @param tokenType int
   * @param token StringBuilder
   * @param rawToken StringBuilder
   * @param isTrimmed StringBuilder
   * @return int
   */

  @Override
  public int handleToken(int tokenType,
                         StringBuilder token,
                         StringBuilder rawToken,
                         StringBuilder isTrimmed) {
    // Retrieve strings values embedded tags
    valueBuffer.clear();

    if (rawToken.length() == 0) {
      return 0;
    }

    // Parse tags 1st, and values 2nd
    valueBuffer.parseTags(token, rawToken);

    // Filter only those interested in
    boolean found = handleTag(valueBuffer, token, isTrimmed, tokenType);

    if (handler2.getWindow() != 32 &&
        !handler2.validateResStart(isTrimmed)) {
      return 0;
    }

    return 0;
  }

  /**
   * Filters unwanted tags.
   * If tag is valid and unseen then value should be placed with Vectors
   * @param vBuff HtmlTagParser
   * @param token StringBuilder
   * @param rawToken StringBuilder
   * @param tokenType int
   * @return boolean
   */

  public boolean handleTag(HtmlTagParser vBuff,
                           StringBuilder token,
                           StringBuilder rawToken,
                           int tokenType) {
    // Detect commencement of entry
    if ( (handler2.getWindow() == 2 ||
          handler2.getWindow() == 4)
        && !token.equals(tagScript)) {
      if (StringUtils.containsExact(inlineTags, token)) {
        appendTag(rawToken, token, tokenType);
      }
      else {
        appendTag(rawToken, null, 3);
      }
    }

    if (!StringUtils.containsExact(activeTags, token)) {
      return false;
    }

    switch (tokenType) {
      case 1: {
        switch (handler2.getWindow()) {
          case 2:
          case 4:
            // Possible Link encountered
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                if (!followLink(rawToken)) {
                  emitPending(rawToken);
                }
              }
              else {
                emitPending(rawToken);
              }
              x.append(" ");
              currentValue = null;
              return true;
            }
            break;
          case 8:
            // Possible Link encountered
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                followLink(rawToken);
              }
            }
            break;
          case 32:
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                followLink(rawToken);
              }
            }
            return true;
        }
        // Handle tags
        handler2.parseResult(token, vBuff, tokenType);
        return true;
      }
      default: {
        // Retrieve URL Data to Obtain HREF
        if (tagAnchor.equals(token)) {
          currentValue = vBuff.findValue(this.attrHref);
          currentUrl = valueBuffer.findValue(attrOnMouseOver);
        }
        switch (handler2.getWindow()) {
          case 2:
            handler2.setWindow(4);
          case 4:
            if (handler2.tryResult(token, vBuff, tokenType)) {
              return true;
            }
            break;
          case 8:
            break;
          case 16:
            break;
          default: {
            handler2.matchRecordStart(token, vBuff, tokenType);
            // Retrieve URL from Anchor Address
            if (tagAnchor.equals(token)) {
              currentValue = vBuff.findValue(this.attrHref);
            }
            return true;
          }

        }
        // Process Result
        handler2.parseRecord(token, vBuff, tokenType);
        return true;
      }
    }
  }

  /**
   * Detects Settings requested for entry
   * @param tag StringBuilder
   * @param rawTag StringBuilder
   * @param tagType int
   * @return boolean
   */

  @Override
  public boolean shouldEmitTag(StringBuilder tag,
                               StringBuilder rawTag,
                               int tagType) {
    boolean ignoreThis = false;
    if (stopPattern != null && StringUtils.containsAny(stopPattern, tag)) {
      flushRecord(2); // Need to re-correct State, if found
      return false;
    }
    if (skipPattern != null && StringUtils.containsIgnoreCase(skipPattern, tag)
        || (firstMatcher != null && StringUtils.contentEquals(tag, firstMatcher))
        || (requiredPattern != null &&
            StringUtils.startsWithAny(requiredPattern, tag))
        || pendingSkip) {
      ignoreThis = true;
    }

    if (resetPattern != null && StringUtils.containsIgnoreCase(resetPattern, tag)) {
      pendingSkip = true;
      ignoreThis = true;
    }

    if (endPattern != null && StringUtils.containsIgnoreCase(endPattern, tag)) {
      pendingEnd = true;
    }

    if (ignoreThis) {
      // Ignore this record
    }
    else {
      x.append(tag);
    }

    return true;
  }

  /**
   * Resets the parser (ready for loading next URL)
   */

  public void flushRecord(int nextState) {
    StringUtils.trimInPlace(x);
    if (maxRecords != -1) {
      currentValue = extractUrl(x, maxRecords);
      emitTags(1);
    }
    int storyNumber = recordIndex + recordStart - 1;
    if (primaryTexts.size() == recordIndex) {
      // A Hit
      if (x.length() > 0) {
        addTag(2, x);
      }
      // Increment advance record index
      recordIndex++;
      // Pad out missing elements
      padLists();
    }
    else {
      // Assume there is no result for this URL
    }

    // Reset text buffer
    resetBuffer();

    if (templates != null) {
      currentTemplate.setLength(0);
      currentTemplate.append( (StringBuilder)templates.get(handler2.getIndex()));
    }

    handler2.setWindow(nextState); // Revert to a useable State
  }

  private void emitPending(StringBuilder rawToken) {
    int type = 1;
    if (currentValue == null || currentValue.length() == 0) {
      return; // Empty value can't be entered
    }
    if (pendingSkip || pendingEnd ||
        (requiredPattern != null && rawToken.length() > 0 &&
         StringUtils.startsWithAny(requiredPattern, rawToken))) {
      pendingSkip = false;
      pendingEnd = false;
      return;
    }
    if (firstMatcher != null && rawToken.indexOf(firstMatcher.toString()) == 0) {
      type = 3;
    }
    emitTags(type);
  }

  private void emitTags(int tagType) {
    char c;
    int type = 0;
    int gapCount = 0;
    for (int a = 0; a < templateLength; a++) {
      c = currentTemplate.charAt(a);
      switch (c) {
        case 'C': {
          // Add a Link
          if (!hasGap(tertiaryTexts) && tagType == 3) {
            // If the first Matcher Value, then check its URL
            type = 3;
          }
          else {
            return;
          }
          break;
        }
        case 'E': {
          // Cut the value where a second URL begins
          int nextHttp = currentValue.indexOf("http", 7);
          if (nextHttp > -1) {
            currentValue = trimAt(currentValue, nextHttp);
          }
          type = 1;
          break;
        }
        case 'I': {
          // Skip without adding
          type = -1;
          break;
        }
        case 'M': {
          if (currentUrl != null) {
            currentValue = normalizeUrl2(currentUrl);
            tagType = 4;
          }
          else {
            return;
          }
          // Continue as a primary link
        }
        case 'U':
        case 'X': {
          // Add a Link
          if (!hasGap(primaryTexts) && (tagType == 1 || tagType == 4)) {
            type = 1;
          }
          else {
            if (isDebugEnabled()) {
              logMessage(0, "Error!!! Returning " + currentValue);
            }
            return;
          }
          break;
        }
        // Error
        default: {
          if (isDebugEnabled()) {
            logMessage(0, "Unhandled Vector Type");
          }
          break;
        }
      }
      gapCount++;
      if (type == 0) {
        continue;
      }
      else if (type == -1) {
        break;
      }
      else {
        if (currentValue != null) {
          addTag(type, currentValue);
        }
        else {
          addTag(type, new StringBuilder(""));
        }
      }
      break; // Must break BEFORE the next iteration
    }

    // Rotate the template by the number of characters consumed
    for (int a = 0; a < gapCount; a++) {
      try {
        currentTemplate.append(currentTemplate.charAt(0));
      }
      catch (Exception e) {
      }
      currentTemplate.delete(0, 1);
    }
  }

  public boolean isMatching() {
    if (templates == null || !StringUtils.contentEquals(currentTemplate,
                           (StringBuilder)templates.get(handler2.getIndex()))) {
      return false;
    }

    if (currentValue == null) {
      return false;
    }

    return true;
  }

  private StringBuilder trimAt(StringBuilder value, int end) {
    return new StringBuilder(value.substring(0, end));
  }

  // A template's link entry takes the record's URL from the last one written in its description
  private void applyOffset(StringBuilder desc, StringBuilder url, int linkIndex) {
    StringBuilder last = extractLastUrl(desc, linkIndex);
    if (last != desc) {
      url.replace(0, url.length(), last.toString());
    }
  }

  private boolean hasGap(Vector v) {
    if (v.size() < recordIndex - 1) {
      return true;
    }
    return false;
  }

  private void addTag(int tagType, StringBuilder res) {
    switch (tagType) {
      case -1:
        break;
      case 1: {
        if (primaryTexts.size() >= recordIndex) {
          return;
        }
        res = resolveLink(baseName, basePath, res, false);
        primaryTexts.add(res);
        break;
      }
      case 3: {
        if (tertiaryTexts.size() >= recordIndex) {
          return;
        }
        res = resolveLink(baseName, basePath, res, false);
        tertiaryTexts.addElement(res);
        break;
      }
      case 2: {
        // Only 1 Secondary Item
        if (secondaryTexts.size() >= recordIndex ||
            primaryTexts.size() != recordIndex) {
          return;
        }
        if (currentLink >= 0) {
          applyOffset(res, (StringBuilder)primaryTexts.get(recordIndex - 1), currentLink);
        }
        secondaryTexts.add(new StringBuilder(res));
        break;
      }
      default:
        if (isDebugEnabled()) {
          logMessage(0, "Unhandled tag type " + tagType);
        }
    }
  }

  /**
   * Queue the link to the next result page
   */

  private boolean followLink(StringBuilder token) {
    if (currentValue == null || currentValue.length() == 0) {
      return false;
    }
    if (StringUtils.contentEquals(nextLinkPattern, token)) {
      // Get Link to next page
      StringBuilder nextUrl = new StringBuilder(resolveLink(baseName, basePath,
                                                     currentValue, false));
      // Prepare URL
      try {
        prepareUrl(nextUrl);
      }
      catch (MalformedURLException me) {
        // Nothing we can do except report the URL
        if (isDebugEnabled()) {
          logMessage(0,
                     "Error in getting Next Result " + nextUrl);
        }
        return false;
      }
      if (nextUrl.length() > 0) {
        context2.setPendingData(nextUrl);
        return true;
      }
    }
    return false;
  }

  private StringBuilder normalizeUrl2(StringBuilder a) {
    StringBuilder b = new StringBuilder(a);
    if (a.indexOf("'") > 0 && a.indexOf("'") < a.lastIndexOf("'")) { // Keep the text between the first and last quote
      b.delete(0, b.indexOf("'") + 1);
      b.delete(b.lastIndexOf("'"), b.length());
    }
    // See if URL is embedded in string
    if (b.indexOf("http") > -1) {
      if (b.indexOf("http") == 0) {
        return b;
      }
      // Remove redundant Text from Front of URL
      b.delete(0, b.indexOf("http"));
      return b;
    }
    else {
      // Possibly Relative address
      if (b.indexOf("//") == 0) {
        b.insert(0, "http:");
      }
      else if (b.indexOf("/") == 0) {
        b.insert(0, baseName);
      }
      else {
        b.insert(0, "http://");
      }
    }

    return b;
  }

  @Override
  public int finishParse() {
    // Ready to fill in data

    // Insert Values
    StringBuilder primary;
    int highIndex = primaryTexts.size();
    int nodeIndex = 0;
    padLists();

    if (highIndex == 0) {
      context2.setIndex(0);
      primary = new StringBuilder("");
      context2.setPendingData(primary);
      return 23;
    }

    for (int a = startOffset; a < highIndex - endOffset; a++) {
      primary = (StringBuilder)primaryTexts.get(a);
      try {
        if (primary == null || primary.length() <= 0) {
          continue;
        }

        Object t = ( (ResultExtractor)sink.getModelData()).
            getOrCreateEntry( (StringBuilder)primary,
                              (StringBuilder)secondaryTexts.get(a),
                              (StringBuilder)tertiaryTexts.get(a),
                              document,
                              recordStart + nodeIndex,
                              true,
                              true, sink.getModel());

        nodeIndex++; // a duplicate (t == null, merged into its entry) takes its rank too
      }
      catch (Exception e) {
        printException(e);
        return 2;
      }
    }
    if (isDebugEnabled()) {
      logMessage(0, "resAdded  " + nodeIndex +
                 "  recordSetStartNo  " + recordStart +
                 "  lsxGetOneURLData.getSxResEndNo()  " + context2.getTerminator());
    }

    if (nodeIndex == 0) {
      return 23;
    }
    context2.setAdjustedIndex(nodeIndex + recordStart);
    if (context2.getCount() > nodeIndex + recordStart) {
      return 1;
    }
    return 0;
  }

  private void padLists() {
    // Pad final Values
    int secondHigh = secondaryTexts.size();
    int highIndex = primaryTexts.size();
    int valueHigh = tertiaryTexts.size();
    if (secondHigh == highIndex && highIndex == valueHigh) {
      return;
    }

    StringBuilder temp;

    int largest = highIndex;
    if (secondHigh >= largest) {
      largest = secondHigh;
    }
    if (valueHigh > largest) {
      largest = valueHigh;
    }

    for (int a = highIndex; a < largest; a++) {
      temp = new StringBuilder("");
      primaryTexts.add(temp);
    }
    for (int a = secondHigh; a < largest; a++) {
      temp = new StringBuilder("");
      secondaryTexts.add(temp);
    }
    for (int a = valueHigh; a < largest; a++) {
      temp = new StringBuilder("");
      tertiaryTexts.add(temp);
    }
  }

  /**
   * Empty the entities for next iteration
   */

  public void resetBuffer() {
    x.setLength(0);
  }
}
