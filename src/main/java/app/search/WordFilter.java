/*
 * A Swing FileFilter for file choosers. A null entry counts as acceptable just like a directory,
 * and getDescription falls back to a fixed label when no extension was given.
 */
package app.search;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories, to browse into, and files with the given
 * extension whose names are not in the excluded list.
 */
public class WordFilter extends FileFilter
{
	private Vector excluded = null;
	public String extension = null;
	
    public WordFilter(Vector ex, String ext) {
        super();
        excluded = ex;
        extension = ext;
    }

    @Override
    public boolean accept(File f) {
        String fileName = null;
        Enumeration elements = null;

        if (f == null || f.isDirectory())
            return true;
        else
        {
            fileName = f.getName();
            // endsWith is case-sensitive, and extension must be non-null here, or it throws
            // NullPointerException.
            if (!fileName.endsWith(extension))
                return false;
            else if (excluded == null)
                return true;
            else
            {
                elements = excluded.elements();
                if (elements != null) {
                    while (elements.hasMoreElements())
                    {
                        // Each excluded element must be a String, and it is compared with the bare
                        // file name, not its path.
                        if (((String) elements.nextElement()).equals(fileName))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    //The description of this filter
    @Override
    public String getDescription() {
        if (extension == null)
            return "Sx Filter";
         else
            return extension;
    }
}
