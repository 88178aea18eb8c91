/*
 * Saves each result set to its own cache file as soon as it is constructed. The work is done in
 * the constructor. For each set it writes a header, then one block per entry and one block per
 * section. Each line is a bracketed numeric token and its text, and blocks are split by "//"
 * lines. The writer field is shared by the private write helpers and only holds a stream while one
 * file is being written.
 */
package app.search;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Writes result sets to their cache files.
*/
public class ResultViewer extends CacheFileFormat
{
  private BufferedWriter writer = null;
  
  /**
   * Constructor
   * @param results A vector containing the result sets to be saved.
  */
  public ResultViewer(Vector results)
  {
    ResultExtractor resultSet = null;
    PageSection section = null;
    DocumentSettings entry = null;
    int size = results.size();
    for (int i = 0; i < size; i++)
    {
      resultSet = (ResultExtractor)results.get(i);
      StringBuilder msg = new StringBuilder("Unable to save cache file ");
      msg.append(resultSet.getFileName());
      // When the file cannot be opened, that set is skipped and its state is left unchanged, so it
      // is not marked as saved.
      writer = FileUtils.openWriter(resultSet.getFileName(), msg);
      if (writer == null)
      {
        continue;
      }
      writeHeader();
      int count = resultSet.getEntries().size(); 
      for (int j = 0; j < count; j ++)
      {
        entry = ((DocumentSettings)resultSet.getEntries().elementAt(j));
        writeEntry(100, "");
        if (resultSet == entry.getParent())
        {
          // Token 105 records ownership: 1 when this set is the entry's parent, 0 when the entry
          // is only shared here, in which case only content and source follow.
          writeEntry(105, "1");
        }
        else
        {
          writeEntry(105, "0");
        }
        writeSeparator();
        writeString(200, entry.getContent());
        writeString(201, entry.getSource());
        writeSeparator();
        if (resultSet == entry.getParent())
        {
          writeEntry(300, "");
          // Tokens 301 to 304 are written only when present or, for size, positive, so a reader
          // must treat them as optional.
          if (entry.getFilePath() != null)
          {
            writeString(301, entry.getFilePath());
          }
          if (entry.getLastModified() != null)
          {
            writeDate(302, entry.getLastModified());
          }
          if (entry.getSize() > 0)
          {
            writeInt(303, entry.getSize());
          }
          if (entry.getLastChecked() != null)
          {
            writeDate(304, entry.getLastChecked());
          }
          writeSeparator();
          for (int k = 0; k < entry.getSections().size(); k++)
          {
            section = (PageSection)entry.getSections().elementAt(k);
            writeEntry(400, "");
            if (section.getName() != null && section.getName().length() > 0)
            {
              writeString(401, section.getName());             
            }
            if (section.getValue() != null && section.getValue().length() > 0)
            {
              writeString(402, section.getValue());
            }
            // Tokens 403 and 404 are always written, so every section needs an engine.
            writeString(403, 
              section.getEngine().getResolvedIconName()); 
            writeInt(404, section.getIndex()); 
            writeSeparator();
          }
        }
      }
      try
      {
        writer.flush();
      }
      catch (IOException e)
      {
      }
      writeEntry(999, ""); 
      // setState accepts 0 from any current state, so a written set is always marked as saved.
      resultSet.setState(0);
      FileUtils.closeWriter(writer);
      writer = null;
    }
  }
  
  private void writeSeparator()
  {
    FileUtils.writeText(writer, COMMENT_PREFIX, false);
  }
  
  private void writeEntry(int token, String text)
  {
    StringBuilder buffer = new StringBuilder(OPEN_BRACKET);
    // For example, token 105 with text "1" produces the line "[105] 1".
    buffer.append(Integer.toString(token));
    buffer.append(CLOSE_BRACKET);
    buffer.append(" ");
    buffer.append(text);
    buffer.append("\n");
    FileUtils.writeText(writer, buffer, false);
  }
  
  private void writeString(int token, StringBuilder text)
  {
    writeEntry(token, text.toString());
  }
  
  private void writeInt(int token, int value)
  {
    writeEntry(token, Integer.toString(value));
  }

  private void writeDate(int token, Date value)
  {
    // Dates use the shared date format, so reading them back needs that same format.
    writeEntry(token, getDateFormat().format(value));
  } 

  /**
   * Writes tokens 1 and 2 for product name and version, then format version 1.0 and the current
   * date as tokens 11 and 12.
   */
  private void writeHeader()
  {
    // Write the file banner
    writeString(1, productName);
    writeString(2, versionTag);
    writeSeparator();
    
    writeEntry(11, "1.0");
    writeDate(12, now());
    writeSeparator();
  }
 
}
