/*
 * Holds the state of one search request: a URL copied from a parent DocumentSettings node, a range
 * of result numbers, the HTTP method, a retry count, cookies and a bound connection. init and
 * setup both begin with reset, and finish ends with reset, so one object can be filled, used and
 * cleared repeatedly. getUrlWithCookie splices a stored cookie value into the URL once per fill.
 * The static append helpers build bold-wrapped text naming the job's entry and URL for messages.
 */
package app.search;

public class Job extends Text
{
  private StringBuilder url = null;
  private ConfigNode urlSource = null;
  private int startNo = 1;
  public boolean primaryZero = false;
  private int endNo = 0;
  private int count = 0;
  private int index = 0;
  private StringBuilder pendingData = null;
  private Link connection = null;
  private DocumentSettings parentNode = null;
  private StringBuilder httpMethod = null;
  /**
   * Mode 0 makes appendEntry write the item itself for a last child; any other mode writes the
   * parent's parent name instead.
   */
  private int mode = 2;
  private int kind = 3;
  private int retries = 1;
  private boolean locked = false;
  private boolean cookieSet = false;
  private StringBuilder cookie = null;
  private boolean cookieAppended = false;

  /**
   * After reset, a non-null parent supplies a copy of its content as the URL and has this job
   * registered through attachJob; with a null parent the URL stays null.
   */
  public void init(StringBuilder httpMethod, DocumentSettings parentNode, int mode)
  {
    reset();
    setHttpMethod(httpMethod);
    this.parentNode = parentNode;
    if (parentNode != null)
    {
      setUrl(parentNode.getContent());
      parentNode.attachJob(this);
    }
    this.mode = mode;
  }

  public void setup(int startNo, int endNo, int count, ConfigNode urlSource, int kind, DocumentSettings parentNode)
  {
    // setup always uses getMethod and mode 0.
    init(getMethod, parentNode, 0);
    this.startNo = startNo;
    // A source that numbers results from 0 sets primaryZero, which shifts getEffectiveStartNo up
    // by one and setAdjustedIndex down by one.
    if ((urlSource != null) && (urlSource.getResultStartNo() == 0))
      this.primaryZero = true;
    this.index = startNo;
    this.endNo = endNo;
    this.count = count;
    this.urlSource = urlSource;
    this.kind = kind;
  }

  /**
   * count, locked and cookieSet are left as they are.
   */
  public void reset()
  {
    this.url = null;
    this.urlSource = null;
    this.startNo = 1;
    this.primaryZero = false;
    this.endNo = 0;
    this.index = 0;
    this.pendingData = null;
    this.parentNode = null;
    this.connection = null;
    this.httpMethod = null;
    this.mode = 2;
    this.kind = 3;
    this.retries = 1;
    this.cookie = null;
    this.cookieAppended = false;
  }

  public StringBuilder getUrlWithCookie()
  {
    // Inserts the cookie value stored under the source's key into the URL, once
    if ((getUrlSource() != null) && (getUrlSource().attachesCookie()) && (this.cookie != null) && (!this.cookieAppended))
    {
      // The flag is set before the key is searched for, so even when the key is absent no later
      // call tries again until reset.
      this.cookieAppended = true;
      StringBuilder key = this.urlSource.getCookieName();
      // Example: cookie "a=1; sid=42" and key "sid=" give start just past "sid=", no ';' follows,
      // so the value is "42" up to the end of the cookie.
      int start = this.cookie.indexOf(key.toString());
      if (start > -1)
      {
        start += key.length();
        int end = this.cookie.indexOf(";", start); // the last cookie has no separator after it
        StringBuilder value = new StringBuilder(this.cookie.substring(start, end > -1 ? end : this.cookie.length()));
        if (isDebugEnabled())
          logMessage(0, "getURL" + key + "  " + value);
        // The value goes right after the first occurrence of the key in the URL, so "q?sid="
        // becomes "q?sid=42"; the URL builder is changed in place and returned.
        int keyIndex = this.url.indexOf(key.toString());
        this.url.insert(keyIndex + key.length(), value);
      }
    }
    return this.url;
  }

  public void setUrl(StringBuilder value)
  {
    // Copied, so the cookie insertion never alters the parent's content.
    this.url = new StringBuilder(value);
  }

  public int getStartNo()
  {
    return this.startNo;
  }

  public ConfigNode getUrlSource()
  {
    return this.urlSource;
  }

  public int getIndex()
  {
    return this.index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  /**
   * Example: startNo 0 with primaryZero set gives 1.
   */
  public int getEffectiveStartNo()
  {
    if (this.primaryZero)
      return this.startNo + 1;
    return this.startNo;
  }

  /**
   * Example: value 5 with primaryZero set stores index 4.
   */
  public void setAdjustedIndex(int value)
  {
    if (this.primaryZero)
      this.index = (value - 1);
    else
      this.index = value;
  }

  public StringBuilder getPendingData()
  {
    return this.pendingData;
  }

  public void setPendingData(StringBuilder value)
  {
    this.pendingData = Text.encodeSpaces(value);
  }

  public DocumentSettings getParentNode()
  {
    return this.parentNode;
  }

  public void setParentNode(DocumentSettings parentNode)
  {
    this.parentNode = parentNode;
  }

  public StringBuilder getHttpMethod()
  {
    return this.httpMethod;
  }

  public void setHttpMethod(StringBuilder httpMethod)
  {
    this.httpMethod = httpMethod;
  }

  public Link getConnection()
  {
    return this.connection;
  }

  public void bindConnection(Link task, Object downloader)
  {
    // The write happens while holding the lock on the downloader's queue job list, ordering it
    // with other code synchronized on that list; the downloader must be a ResultDownloader or the
    // cast throws.
    synchronized (((ResultDownloader)downloader).getQueue().getJobs())
    {
      this.connection = task;
    }
  }

  public void finish(boolean notifyParent)
  {
    if ((notifyParent) && (this.parentNode != null))
      this.parentNode.setComplete(false);
    reset();
  }

  /**
   * True only when a parent exists and has no children left.
   */
  public boolean isLastChild()
  {
    if (this.parentNode == null)
      return false;
    if (this.parentNode.getChildCount() == 0)
      return true;
    return false;
  }

  public int getMode()
  {
    return this.mode;
  }

  public int getRetries()
  {
    return this.retries;
  }

  /**
   * retries starts at 1, so the first two calls return 11 and raise it to 2 and then 3; the third
   * returns 21 and clears cookieSet without touching retries.
   */
  public int retryOrFail()
  {
    if (this.retries >= 3)
    {
      setCookieSet(false);
      return 21;
    }
    this.retries += 1;
    return 11;
  }

  public int getKind()
  {
    return this.kind;
  }

  public int getEndNo()
  {
    return this.endNo;
  }

  public int getCount()
  {
    return this.count;
  }

  public boolean isLocked()
  {
    return this.locked;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public boolean isCookieSet()
  {
    return this.cookieSet;
  }

  public void setCookieSet(boolean cookieSet)
  {
    this.cookieSet = cookieSet;
  }

  public StringBuilder getCookie()
  {
    return this.cookie;
  }

  public void addCookie(StringBuilder value)
  {
    if (isDebugEnabled())
      logMessage(0, "Set Cookie " + value);
    // The first cookie is kept as the caller's own builder, and later ones are appended to it
    // after "; ", so "a=1" then "b=2" give "a=1; b=2".
    if (this.cookie == null)
      this.cookie = value;
    else
    {
      this.cookie.append(";");
      this.cookie.append(" ");
      this.cookie.append(value);
    }
  }

  public static StringBuilder appendSource(StringBuilder builder, Object item)
  {
    StringBuilder source;
    // An item that is neither a ResultExtractor nor a DocumentSettings must be a StringBuilder, or
    // the cast throws ClassCastException.
    if ((item instanceof ResultExtractor))
      source = ((ResultExtractor)item).getName();
    else if ((item instanceof DocumentSettings))
      source = ((DocumentSettings)item).getContent();
    else
      source = (StringBuilder)item;
    return appendWrapped(builder, source);
  }

  public static StringBuilder appendWrapped(StringBuilder builder, StringBuilder content)
  {
    builder.append(boldOpen);
    builder.append(content);
    builder.append(boldClose);
    return builder;
  }

  public StringBuilder appendUrl(StringBuilder builder)
  {
    // Reading the URL here can trigger the one-time cookie insertion.
    appendWrapped(builder, getUrlWithCookie());
    return builder;
  }

  public StringBuilder appendEntry(StringBuilder builder, Object item)
  {
    appendEntryTo(builder, item, isLastChild(), this.mode == 0, this.parentNode);
    return builder;
  }

  /**
   * A last child writes the item's name or the item itself when appendItem is true, otherwise the
   * name of the parent's parent; other entries write a ResultExtractor's name or a
   * DocumentSettings node's content. Each case ends with separator.
   */
  public static StringBuilder appendEntryTo(StringBuilder builder, Object item, boolean lastChild, boolean appendItem, DocumentSettings parentNode)
  {
    builder.append(boldOpen);
    if (lastChild)
    {
      if (appendItem)
        if ((item instanceof ResultExtractor))
          builder.append(((ResultExtractor)item).getName());
        else
          builder.append((StringBuilder)item);
      else
        builder.append(parentNode.getParent().getName());
    }
    else if ((item instanceof ResultExtractor))
      builder.append(((ResultExtractor)item).getName());
    else
      builder.append(((DocumentSettings)item).getContent());
    builder.append(boldClose);
    builder.append(separator);
    return builder;
  }

  public StringBuilder buildHeader(StringBuilder text, ResultDownloader downloader)
  {
    StringBuilder header = new StringBuilder(128);
    StringBuilder entry = new StringBuilder(80);
    StringBuilder location = new StringBuilder(80);
    header.append(text);
    // The entry is built from the downloader's current task, and the URL from this job.
    appendEntry(entry, downloader.getTask());
    appendUrl(location);
    return concatInto(entry, header, location);
  }
}
