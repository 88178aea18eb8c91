/*
 * Turns one search engine result page into parallel lists of primary links, descriptions and
 * tertiary links, then passes them to the result model. parse reads the engine's SearchRecord
 * settings, picks a page handler by page type and streams the HTML through handleToken, which
 * passes each token to handleTag; the handler's state decides whether a tag starts a record,
 * collects its values or only looks for the next-page link. Links are routed by a template of
 * letter codes that rotates after each stored link, description text gathers in recordText until
 * flushRecord stores it, and recordIndex keeps the lists aligned so entry n of each belongs to one
 * record. finishParse pads the lists and creates one entry per non-empty link, ranked from the
 * job's start number.
 */
package app.search;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * Capture HTML data such as Entity data, ordered by Page links
 */

public class Parser
    extends EnginePageParser {
  // Additional Fields
  private PageHandler handler;

  /**
   * One entry per record, at position recordIndex - 1; addTag admits a value only while a list is
   * shorter than recordIndex, so each record gets at most one value per list.
   */
  private Vector secondaryTexts = new Vector(100, 10);
  private Vector primaryTexts = new Vector(100, 10);
  private Vector tertiaryTexts = new Vector(100, 10);

  /**
   * 1-based number of the record being built; flushRecord advances it only once the record has a
   * primary link.
   */
  private int recordIndex = 1; // Index of Item in Vectors
  /**
   * Rank of the first stored record, taken from the job in parse; finishParse numbers entries from
   * it.
   */
  private int recordStart;
  /**
   * Template strings, one per handler index; each character is a code read by emitTags (C, E, I,
   * M, U or X).
   */
  private Vector templates = null;
  private StringBuilder firstMatcher = null;
  /**
   * Fixed when a template is loaded; emitTags scans this many characters of the rotating copy.
   */
  private int templateLength = 0;
  /**
   * Working copy of the active template; emitTags rotates it, and advanceTemplate and flushRecord
   * restore it.
   */
  private StringBuilder currentTemplate = new StringBuilder(8);
  private StringBuilder nextLinkPattern = null;
  private Vector requiredPattern = null;
  private Vector skipPattern = null;
  private Vector stopPattern = null;
  private Vector resetPattern = null;
  /**
   * Set by a reset phrase; while set, record text is dropped, and the next emitPending with an
   * href discards its link and clears the flag.
   */
  private boolean pendingSkip = false;
  private Vector endPattern = null;
  /**
   * Set by an end phrase; makes the next emitPending with an href discard its link.
   */
  private boolean pendingEnd = false;
  private Vector templateLinks = null;
  /**
   * Position of the URL in the description that replaces the record's link, or -1 to keep the
   * anchor's href; set from templateLinks.
   */
  private int currentLink = -1;
  /**
   * -1 disables it; otherwise flushRecord passes it to extractUrl to take a link from the record
   * text.
   */
  private int maxRecords = -1;
  /**
   * Number of records left out at the front and at the back of the lists in finishParse.
   */
  private int startOffset = 0;
  private int endOffset = 0;
  /**
   * href of the latest anchor tag; cleared after it is used, so one href is stored at most once.
   */
  private StringBuilder currentValue = null;
  private StringBuilder mouseOverValue = null;

  /**
   * Page types set by loadSettings and used by parse to choose the handler; when several are
   * configured the last one read wins.
   */
  private final int PAGE_DEFAULT = 0;
  private final int PAGE_LIST = 1;
  private final int PAGE_LINK = 2;
  private final int PAGE_TABLE = 3;

  private int pageType = PAGE_DEFAULT;

  private DocumentSettings resultSet = null;

  /**
   * Reused for every token and cleared at the start of handleToken, so attribute values never
   * carry over to the next tag.
   */
  private HtmlTagParser valueBuffer = new HtmlTagParser();

  /**
   * Constructor
   */

  public Parser(Job job, EngineQueue queue) {
    super(job, queue);
  }

  /**
   * Parse the Stream containing HTML data
   * @return int
   */

  public int parse(InputStream stream) {
    // Settings load before the switch because they set pageType, and the handler must exist before
    // advanceTemplate, which reads handler.getIndex().
    resultSet = job.getParentNode();
    loadSettings();
    // Initialize PageHandler
    switch (pageType) {
      case PAGE_LIST:
        handler = new ListPageHandler(job, this);
        break;
      case PAGE_LINK:
        handler = new LinkPageHandler(job, this);
        break;
      case PAGE_TABLE:
        handler = new TagRule(job, this);
        break;
      default:
        handler = new DefaultPageHandler(job, this);
    }
    // The handler adds the tags it needs to activeTags; handleTag ignores later tokens not in that
    // list.
    handler.mergeTagsInto(activeTags);
    // Loads the first template so the first link can be routed.
    if (templates != null && templates.size() > 0) {
      advanceTemplate();
    }
    recordStart = job.getEffectiveStartNo();
    return parseStream(stream, 4);
  }

  @Override
  public DocumentSettings getSettings() {
    return resultSet;
  }

  /**
   * Retrieve Settings from the search objects of the engine
   */

  public void loadSettings() {
    // Each SearchRecord child supplies one setting, chosen by its query; a later record with the
    // same query overwrites an earlier one. Numeric settings use Integer.parseInt, so a
    // non-numeric phrase throws NumberFormatException out of this method.
    Vector children = engine.getChildren(3);
    int size = children.size();
    for (int a = 0; a < size; a++) {
      try {
        // The exact runtime class is compared, so subclasses of SearchRecord are skipped too.
        Class childClass = children.elementAt(a).getClass();
        if (childClass == Class.forName("app.search.ListHolder")) {
          continue; // Do nothing
        }
        if (childClass != Class.forName("app.search.SearchRecord")) {
          continue; // Do nothing
        }

        // Must be a search object
        SearchRecord record = (SearchRecord)children.elementAt(a);
        if (record.getQuery().equals(firstMatcherQuery)) {
          if (record.getPhrases().size() > 0) {
            firstMatcher = (StringBuilder)record.getPhrases().get(0);
          }
        }
        else if (record.getQuery().equals(ignoredQuery)) {
          continue; // Nothing to do
        }
        else if (record.getQuery().equals(requiredQuery)) {
          requiredPattern = record.getPhrases();
        }
        else if (record.getQuery().equals(skipQuery)) {
          skipPattern = record.getPhrases();
        }
        else if (record.getQuery().equals(stopQuery)) {
          stopPattern = record.getPhrases();
        }
        else if (record.getQuery().equals(resetQuery)) {
          resetPattern = record.getPhrases();
        }
        else if (record.getQuery().equals(endQuery)) {
          endPattern = record.getPhrases();
        }
        else if (record.getQuery().equals(templateLinksQuery)) {
          templateLinks = record.getPhrases();
        }
        else if (record.getQuery().equals(maxRecordsQuery)) {
          if (record.getPhrases().size() > 0) {
            maxRecords = Integer.parseInt(
                ( (StringBuilder)record.getPhrases().get(0)).toString());
          }
        }
        else if (record.getQuery().equals(templatesQuery)) {
          templates = record.getPhrases();
        }
        else if (record.getQuery().equals(nextLinkQuery)) {
          if (record.getPhrases().size() > 0) {
            nextLinkPattern = (StringBuilder)record.getPhrases().get(0);
          }
        }
        else if (record.getQuery().equals(listPageQuery)) {
          if (record.getPhrases().size() > 0) {
            pageType = PAGE_LIST;
          }
        }
        else if (record.getQuery().equals(linkPageQuery)) {
          if (record.getPhrases().size() > 0) {
            pageType = PAGE_LINK;
          }
        }
        else if (record.getQuery().equals(tablePageQuery)) {
          if (record.getPhrases().size() > 0) {
            pageType = PAGE_TABLE;
          }
        }
        else if (record.getQuery().equals(startOffsetQuery)) {
          if (record.getPhrases().size() > 0) {
            startOffset = Integer.parseInt(
                ( (StringBuilder)record.getPhrases().get(0)).toString());
          }
        }
        else if (record.getQuery().equals(endOffsetQuery)) {
          if (record.getPhrases().size() > 0) {
            endOffset = Integer.parseInt(
                ( (StringBuilder)record.getPhrases().get(0)).toString());
          }
        }
      }
      catch (ClassNotFoundException cnfe) {
        // A class that cannot be loaded only skips this child; the stack trace is printed in debug
        // mode.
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
    // The handler's index picks the template and, when templateLinks has an entry at that index,
    // the link position; otherwise currentLink keeps its earlier value. The index must lie within
    // templates, or Vector.get throws ArrayIndexOutOfBoundsException.
    int index = handler.getIndex();
    currentTemplate.setLength(0);
    currentTemplate.append( (StringBuilder)templates.get(index));
    // Taken before any rotation, so emitTags always scans the full template.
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
   * @param textBefore StringBuilder
   * @return int
   */

  @Override
  public int handleToken(int tokenType,
                         StringBuilder token,
                         StringBuilder rawToken,
                         StringBuilder textBefore) {
    // Retrieve strings values embedded tags
    valueBuffer.clear();

    // Empty raw tokens are ignored.
    if (rawToken.length() == 0) {
      return 0;
    }

    // Parse tags 1st, and values 2nd
    valueBuffer.parseTags(token, rawToken);

    // Filter only those interested in
    handleTag(valueBuffer, token, textBefore, tokenType);

    if (handler.getState() != 32 &&
        !handler.validateResStart(textBefore)) {
      return 0;
    }

    return 0;
  }

  /**
   * Filters unwanted tags.
   * If tag is valid and unseen then value should be placed with Vectors
   * @param attributes HtmlTagParser
   * @param token StringBuilder
   * @param textBefore StringBuilder
   * @param tokenType int
   * @return boolean
   */

  public boolean handleTag(HtmlTagParser attributes,
                           StringBuilder token,
                           StringBuilder textBefore,
                           int tokenType) {
    // Detect commencement of entry
    if ( (handler.getState() == 2 ||
          handler.getState() == 4)
        && !token.equals(tagScript)) {
      // In states 2 and 4 every token except script feeds the record text: inline tags keep their
      // name, any other tag is passed as null with type 3.
      if (StringUtils.containsExact(inlineTags, token)) {
        appendTag(textBefore, token, tokenType);
      }
      else {
        appendTag(textBefore, null, 3);
      }
    }

    // Only tags the handler registered go further; the others have already added their text above.
    if (!StringUtils.containsExact(activeTags, token)) {
      return false;
    }

    switch (tokenType) {
      // Token type 1: in states 2 and 4 an anchor is first tried as the next-page link and, if
      // that fails, its href is kept as a result link.
      case 1: {
        switch (handler.getState()) {
          case 2:
          case 4:
            // Possible Link encountered
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                if (!followLink(textBefore)) {
                  emitPending(textBefore);
                }
              }
              else {
                emitPending(textBefore);
              }
              // The space keeps the text of neighbouring links apart, and clearing currentValue
              // makes sure one href is used only once.
              recordText.append(" ");
              currentValue = null;
              return true;
            }
            break;
          // In state 8 only the next-page link is looked for, and the tag then still goes to
          // parseResult.
          case 8:
            // Possible Link encountered
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                followLink(textBefore);
              }
            }
            break;
          // State 32 only follows the next-page link and never reaches the handler.
          case 32:
            if (tagAnchor.equals(token)) {
              if (nextLinkPattern != null) {
                followLink(textBefore);
              }
            }
            return true;
        }
        // Handle tags
        handler.parseResult(token, attributes, tokenType);
        return true;
      }
      default: {
        // Retrieve URL Data to Obtain HREF
        if (tagAnchor.equals(token)) {
          currentValue = attributes.findValue(this.attrHref);
          mouseOverValue = valueBuffer.findValue(attrOnMouseOver);
        }
        switch (handler.getState()) {
          // No break: state 2 moves to 4 and falls through, so this same tag is tried as a result.
          case 2:
            handler.setState(4);
          case 4:
            if (handler.tryResult(token, attributes, tokenType)) {
              return true;
            }
            break;
          // States 8 and 16 skip tryResult and go straight to parseRecord.
          case 8:
            break;
          case 16:
            break;
          // Any other state is outside a record: the handler checks whether this tag starts one,
          // and nothing else is done.
          default: {
            handler.matchRecordStart(token, attributes, tokenType);
            // Retrieve URL from Anchor Address
            if (tagAnchor.equals(token)) {
              currentValue = attributes.findValue(this.attrHref);
            }
            return true;
          }

        }
        // Process Result
        handler.parseRecord(token, attributes, tokenType);
        return true;
      }
    }
  }

  /**
   * Detects Settings requested for entry
   * @param text StringBuilder
   * @param tagName StringBuilder
   * @param tagType int
   * @return boolean
   */

  @Override
  public boolean shouldEmitTag(StringBuilder text,
                               StringBuilder tagName,
                               int tagType) {
    // Returns false only when a stop phrase is found, after flushing the record and putting the
    // handler back in state 2; otherwise the text is added to the record unless a skip rule
    // matches.
    boolean ignoreThis = false;
    if (stopPattern != null && StringUtils.containsAny(stopPattern, text)) {
      flushRecord(2); // Need to re-correct State, if found
      return false;
    }
    // Text is dropped when it contains a skip phrase, equals firstMatcher exactly, starts with a
    // required phrase, or a reset is pending.
    if (skipPattern != null && StringUtils.containsIgnoreCase(skipPattern, text)
        || (firstMatcher != null && StringUtils.contentEquals(text, firstMatcher))
        || (requiredPattern != null &&
            StringUtils.startsWithAny(requiredPattern, text))
        || pendingSkip) {
      ignoreThis = true;
    }

    // A reset phrase drops this text and keeps dropping later text until emitPending clears
    // pendingSkip.
    if (resetPattern != null && StringUtils.containsIgnoreCase(resetPattern, text)) {
      pendingSkip = true;
      ignoreThis = true;
    }

    // An end phrase keeps the text; it only makes the next link be discarded.
    if (endPattern != null && StringUtils.containsIgnoreCase(endPattern, text)) {
      pendingEnd = true;
    }

    if (ignoreThis) {
      // Ignore this record
    }
    else {
      recordText.append(text);
    }

    return true;
  }

  /**
   * Resets the parser (ready for loading next URL)
   */

  public void flushRecord(int nextState) {
    // Example: with recordIndex 3 and three primary links, the trimmed text becomes the third
    // description, recordIndex becomes 4 and the lists are padded to equal length. With only two
    // primary links the text is thrown away and recordIndex stays 3, so the next record reuses the
    // slot.
    StringUtils.trimInPlace(recordText);
    // With maxRecords set, a link taken from the record text is stored as a primary link first, so
    // it can supply the hit tested below.
    if (maxRecords != -1) {
      currentValue = extractUrl(recordText, maxRecords);
      emitTags(1);
    }
    if (primaryTexts.size() == recordIndex) {
      // A Hit
      if (recordText.length() > 0) {
        addTag(2, recordText);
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

    // Restores the unrotated template for the handler's index, so the next record starts at its
    // first code.
    if (templates != null) {
      currentTemplate.setLength(0);
      currentTemplate.append( (StringBuilder)templates.get(handler.getIndex()));
    }

    handler.setState(nextState); // Revert to a useable State
  }

  private void emitPending(StringBuilder text) {
    int type = 1;
    // An anchor without an href stores nothing.
    if (currentValue == null || currentValue.length() == 0) {
      return; // Empty value can't be entered
    }
    // A pending reset or end, or text starting with a required phrase, uses up this link and
    // clears both flags.
    if (pendingSkip || pendingEnd ||
        (requiredPattern != null && text.length() > 0 &&
         StringUtils.startsWithAny(requiredPattern, text))) {
      pendingSkip = false;
      pendingEnd = false;
      return;
    }
    // Link text beginning with firstMatcher goes to the tertiary list (type 3); other links are
    // type 1.
    if (firstMatcher != null && text.indexOf(firstMatcher.toString()) == 0) {
      type = 3;
    }
    emitTags(type);
  }

  private void emitTags(int tagType) {
    char c;
    // Scans template codes until one decides: a code that stores or skips ends the scan, and an
    // unknown code is counted and passed over. Example: template "IU" skips the first link and
    // rotates to "UI", the next link is stored as primary and it rotates back, so links are kept
    // alternately.
    int type = 0;
    int consumed = 0;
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
            // Returning early leaves the template unrotated, so the next link meets the same code.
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
          // E stores the link as primary without the gap and token type checks that U and X make.
          type = 1;
          break;
        }
        case 'I': {
          // Skip without adding
          type = -1;
          break;
        }
        // M replaces the href with a URL taken from onmouseover, marks it type 4 and falls through
        // to the U and X check, so it is stored as a primary link.
        case 'M': {
          if (mouseOverValue != null) {
            currentValue = urlFromMouseOver(mouseOverValue);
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
      consumed++;
      if (type == 0) {
        continue;
      }
      else if (type == -1) {
        break;
      }
      else {
        // A null value is stored as an empty builder.
        if (currentValue != null) {
          addTag(type, currentValue);
        }
        else {
          addTag(type, new StringBuilder(""));
        }
      }
      // At most one value is stored per call.
      break; // Must break BEFORE the next iteration
    }

    // Rotate the template by the number of characters consumed
    for (int a = 0; a < consumed; a++) {
      try {
        currentTemplate.append(currentTemplate.charAt(0));
      }
      catch (Exception e) {
      }
      currentTemplate.delete(0, 1);
    }
  }

  public boolean isMatching() {
    // True only while the template is back at its start for the handler's index and an href is
    // waiting.
    if (templates == null || !StringUtils.contentEquals(currentTemplate,
                           (StringBuilder)templates.get(handler.getIndex()))) {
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
  private void takeUrlFromDescription(StringBuilder desc, StringBuilder url, int linkIndex) {
    // The result is compared by identity: only a different builder replaces the link, and the
    // replacement is made in place, so the entry already stored in primaryTexts changes.
    StringBuilder last = extractLastUrl(desc, linkIndex);
    if (last != desc) {
      url.replace(0, url.length(), last.toString());
    }
  }

  private boolean hasGap(Vector v) {
    // A gap means an earlier record lacks a value in this list. Example: recordIndex 3 with 1
    // entry is a gap; with 2 entries only the current record's slot is open.
    if (v.size() < recordIndex - 1) {
      return true;
    }
    return false;
  }

  private void addTag(int tagType, StringBuilder value) {
    // Types 1 and 3 are resolved against the page base and stored once per record; type 2, the
    // description, is stored once and only after the record's primary link; -1 stores nothing.
    switch (tagType) {
      case -1:
        break;
      case 1: {
        if (primaryTexts.size() >= recordIndex) {
          return;
        }
        value = resolveLink(baseName, basePath, value, false);
        primaryTexts.add(value);
        break;
      }
      case 3: {
        if (tertiaryTexts.size() >= recordIndex) {
          return;
        }
        value = resolveLink(baseName, basePath, value, false);
        tertiaryTexts.addElement(value);
        break;
      }
      case 2: {
        // Only 1 Secondary Item
        if (secondaryTexts.size() >= recordIndex ||
            primaryTexts.size() != recordIndex) {
          return;
        }
        // With a template link position set, the description may replace the primary link already
        // stored for this record.
        if (currentLink >= 0) {
          takeUrlFromDescription(value, (StringBuilder)primaryTexts.get(recordIndex - 1), currentLink);
        }
        // A copy is stored because recordText is cleared and reused after each record.
        secondaryTexts.add(new StringBuilder(value));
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

  private boolean followLink(StringBuilder linkText) {
    // Returns true only when the anchor text equals nextLinkPattern exactly and a resolved href is
    // queued on the job; false lets handleTag treat the href as a result link.
    if (currentValue == null || currentValue.length() == 0) {
      return false;
    }
    if (StringUtils.contentEquals(nextLinkPattern, linkText)) {
      // Get Link to next page
      StringBuilder nextUrl = new StringBuilder(resolveLink(baseName, basePath,
                                                     currentValue, false));
      // Prepare URL
      try {
        // If prepareUrl rejects the URL, nothing is queued.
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
        job.setPendingData(nextUrl);
        return true;
      }
    }
    return false;
  }

  private StringBuilder urlFromMouseOver(StringBuilder mouseOver) {
    StringBuilder url = new StringBuilder(mouseOver);
    if (mouseOver.indexOf("'") > 0 && mouseOver.indexOf("'") < mouseOver.lastIndexOf("'")) { // Keep the text between the first and last quote
      url.delete(0, url.indexOf("'") + 1);
      url.delete(url.lastIndexOf("'"), url.length());
    }
    // See if URL is embedded in string
    if (url.indexOf("http") > -1) {
      if (url.indexOf("http") == 0) {
        return url;
      }
      // Remove redundant Text from Front of URL
      url.delete(0, url.indexOf("http"));
      return url;
    }
    else {
      // Possibly Relative address
      if (url.indexOf("//") == 0) {
        url.insert(0, "http:");
      }
      else if (url.indexOf("/") == 0) {
        url.insert(0, baseName);
      }
      else {
        url.insert(0, "http://");
      }
    }

    return url;
  }

  @Override
  public int finishParse() {
    // Ready to fill in data

    // Insert Values
    StringBuilder primary;
    // Size is taken before padding, so records holding only a description or tertiary value beyond
    // the last primary link are never stored.
    int highIndex = primaryTexts.size();
    int nodeIndex = 0;
    // Padding lets secondaryTexts and tertiaryTexts be read at every index below highIndex.
    padLists();

    // An empty page resets the job index, sets empty pending data and returns 23.
    if (highIndex == 0) {
      job.setIndex(0);
      primary = new StringBuilder("");
      job.setPendingData(primary);
      return 23;
    }

    // Offsets trim both ends: with 10 links, startOffset 1 and endOffset 2, indices 1 to 7 are
    // used.
    for (int a = startOffset; a < highIndex - endOffset; a++) {
      primary = (StringBuilder)primaryTexts.get(a);
      try {
        // Empty links, including padding, are skipped and take no rank.
        if (primary == null || primary.length() <= 0) {
          continue;
        }

        ( (ResultExtractor)sink.getModelData()).
            getOrCreateEntry( primary,
                              (StringBuilder)secondaryTexts.get(a),
                              (StringBuilder)tertiaryTexts.get(a),
                              engine,
                              recordStart + nodeIndex,
                              true,
                              true, sink.getDownloader());

        nodeIndex++; // a duplicate (null returned, merged into its entry) takes its rank too
      }
      catch (Exception e) {
        printException(e);
        // Any failure stops storing and returns 2; entries made before it remain.
        return 2;
      }
    }
    if (isDebugEnabled()) {
      logMessage(0, "resAdded  " + nodeIndex +
                 "  recordSetStartNo  " + recordStart +
                 "  lsxGetOneURLData.getSxResEndNo()  " + job.getEndNo());
    }

    // Return codes: 23 when nothing was stored, 1 when the job's count exceeds the ranks reached,
    // 0 otherwise. Example: start 11 with 10 stored and count 50 sets the adjusted index to 21 and
    // returns 1.
    if (nodeIndex == 0) {
      return 23;
    }
    job.setAdjustedIndex(nodeIndex + recordStart);
    if (job.getCount() > nodeIndex + recordStart) {
      return 1;
    }
    return 0;
  }

  private void padLists() {
    // Pad final Values
    int secondHigh = secondaryTexts.size();
    int highIndex = primaryTexts.size();
    int valueHigh = tertiaryTexts.size();
    // Extends every list to the longest with empty builders; e.g. sizes 3, 2 and 1 all become 3.
    if (secondHigh == highIndex && highIndex == valueHigh) {
      return;
    }

    int largest = highIndex;
    if (secondHigh >= largest) {
      largest = secondHigh;
    }
    if (valueHigh > largest) {
      largest = valueHigh;
    }

    for (int a = highIndex; a < largest; a++) {
      primaryTexts.add(new StringBuilder(""));
    }
    for (int a = secondHigh; a < largest; a++) {
      secondaryTexts.add(new StringBuilder(""));
    }
    for (int a = valueHigh; a < largest; a++) {
      tertiaryTexts.add(new StringBuilder(""));
    }
  }

  /**
   * Empty the entities for next iteration
   */

  public void resetBuffer() {
    // Only the record text is cleared; the lists and recordIndex stay for finishParse.
    recordText.setLength(0);
  }
}
