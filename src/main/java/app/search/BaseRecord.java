package app.search;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import sxPk.SxUtils;

/**
 * Base of the result records: path helpers for the result files.
*/
public class BaseRecord extends SxUtils
{
  /**
   * Turn every '/' or '\' of a file path into the platform separator.
   * @return The same builder, or null for null.
  */
  public static StringBuilder normalizeSeparators(StringBuilder path)
  {
    if (path == null)
    {
      return null;
    }
    for (int i = 0; i < path.length(); i++)
    {
      if (path.charAt(i) == '/' || path.charAt(i) == '\\')
      {
        path.setCharAt(i, fileSeparator.charAt(0));
      }
    }
    return path;
  }

  /**
   * Move a page file and the folder of its resources (named after the file
   * without extension).
  */
  public static void moveResultFiles(StringBuilder from, StringBuilder to)
  {
    new File(from.toString()).renameTo(new File(to.toString()));
    File folder = new File(from.substring(0, from.lastIndexOf(".")));
    if (folder.exists())
    {
      folder.renameTo(new File(to.substring(0, to.lastIndexOf("."))));
    }
  }

  /**
   * Copy a result file to the given path.
   * @return True if the copy was made.
  */
  public static boolean ensureLocalCopy(StringBuilder src, StringBuilder dst)
  {
    try
    {
      Files.copy(Paths.get(src.toString()), Paths.get(dst.toString()), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e)
    {
      printException(e);
      return false;
    }
  }
}
