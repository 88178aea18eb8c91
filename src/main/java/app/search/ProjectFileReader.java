/*
 * Loads a saved project file into a result group. The constructor reads the file line by line,
 * skips blank lines and // comments, and takes each line of the form [number] value. Section tags
 * 100, 300 and 400 write out the section collected so far through flushSection and then open a new
 * one, while 999 writes out the last section. Fields such as primary, secondary, index and the
 * dates hold the open section's pending values until flushSection uses them and clearPending
 * resets them. After the loop the group is refreshed in the tree.
 */
package app.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class ProjectFileReader extends CacheFileFormat {

    private BufferedReader reader = null;
    private DocumentSettings currentEntry = null;
    private PageSection currentHandler = null;
    private ResultExtractor owner;
    private StringBuilder primary;
    private StringBuilder secondary;
    private StringBuilder tertiary;
    private int index = -1;
    private int sectionId = -1;
    private int qualifier = -1;
    private Date startDate = null;
    private Date endDate = null;

    public ProjectFileReader(File file, boolean mayLoadFromUrl, ResultExtractor node, boolean preserveFragment) throws IOException {
        this(new StringBuilder(file.getAbsolutePath()), mayLoadFromUrl, node, preserveFragment);
    }

    public ProjectFileReader(StringBuilder filePath, boolean mayLoadFromUrl, ResultExtractor node, boolean preserveFragment) throws IOException {
        boolean renamed = false;
        // section whose collected values are written out when the next section starts
        int openSection = -1;
        StringBuilder resolvedPath = filePath;
        StringBuilder resultName = null;
        // Takes the text between the last separator and the last dot, so /data/alpha.prj gives
        // alpha. A path with no dot after its last separator makes substring throw.
        StringBuilder fileName = new StringBuilder(filePath.substring((filePath.lastIndexOf(File.separator)) + 1, filePath.lastIndexOf(".")));
        // When no node is given, the result is loaded by that name; if none is found, an
        // IOException is thrown.
        if (node == null) {
            node = ResultManager.loadResult(fileName, mayLoadFromUrl, 0, true);
        }
        if (node == null) {
            throw new IOException();
        }
        owner = node;
        resultName = node.getName();
        // When the result's name differs from the file name, the file is read from the result's
        // own file name, and old-name text in 301 values is rewritten later.
        if (!StringUtils.contentEquals(fileName, resultName)) {
            renamed = true;
            resolvedPath = node.getFileName();
            if (!ensureLocalCopy(filePath, resolvedPath) && !mayLoadFromUrl) {
                throw new IOException();
            }
        }
        StringBuilder errorMessage = new StringBuilder("Error in reading File");
        reader = FileUtils.openBufferedReader(resolvedPath, errorMessage);
        // If the reader cannot be opened, the constructor ends quietly and skips the group
        // refresh.
        if (reader == null) {
            return;
        }
        if (node == null) {
            FileUtils.closeReader(reader, errorMessage);
            throw new IOException();
        }
        String rawLine = null;
        StringBuilder line = null;
        try {
            while ((rawLine = reader.readLine()) != null) {
                line = new StringBuilder(rawLine.trim());
                if (line.length() == 0) {
                    continue;
                }
                if (line.indexOf("//") == 0) {
                    continue;
                }
                // Lines that do not start with [ are ignored. The tag is the number up to the
                // first ], so [105] 1 gives token 105 and, after readValue, index 1.
                if (line.indexOf("[") == 0) {
                    try {
                        int end = line.indexOf("]");
                        int token = Integer.parseInt(line.substring(1, end));
                        switch (token) {
                            case 1:
                                name = readValue(end, line);
                                break;
                            case 2:
                                value = readValue(end, line);
                                break;
                            case 11:
                                extra = readValue(end, line);
                                break;
                            case 12:
                                date = readDate(end, line);
                                break;
                            case 100:
                                flushSection(openSection);
                                openSection = 100;
                                break;
                            case 105:
                                this.index = readInt(end, line);
                                break;
                            case 200:
                                primary = readValue(end, line);
                                break;
                            case 201:
                                secondary = readValue(end, line);
                                break;
                            case 300:
                                flushSection(openSection);
                                openSection = 300;
                                break;
                            case 301:
                                primary = readValue(end, line);
                                // Replaces every occurrence of the old name: with file alpha and
                                // result beta, alpha/p1.htm becomes beta/p1.htm.
                                if (renamed) {
                                    primary = StringUtils.replaceAll(this.primary, fileName, resultName);
                                }
                                break;
                            case 302:
                                this.startDate = readDate(end, line);
                                break;
                            case 303:
                                this.index = readInt(end, line);
                                break;
                            case 304:
                                this.endDate = readDate(end, line);
                                break;
                            case 400:
                                flushSection(openSection);
                                openSection = 400;
                                break;
                            case 401:
                                primary = readValue(end, line);
                                break;
                            case 402:
                                secondary = readValue(end, line);
                                break;
                            case 403:
                                tertiary = readValue(end, line);
                                break;
                            case 404:
                                this.index = readInt(end, line);
                                break;
                            case 999:
                                flushSection(openSection);
                                break;
                        }
                    } catch (Exception e) {
                        errorMessage = new StringBuilder("Error ecountered while reading file ");
                        errorMessage.append(owner.getName());
                        if (currentEntry != null) {
                            if (isDebugEnabled()) {
                                logMessage(0, "Error occurred after " + currentEntry.getContent());
                            }
                            errorMessage.append(" URL ");
                            errorMessage.append(currentEntry.getContent());
                            node.removeEntry(currentEntry, owner);
                        }
                        logError(errorMessage);
                        printException(e);
                    }
                    line = null;
                }
            }
        } finally {
            StringBuilder closeMessage = new StringBuilder("Error in reading File");
            FileUtils.closeReader(reader, closeMessage);
        }
        TreeActions.refreshGroup(owner, false);
    }

    /**
     * Cuts the line up to and including the ] at the given index and trims what is left, changing
     * the caller's builder in place. It returns null only when no reader is open.
     */
    private StringBuilder readValue(int index, StringBuilder builder) {
        if (reader == null) {
            return null;
        }
        builder.replace(0, index + 1, "");
        return StringUtils.trimInPlace(builder);
    }

    private int readInt(int idx, StringBuilder builder) {
        // A null value gives 0, while non-numeric text throws NumberFormatException, which the
        // read loop catches.
        StringBuilder value = readValue(idx, builder);
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.toString());
    }

    private Date readDate(int index, StringBuilder builder) {
        Date date = null;
        StringBuilder value = readValue(index, builder);
        if (value == null) {
            return null;
        }
        // A date that cannot be parsed is printed and gives null, so the line does not fail.
        try {
            date = getDateFormat().parse(value.toString());
        } catch (ParseException e) {
            printException(e);
        }
        return date;
    }

    private void flushSection(int sectionType) {
        boolean owned = true;
        // The type is the section that was open before the tag that triggers the flush. 100 finds
        // the entry named by 200, makes owner its parent only when 105 was 1, and sets its source
        // from 201. 300 updates that entry with the values from 301 to 304. 400 adds an entry to
        // owner from the current entry's content, 402, 401, the engine keyed by 403, and 404.
        switch (sectionType) {
            case 100:
                currentEntry = owner.getEntry(primary);
                owned = index == 1;
                if (owned && owner != currentEntry.getParent()) {
                    currentEntry.setParent(owner);
                }
                currentEntry.setSource(secondary);
                break;
            // Needs currentEntry from an earlier 100 section; without one this throws, and the
            // read loop handles the error.
            case 300:
                currentEntry.update(primary, startDate, index, endDate);
                break;
            case 400:
                owner.getOrCreateEntry(currentEntry.getContent(), secondary, primary, SearchEngines.findEngineByKey(tertiary), index, false, false, null);
                break;
            default:
                break;
        }
        // Runs for every type, including -1 before the first section, so values never carry over
        // into the next section.
        clearPending();
    }

    private void clearPending() {
        primary = null;
        secondary = null;
        tertiary = null;
        index = -1;
        sectionId = -1;
        qualifier = -1;
        startDate = null;
        endDate = null;
    }
}
