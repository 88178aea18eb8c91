/*
 * Holds the shared bracket and separator text that cache file lines are built from, plus public
 * name, value, extra and date fields.
 */
package app.search;

import java.util.Date;

/**
 * Base record for cache file operations.
*/
public class CacheFileFormat extends BaseRecord
{
  /**
   * A "//" line used as the block separator in written cache files.
   */
  public static final StringBuilder COMMENT_PREFIX = new StringBuilder("//\n");
  public static final StringBuilder OPEN_BRACKET = new StringBuilder("[");
  public static final StringBuilder CLOSE_BRACKET = new StringBuilder("]");

  public StringBuilder name = null;
  public StringBuilder value = null;
  public StringBuilder extra = null;
  public Date date = null;
}
