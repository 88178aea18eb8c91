/*
 * Checked exception for a failed download, with an optional message.
 */
package app.search;

public class DownloadException
    extends Exception {
  /**
   * Leaves the message null.
   */
  public DownloadException() {
  }

  public DownloadException(String message) {
    super(message);
  }

}
