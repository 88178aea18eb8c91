package app.search;

import java.io.File;

/**
 * Keeps the local copies of downloaded pages in step with the downloads.
*/
public class PageCache
{
  /**
   * A page download failed or was interrupted: drop the file saved for it.
  */
  public static void discardPage(DocumentSettings page)
  {
    page.refreshFile(true);
  }

  /**
   * A page was downloaded: when it changed, its result set has to be saved.
  */
  public static void storePage(DocumentSettings page, boolean changed)
  {
    // File.length gives 0 for a missing file; the cast to int does not hold sizes above 2 GB.
    page.setSize((int) new File(page.getFilePath().toString()).length());
    if (changed)
    {
      // Only changed pages touch the parent; an unchanged page leaves its state as it was.
      page.getParent().setState(1);
    }
  }
}
