package app.search;

/**
 * Base of the page records: paths handed out as copies while mode is not 0.
*/
public class PageRecord extends BaseRecord
{
  protected int mode = 0;

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * Returns a new builder so callers cannot change the stored path; null stays null.
   */
  public static StringBuilder copyPath(StringBuilder path)
  {
    if (path == null)
    {
      return null;
    }
    return new StringBuilder(path);
  }
}
