/*
 * Static file helpers on java.io and java.nio. The open methods turn a path held in a
 * StringBuilder into a stream, reader or writer; on failure they log the caller's message and
 * return null instead of throwing. Other helpers write text, pipe streams, delete files and
 * directory trees, split path strings and read a whole file. readDecoded and decodeChunk work as a
 * pair: they decode a byte stream one chunk at a time and carry the bytes of a character split
 * across reads over to the next read.
 */
package app.search;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import sxPk.SxUtils;

public class FileUtils extends SxUtils {
	/**
	 * getDecoder uses the first charset only for the exact utf8Charset name and the second for
	 * every other name.
	 */
	private static final Charset primaryCharset = Charset.forName(utf8Charset);
	private static final Charset fallbackCharset = Charset.forName(latin1Charset);
	
	/**
	 * Returns null when the file cannot be opened, after logging errorMessage and printing the
	 * exception, so callers must check for null; the other open methods follow the same rule.
	 */
	public static BufferedInputStream openInputStream(StringBuilder name, StringBuilder errorMessage) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(new File(name.toString())));
        }
        catch (FileNotFoundException e) {
            logError(errorMessage);
            printException(e);
        }
        return in;
    }

    /**
     * FileReader decodes with the platform default charset.
     */
    public static FileReader openReader(StringBuilder name, StringBuilder errorMessage) {
        FileReader in = null;
        try {
            in = new FileReader(name.toString());
        }
        catch (FileNotFoundException e) {
            logError(errorMessage);
            printException(e);
        }
        return in;
    }

    /**
     * The pushback buffer holds one byte, the PushbackInputStream default.
     */
    public static PushbackInputStream openPushbackStream(StringBuilder name, StringBuilder errorMessage) {
        PushbackInputStream in = null;
        try {
            in = new PushbackInputStream(new FileInputStream(name.toString()));
        }
        catch (IOException e) {
            logError(errorMessage);
            printException(e);
        }
        return in;
    }

    /**
     * A null from openReader is passed through, so the error is logged only once.
     */
    public static BufferedReader openBufferedReader(StringBuilder name, StringBuilder errorMessage) {
        FileReader reader = openReader(name, errorMessage);
        if (reader == null) return null;
        return new BufferedReader(reader);
    }

    public static FileOutputStream openOutputStream(StringBuilder name, StringBuilder errorMessage) {
        FileOutputStream out = null;
        try {
            // Creates the file, or truncates it if it exists.
            out = new FileOutputStream(new File(name.toString()));
        }
        catch (IOException e) {
            logError(errorMessage);
            printException(e);
        }
        return out;
    }

    public static BufferedOutputStream openBufferedOutputStream(StringBuilder name, StringBuilder errorMessage) {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(name.toString()));
        }
        catch (IOException e) {
            logError(errorMessage);
            printException(e);
        }
        return out;
    }

    public static BufferedWriter openWriter(StringBuilder name, StringBuilder errorMessage) {
        BufferedWriter out = null;
        try {
            // false opens the file for overwriting, so any existing contents are discarded.
            out = new BufferedWriter(new FileWriter(name.toString(), false));
        }
        catch (IOException e) {
            logError(errorMessage);
            printException(e);
        }
        return out;
    }

    /**
     * Catches only IOException, so a null writer raises NullPointerException in the caller.
     */
    public static void closeWriter(BufferedWriter out) {
        try {
            out.close();
        }
        catch (IOException e) {
            printException(e);
        }
    }

    /**
     * Catches every Exception, so a null reader is logged instead of thrown.
     */
    public static void closeReader(BufferedReader reader, StringBuilder errorMessage) {
        try {
            reader.close();
        }
        catch (Exception e) {
            printException(e);
            logError(errorMessage);
        }
    }

    /**
     * toString chooses between StringBuilder.toString and StringUtils.copyContents for the text
     * written; write errors are printed, not thrown.
     */
    public static final void writeText(BufferedWriter out, StringBuilder textToWrite, boolean toString) {
        try {
            if (toString)
                out.write(textToWrite.toString());
            else
                out.write(StringUtils.copyContents(textToWrite));
        }
        catch (IOException e) {
            printException(e);
        }
    }

    public static void writeBytes(BufferedOutputStream out, StringBuilder textToWrite) {
        try {
            // getBytes encodes with the platform default charset.
            out.write(StringUtils.copyContents(textToWrite).getBytes());
        }
        catch (IOException e) {
            printException(e);
        }
    }

    public static void writeFileBytes(FileOutputStream out, StringBuilder textToWrite) {
        try {
            out.write(StringUtils.copyContents(textToWrite).getBytes());
        }
        catch (IOException e) {
            printException(e);
        }
    }

    /**
     * Takes its arguments in the reverse order of pipeStream; out is always closed afterwards and
     * in is left open.
     */
    public static void copyStream(OutputStream out, InputStream in) throws IOException {
        pipeStream(in, out, false);
    }

    /**
     * Copies in 4 KiB blocks until end of input. The finally block closes out in every case and
     * closes in only when closeInput is set; a read or write exception is rethrown unchanged.
     */
    public static void pipeStream(InputStream in, OutputStream out, boolean closeInput) throws IOException {
        final byte[] buffer = new byte[4*1024];
        try {
            int bytes;
            while ((bytes = in.read(buffer)) != -1)
                out.write(buffer, 0, bytes);
        } catch (IOException e) {
            throw e;
        } finally {
        	if (closeInput) {
        		FileUtils.close(in);
        	}
            FileUtils.close(out);
        }
    }

    /**
     * Closes only an InputStream or an OutputStream; null and any other type, such as a Reader,
     * are ignored.
     */
    public static void close(final Object closeable) throws IOException {
        if (closeable == null) {
            return;
        }
        if (closeable instanceof InputStream)
            ((InputStream)closeable).close();
        else if (closeable instanceof OutputStream)
            ((OutputStream)closeable).close();
    }

    public static void closeQuietly(Object closeable) {
        try {
            close(closeable);
        } catch (IOException ioe) {
        	printException(ioe);
        }
    }

    /**
     * Returns an empty builder when the file cannot be opened. A newline is added after every
     * line, so CRLF endings become LF and the last line also ends with a newline. The reader is
     * closed whether or not reading succeeds.
     */
    public static StringBuilder readFileText(StringBuilder fileName){
        StringBuilder textInFile = new StringBuilder(1600);
        StringBuilder errorMessage = new StringBuilder("Error encountered while reading file ").append(fileName);
        BufferedReader reader = openBufferedReader(fileName, errorMessage);
        if (reader == null) {
            return textInFile;
        }
        try {
            String line;
            while ((line=reader.readLine())!=null) {
                textInFile.append(line);
                textInFile.append("\n");
            }
        } catch (IOException e) {
            printException( e);
            logError(errorMessage);
        } finally {
            closeReader(reader, errorMessage);
        }
        return textInFile;
    }

    /**
     * Returns the text from the last dot onward, dot included, or null when there is no dot or the
     * name starts with it: report.txt gives .txt and .profile gives null.
     */
    public static String getExtension(StringBuilder fileName) {
        String extension = null;
        int i = fileName.lastIndexOf(".");
        if (i>0) {
            extension = fileName.substring(i);
        }
        return extension;
    }

    /**
     * Removes the extension only when the last dot comes after the last separator, and removes the
     * directory part only when that separator is past index 0. With / as the separator,
     * docs/a.b.txt gives the stem docs/a.b and the result a.b, while /a.txt keeps its leading
     * separator and gives /a.
     */
    public static StringBuilder getBaseName(StringBuilder path) {
        StringBuilder name = new StringBuilder(path);
        int baseOfName = path.lastIndexOf(".");
        int endOfPath = path.lastIndexOf(fileSeparator);
        if (baseOfName>endOfPath) {
            name = new StringBuilder(path.substring(0, baseOfName));
        }
        if (endOfPath>0) {
            name = new StringBuilder(name.substring(endOfPath+fileSeparator.length(),name.length()));
        }
        return name;
    }

    /**
     * Deletes the file at path, strips its extension from path in place, so the caller's builder
     * changes, and then deletes whatever has that stem. With / as the separator, out/page.html
     * deletes that file and then out/page along with its contents.
     */
    public static void deleteStem(StringBuilder path) {
    	deleteIfExists(path, true);
        if (path.lastIndexOf(".")>path.lastIndexOf(fileSeparator))
            path.replace(path.lastIndexOf("."),path.length(),"");
        deleteRecursively(new File(path.toString()));
    }

    /**
     * A null path is ignored and a missing file is not an error; a failed delete is logged only
     * when report is set.
     */
    public static void deleteIfExists(StringBuilder path, boolean report) {
    	if (path==null) return;
        File file = new File(path.toString());
        if (file.exists()) {
            if (!file.delete() && report) {
                StringBuilder errorMessage = new StringBuilder("Unable to delete file ").append(path).append(" from disk");
                logError(errorMessage);
            }
        }
    }

    /**
     * Removes children first and stops at the first failure, returning false and leaving the rest
     * in place; a plain file is simply deleted.
     */
    public static boolean deleteRecursively(File f) {
        if (!deleteChildren(f)) {
            return false;
        }
        return f.delete();
    }

    /**
     * Returns true for a non-directory, where nothing needs removing, and false for null or when
     * listing the directory fails.
     */
    public static boolean deleteChildren(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            String[] children = f.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(f, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Splits at the last /, not at fileSeparator: a/b/c.txt gives c.txt here and a/b from
     * getParentPath. With no / in the input, both return a copy of the whole input.
     */
    public static StringBuilder getFileName(StringBuilder url) {
        int pathEnding = url.lastIndexOf("/");
        StringBuilder name;
        if (pathEnding > -1) {
            name = new StringBuilder(url.substring(pathEnding+1));
        } else {
            name = new StringBuilder(url);
        }
        return name;
    }

    public static StringBuilder getParentPath(StringBuilder path) {
        int pathEnding = path.lastIndexOf("/");
        StringBuilder parent;
        if (pathEnding > -1) {
            parent = new StringBuilder(path.substring(0,pathEnding));
        } else {
            parent = new StringBuilder(path);
        }
        return parent;
    }

    /**
     * Reads into bytes after any carried-over bytes, decodes each chunk into text through buffer,
     * and echoes each read's raw bytes to out when out is given. The first read drops a leading
     * UTF-8 byte order mark EF BB BF; with the primary decoder, a single leading 0xBF byte is also
     * dropped. Errors are printed and whatever has been decoded so far is returned. text is
     * appended to, never cleared.
     */
    public static StringBuilder readDecoded(InputStream in, String charSet, byte[] bytes, CharBuffer buffer, StringBuilder text, BufferedOutputStream out) {
        int count=0;
        int kept=0;
        CharsetDecoder decoder = getDecoder(charSet);
        boolean firstTime = true;
        try {
            // The kept bytes already sit at the front of bytes, so each read fills only the space
            // after them.
            while ((count=in.read(bytes, kept, bytes.length-kept))!=-1) {
                if (firstTime) {
                    if ((bytes[0]&0xFF)==0xBF && decoder.charset()==primaryCharset) {
                        count--;
                        for (int i=0; i<count; i++) {
                            bytes[i] = bytes[i+1];
                        }
                    } else if ((bytes[0]&0xFF)==0xEF&&
                            (bytes[1]&0xFF)==0xBB&&
                            (bytes[2]&0xFF)==0xBF) {
                        count = count - 3;
                        for (int i=0; i<count; i++) {
                            bytes[i] = bytes[i+3];
                        }
                    }
                    firstTime = false;
                }
                // Only this read's bytes are echoed, because carried-over bytes were written in
                // the previous pass.
                if (out!=null) {
                    out.write(bytes, kept, count);
                }
                // If a read ends with two bytes of a three-byte character, decodeChunk moves them
                // to the front and returns 2, and the next read starts at index 2.
                kept = decodeChunk(decoder, bytes, buffer, kept+count, false, text);
            }
            // A last pass with endOfInput set lets the decoder finish the leftover bytes, and
            // flush writes out anything it still holds.
            decodeChunk(decoder, bytes, buffer, kept, true, text);
            decoder.flush(buffer);
            buffer.flip();
            text.append(buffer, 0, buffer.length());
        } catch (Exception e) {
            printException(e);
        }
        return text;
    }

    /** @return The number of bytes of a character split across reads, moved to the front of bytes for the next read. */
    public static int decodeChunk(CharsetDecoder decoder, byte[] bytes, CharBuffer buffer, int count, boolean endOfInput, StringBuilder text) {
        // After one OVERFLOW, the cleared buffer gets a second decode pass. If that pass also
        // fills the buffer, or the result is an error, the method returns 0 and no bytes are
        // carried over. On underflow, compact moves the unread bytes to index 0 of bytes.
        try {
            ByteBuffer input = ByteBuffer.wrap(bytes, 0, count);
            CoderResult result = decoder.decode(input, buffer, endOfInput);
            buffer.flip();
            text.append(buffer, 0, buffer.length());
            if (result==CoderResult.OVERFLOW) {
                buffer.clear();
                result = decoder.decode(input, buffer, endOfInput);
                buffer.flip();
                text.append(buffer, 0, buffer.length());
            }
            buffer.clear();
            if (result.isUnderflow()) {
                input.compact();
                return input.position();
            }
        } catch (Exception e) {
            printException(e);
        }
        return 0;
    }

    /**
     * An exact match on utf8Charset gets the primary decoder. Every other name, unknown ones
     * included, gets the fallback decoder and is logged when debugging, unless it is
     * latin1Charset. Unmappable characters become a space, and malformed input keeps the decoder's
     * default action.
     */
    public static CharsetDecoder getDecoder(String encoding) {
        CharsetDecoder decoder = null;
        if (encoding.equals(utf8Charset))
            decoder = primaryCharset.newDecoder();
        else {
            decoder =  fallbackCharset.newDecoder();
            if (isDebugEnabled() && !encoding.equals(latin1Charset))
               logMessage(0, "Unhandled Character Type" + encoding);
        }
        decoder.replaceWith(" ");
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        return decoder;
    }

    /**
     * Any failure while building the File is printed and reported as false.
     */
    public static boolean fileExists(StringBuilder fileName) {
        try {
            File f = new File(StringUtils.copyContents(fileName));
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            printException(e);
        }
        return false;
    }

}
