/*
 * Builds a plain-text summary of a page and shows it in a dialog over the main frame. The summary
 * gives the URL, then the local copy and the last download time when they are set, then one line
 * for each section.
 */
package app.search;

import sxPk.SxUtils;

/**
 * Shows the properties of a page of the results tree.
*/
public class PageDialog extends SxUtils
{
  public void display(int mode, Object owner, DocumentSettings page, Object extra)
  {
    StringBuilder text = new StringBuilder("URL: ");
    text.append(page.getContent());
    if (page.getFilePath() != null)
    {
      text.append("\nLocal copy: ").append(page.getFilePath());
    }
    if (page.getLastChecked() != null)
    {
      text.append("\nLast downloaded: ").append(getDateFormat().format(page.getLastChecked()));
    }
    // Each section line reads: engine name, index in parentheses, section name, a dash, then the
    // value, for example "Engine (2): title - text".
    for (int i = 0; i < page.getSections().size(); i++)
    {
      PageSection section = (PageSection) page.getSections().elementAt(i);
      text.append("\n").append(section.getEngine().getName()).append(" (").append(section.getIndex()).append("): ");
      text.append(section.getName()).append(" - ").append(section.getValue());
    }
    Dialogs.showDialog(text.toString(), "Page Properties", getMainFrame());
  }
}
