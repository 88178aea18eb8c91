/*
 * Holds one cached page: its text content, a cleaned copy, the local and temporary file paths,
 * dates, size, MIME type and charset, and an ordered list of PageSection entries with one per
 * engine. addEngine keeps that list sorted by index and recomputes averageQuality as the mean
 * index after each change. A reference count starts at 1, and clearIfUnused deletes the stored
 * file when the caller says it is unused or the count has reached 0. When the inherited mode is
 * non-zero, the path getters return what copyPath makes of the stored path instead of the stored
 * builder itself.
 */
package app.search;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DocumentSettings extends PageRecord implements Cloneable {
    private ResultExtractor parent;
    private Vector engines;
    private Date lastModified;
    private Date lastChecked;
    private StringBuilder filePath;
    private StringBuilder tempFilePath;
    /**
     * -1 until a size is set; clearContent sets it to 0.
     */
    private int size;
    /**
     * Starts at 1 in both constructors and in clone; clearIfUnused treats 0 as unused.
     */
    private int refCount;
    private boolean flagged;
    private String contentType;
    private String charset;
    /**
     * Set by updateIfMatches and updateUrl: true when the stored value is absent or equals the one
     * offered.
     */
    private boolean sameKey;
    /**
     * Mean of the section indices, recomputed by addEngine.
     */
    private double averageQuality;
    private int priority;
    private StringBuilder header;
    private String url;
    private DocumentSettings loader;
    private int state;
    private boolean active;
    private String label;
    private StringBuilder content;
    private StringBuilder cleaned;
    private Job request;
    /**
     * Jobs begun through attachJob minus calls to setComplete.
     */
    private int childCount;
    private boolean locked;
    private boolean deleted;
    private boolean dirty;
    private Object result;
    /**
     * source and title start as empty builders, while header and scriptContent start null.
     */
    private StringBuilder source = new StringBuilder();
    private String referrer = "";
    private int contentLength;
    private StringBuilder scriptContent;
    private StringBuilder title = new StringBuilder();

    public DocumentSettings() {
        this(new StringBuilder(""), null, 0);
    }

    public DocumentSettings(StringBuilder content, ResultExtractor parent, int priority) {
        // Every field is reset to its default first, so the parent, content, priority and refCount
        // of 1 written at the end win. The content is appended into a new builder, so later edits
        // to the argument do not reach this object.
        this.parent = null;
        this.content = new StringBuilder(128);
        this.cleaned = new StringBuilder(128);
        this.engines = new Vector(1, 1);
        this.lastModified = null;
        this.lastChecked = null;
        this.filePath = null;
        this.tempFilePath = null;
        this.size = -1;
        this.refCount = 0;
        this.flagged = false;
        this.contentType = null;
        // The charset stays at the inherited latin1Charset until a content type carrying a charset
        // replaces it.
        this.charset = latin1Charset;
        this.sameKey = false;
        this.averageQuality = 0.0d;
        this.priority = 0;
        this.header = null;
        this.label = "";
        this.url = null;
        this.loader = null;
        this.state = 0;
        this.active = true;
        this.parent = parent;
        this.content.append(content);
        this.refCount = 1;
        this.priority = priority;
    }

    public DocumentSettings(ResultExtractor parent, StringBuilder content, StringBuilder sectionValue, StringBuilder sectionName, ConfigNode engine, int index) {
        // Same defaults as the other constructor, with priority 0; when an engine is given, its
        // section is added at once through addEngine.
        this.parent = null;
        this.content = new StringBuilder(128);
        this.cleaned = new StringBuilder(128);
        this.engines = new Vector(1, 1);
        this.lastModified = null;
        this.lastChecked = null;
        this.filePath = null;
        this.tempFilePath = null;
        this.size = -1;
        this.refCount = 0;
        this.flagged = false;
        this.contentType = null;
        this.charset = latin1Charset;
        this.sameKey = false;
        this.averageQuality = 0.0d;
        this.priority = 0;
        this.header = null;
        this.label = "";
        this.url = null;
        this.loader = null;
        this.state = 0;
        this.active = true;
        this.refCount = 1;
        this.priority = 0;
        this.parent = parent;
        this.content.append(content);
        if (engine != null) {
            addEngine(sectionName, sectionValue, engine, index);
        }
    }

    public PageSection findEngine(ConfigNode engine) {
        PageSection candidate = null;
        int count = this.engines.size();
        for (int i = 0; i < count; i++) {
            PageSection section = (PageSection) this.engines.elementAt(i);
            // Matches by identity rather than equals, unlike addEngine, and returns the first
            // section whose engine is this same object.
            if (engine == section.getEngine()) {
                return section;
            }
            candidate = null;
        }
        // With no match the result is null, and the miss is logged only when debug is on.
        if (candidate == null && isDebugEnabled()) {
            logMessage(0, "Couldnt find lsxCacheURLEngine for Engine " + engine.toString());
        }
        return candidate;
    }

    public void clearIfUnused(boolean used) {
        // Example: used true with refCount 2 keeps the file; used false, or a refCount of 0,
        // deletes it.
        if (!used || this.refCount == 0) {
            clearContent();
        }
    }

    public void clearContent() {
        // Nothing is deleted without a stored path; otherwise the file goes through
        // FileUtils.deleteStem and the dates, path and size become null, null, null and 0.
        if (this.filePath == null) {
            return;
        }
        FileUtils.deleteStem(getFilePath());
        this.lastModified = null;
        this.lastChecked = null;
        setFilePath(null);
        this.size = 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields as they are, so builders such as filePath, header, source and
        // title stay shared with the original. engines gets a new Vector holding the same
        // PageSection objects, the dates and the two text builders are copied, and the copy's
        // count restarts at 1.
        DocumentSettings copy = (DocumentSettings) super.clone();
        copy.engines = (Vector) this.engines.clone();
        if (this.lastModified == null) {
            copy.lastModified = null;
        } else {
            copy.lastModified = (Date) this.lastModified.clone();
        }
        if (this.lastChecked == null) {
            copy.lastChecked = null;
        } else {
            copy.lastChecked = (Date) this.lastChecked.clone();
        }
        copy.content = new StringBuilder(this.content);
        copy.cleaned = new StringBuilder(this.cleaned);
        copy.refCount = 1;
        return copy;
    }

    public void update(StringBuilder filePath, Date lastModified, int size, Date lastChecked) {
        setFilePath(filePath);
        setDateAndSize(lastModified, size);
        setLastChecked(lastChecked);
    }

    public void setDateAndSize(Date lastModified, int size) {
        this.lastModified = lastModified;
        this.size = size;
    }

    public int getSize() {
        return this.size;
    }

    public StringBuilder getFilePath() {
        StringBuilder returnPath = this.filePath;
        // With a non-zero inherited mode the caller gets the result of copyPath instead of the
        // stored builder.
        if (mode != 0) {
            returnPath = resolveFilePath();
        }
        return returnPath;
    }

    public StringBuilder resolveFilePath() {
        return copyPath(this.filePath);
    }

    public void setTempFilePath(StringBuilder filePath) {
        // Stored after normalizeSeparators, as setFilePath does.
        this.tempFilePath = normalizeSeparators(filePath);
    }

    public StringBuilder getTempFile(boolean createIfNotExists) {
        StringBuilder returnPath = this.tempFilePath;
        if (mode != 0) {
            returnPath = copyPath(returnPath);
        }
        // A temp file is made only when asked and none is recorded: ResultManager creates it with
        // an .html suffix, it is marked for deletion at JVM exit, and its canonical path is
        // stored. If that fails, the error is logged and null is returned.
        if (createIfNotExists && returnPath == null) {
            try {
                File newTempFile = ResultManager.createTempFile(".html", this);
                newTempFile.deleteOnExit();
                returnPath = new StringBuilder(newTempFile.getCanonicalPath());
                setTempFilePath(returnPath);
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder("Cannot create a temporary file for ");
                msg.append(getFilePath());
                logError(msg);
            }
        }
        return returnPath;
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public StringBuilder getContent() {
        return this.content;
    }

    public Vector getSections() {
        return this.engines;
    }

    public void addEngine(StringBuilder sectionName, StringBuilder sectionValue, ConfigNode engine, int index) {
        PageSection section = null;
        int i = 0;
        boolean notFound = true;
        // A null engine adds nothing and leaves averageQuality unchanged.
        if (engine == null) {
            return;
        }
        // If an equal engine is already listed, its existing section is taken out and reused, so
        // the name and value passed in are not applied to it; only a new engine gets a fresh
        // PageSection.
        Enumeration<PageSection> existing = this.engines.elements();
        while (true) {
            if (!existing.hasMoreElements()) {
                break;
            } else {
                section = existing.nextElement();
                if (engine.equals(section.getEngine())) {
                    notFound = false;
                    this.engines.remove(section);
                    break;
                }
            }
        }
        if (notFound) {
            section = new PageSection(sectionName, sectionValue, engine, index);
        }
        // keep the list ordered by index
        boolean notInserted = true;
        while (true) {
            if (i >= this.engines.size()) {
                break;
            } else if (index < ((PageSection) this.engines.get(i)).getIndex()) {
                this.engines.insertElementAt(section, i);
                notInserted = false;
                break;
            } else {
                i++;
            }
        }
        // An empty list, or an index not below any listed one, appends at the end.
        if (notInserted) {
            this.engines.addElement(section);
        }
        // Mean of all section indices; for example, 1, 3 and 5 give 3.0. The list holds at least
        // the section just placed, so the division is never by zero.
        this.averageQuality = 0.0d;
        Enumeration<PageSection> qualityEnum = this.engines.elements();
        while (qualityEnum.hasMoreElements()) {
            PageSection counted = qualityEnum.nextElement();
            this.averageQuality += counted.getIndex();
        }
        this.averageQuality /= this.engines.size();
    }

    public StringBuilder setFilePath(StringBuilder filePath) {
        this.filePath = normalizeSeparators(filePath);
        return this.filePath;
    }

    public Date getLastChecked() {
        return this.lastChecked;
    }

    public void setLastChecked(Date lastChecked) {
        this.lastChecked = lastChecked;
    }

    public ResultExtractor getParent() {
        return this.parent;
    }

    public void setParent(ResultExtractor parent) {
        this.parent = parent;
    }

    public void replaceContent(StringBuilder text) {
        this.content.setLength(0);
        this.content.append(text);
    }

    public void updateIfMatches(Date keyDate, StringBuilder keyName) {
        // sameKey is true when no date is stored yet or the stored one equals keyDate; the stored
        // date is replaced only when keyName equals getMethod.
        if (getLastModified() == null) {
            this.sameKey = true;
        } else if (getLastModified().equals(keyDate)) {
            this.sameKey = true;
        } else {
            this.sameKey = false;
        }
        if (keyName.equals(getMethod)) {
            this.lastModified = keyDate;
        }
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getRefCount() {
        return this.refCount;
    }

    public void incrementRefCount() {
        this.refCount++;
    }

    public void decrementRefCount() {
        this.refCount--;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean isFlagged) {
        this.flagged = isFlagged;
        // Clearing the flag also clears the label of every section; setting it leaves the labels
        // alone.
        if (!isFlagged) {
            Enumeration<PageSection> sections = this.engines.elements();
            while (sections.hasMoreElements()) {
                PageSection section = sections.nextElement();
                if (!isFlagged) {
                    section.setLabel(null);
                }
            }
        }
    }

    public void setContentType(String contentType) {
        // Drops parameters after the first ';', so "text/html; charset=utf-8" is stored as
        // "text/html", while the full string still goes to setCharset. The argument must not be
        // null.
        if (contentType.indexOf(";") > -1) {
            this.contentType = contentType.substring(0, contentType.indexOf(";"));
        } else {
            this.contentType = contentType;
        }
        setCharset(contentType);
    }

    public void setCharset(String contentType) {
        // A null parse leaves the previous charset in place.
        if (parseCharset(contentType) != null) {
            this.charset = parseCharset(contentType);
        }
    }

    public String parseCharset(String contentType) {
        String charsetString = null;
        // Only a value containing ';' yields a charset: the text after the first '=' in upper
        // case, or, if there is no '=', the text after ';'. Example: "text/html; charset=utf-8"
        // gives "UTF-8", while "text/html; utf-8" gives " UTF-8" with its leading space.
        if (contentType.indexOf(";") > -1) {
            if (contentType.indexOf("=") > -1) {
                charsetString = contentType.substring(contentType.indexOf("=") + 1).toUpperCase();
            } else {
                charsetString = contentType.substring(contentType.indexOf(";") + 1).toUpperCase();
            }
        }
        return charsetString;
    }

    public String getFileExtension(boolean useExactType) {
        if (this.contentType == null) {
            if (!useExactType) {
                return ".html";
            }
            return null;
        }
        // Takes the subtype after '/', or the whole string when there is no '/', since indexOf
        // then gives -1. Example: "image/jpeg" gives ".jpg".
        String suffix = this.contentType.substring(this.contentType.indexOf("/") + 1);
        if (suffix.equalsIgnoreCase("html")) {
            return ".html";
        }
        if (suffix.equalsIgnoreCase("css") || suffix.equalsIgnoreCase("x-pointplus")) {
            return ".css";
        }
        if (suffix.equalsIgnoreCase("gif")) {
            return ".gif";
        }
        if (suffix.equalsIgnoreCase("jpeg")) {
            return ".jpg";
        }
        if (suffix.equalsIgnoreCase("tiff")) {
            return ".tif";
        }
        if (suffix.equalsIgnoreCase("rtf")) {
            return ".rtf";
        }
        if (suffix.equalsIgnoreCase("msword")) {
            return ".doc";
        }
        if (suffix.equalsIgnoreCase("zip")) {
            return ".zip";
        }
        if (suffix.equalsIgnoreCase("pdf")) {
            return ".pdf";
        }
        if (suffix.equalsIgnoreCase("x-shockwave-flash")) {
            return ".swf";
        }
        if (suffix.equalsIgnoreCase("x-javascript") || suffix.equalsIgnoreCase("javascript")) {
            return ".js";
        }
        // Unknown subtypes such as "text/plain" fall back to ".html", or to null when the exact
        // type was requested.
        if (!useExactType) {
            return ".html";
        }
        return null;
    }

    public String getExtension() {
        String extension = null;
        // A stored file path decides the extension; only without one does the content type decide,
        // with its .html fallback.
        if (this.filePath != null) {
            extension = FileUtils.getExtension(this.filePath);
        } else {
            extension = getFileExtension(false);
        }
        return extension;
    }

    public boolean isSameKey() {
        return this.sameKey;
    }

    public double getAverageQuality() {
        return this.averageQuality;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public StringBuilder getHeader() {
        return this.header;
    }

    public void setHeader(StringBuilder header) {
        this.header = header;
    }

    public String getUrl() {
        return this.url;
    }

    public void updateUrl(String url, StringBuilder keyName) {
        if (getUrl() == null) {
            this.sameKey = true;
        } else if (getUrl().equals(url)) {
            this.sameKey = true;
        } else {
            this.sameKey = false;
        }
        if (keyName.equals(getMethod)) {
            this.url = url;
        }
    }

    public DocumentSettings getLoader() {
        return this.loader;
    }

    public void setLoader(DocumentSettings loader) {
        this.loader = loader;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public StringBuilder getCleaned() {
        return this.cleaned;
    }

    public void setCleanedText(StringBuilder cleaned) {
        this.cleaned.setLength(0);
        // Replaces the cleaned text, skipping only the literal text "null"; line breaks and tabs
        // are then stripped in place.
        if (cleaned.length() <= 0 || !"null".contentEquals(cleaned)) {
            this.cleaned.append(cleaned);
        }
        StringUtils.removeLineBreaks(this.cleaned);
        StringUtils.removeTabs(this.cleaned);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCharset() {
        return this.charset;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void refreshFile(boolean deleteStem) {
        // Deletes the file at the current path through FileUtils, then forgets the path.
        FileUtils.deleteIfExists(getFilePath(), deleteStem);
        setFilePath(null);
    }

    public Job getRequest() {
        return this.request;
    }

    // a job downloading this page starts; setComplete is called when it ends
    public void attachJob(Job job) {
        this.request = job;
        this.childCount++;
    }

    public void setComplete(boolean complete) {
        // Decrements whatever the argument is, so each call undoes one attachJob.
        this.childCount--;
    }

    public int getChildCount() {
        return this.childCount;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public StringBuilder getSource() {
        return this.source;
    }

    public void setSource(StringBuilder source) {
        this.source = source;
    }

    public String getReferrer() {
        return this.referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public StringBuilder getScriptContent() {
        return this.scriptContent;
    }

    public void setScriptContent(StringBuilder scriptContent) {
        this.scriptContent = scriptContent;
    }

    public StringBuilder getTitle() {
        return this.title;
    }

    public void setTitle(StringBuilder title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Returns the content text, so printing or concatenating the object shows the page
        // content.
        return this.content.toString();
    }
}
