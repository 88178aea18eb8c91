/*
 * Rewrites a link found in a parsed page so that it points at a locally saved copy, recording each
 * new target in the shared pageIndex and queuing its download. savePage strips the link's quotes
 * and resolves it against the page's base URL. Under a lock on pageIndex it then either reuses the
 * record already stored for that URL, or derives a file name, fixes its extension, makes the name
 * unique with an "(n)" suffix, and creates and enqueues a new record. Finally it may drain pending
 * work for the target and returns the link as a path relative to the current page's output
 * directory.
 */
package app.search;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseParser extends BasePanel {

	public static final Integer PASS_ONE = new Integer(1);
    public static final Integer PASS_TWO = new Integer(2);
    /**
     * Counts calls to createRecord; it resets to 0 once it has reached 4, so every fifth call
     * takes the reset branch.
     */
    private int saveCounter = 0;

    /**
     * Per-thread page record, set by cacheIfNeeded for .js targets just before their pending work
     * is drained.
     */
    public ThreadLocal currentPage = new ThreadLocal();
    public EngineQueue cacheManager;
    
    /** 
     * Maps normalized URL strings to their cached page records.
     */
    public HashMap pageIndex = new HashMap(60);
	
	@Override
	public abstract int handleToken(int type, StringBuilder tag, StringBuilder rawTag, StringBuilder textBefore);
	 
    /**
     * The link comes back unchanged when the settings are inactive, when the link is not savable,
     * when no file name can be derived, or on pass 1 of a priority-0 page. Because a URL already
     * in pageIndex reuses its record, each distinct resolved URL maps to one local file.
     */
    public StringBuilder savePage(StringBuilder link, StringBuilder tagName, String extensionOverride) {
        ValueHolder quote;
        StringBuilder rawLink;
        DocumentSettings page;

        // quote is passed to stripQuotes and later to reapplyQuotes, carrying the link's quoting
        // from the start of the method to its return value.
        quote = new ValueHolder("");
        if (!getSettings().isActive()) {
            return link;
        }
        
        // Work on a copy so that the early returns can hand back the caller's link untouched.
        rawLink = new StringBuilder(link);
        stripQuotes(rawLink, quote);
        StringUtils.removeLineBreaks(rawLink);

        StringBuilder resolvedUrl = resolveLink(getBaseUrl(), getSourcePath(), rawLink, isRejectScriptLinks());
        // the lookup, the choice of a free file name and the insert are one step: no other thread can add the same link or name between them
        synchronized (pageIndex) {
            page = (DocumentSettings) pageIndex.get(StringUtils.copyContents(resolvedUrl));

            if (page == null) {
                if (!isSavable(rawLink)) {
                    return link;
                }
                StringBuilder baseFileName = deriveFileName(rawLink, extensionOverride);
                if (baseFileName == null) {
                    return link;
                }
                String resolvedExtension = resolveExtension(tagName, extensionOverride, baseFileName);
                page = createUniquePageRecord(tagName, baseFileName, resolvedUrl, resolvedExtension);
            }
        }

        // page is null here only when createRecord declined an image because image downloads are
        // off.
        if (page != null) {
            cacheIfNeeded(page, extensionOverride);
        }
		
        if (getSettings().getPriority() == 0 && getPassNumber() == 1) {
            return link;
        }
        return reapplyQuotes(quote, buildRelativePath(page, rawLink));
    }

    /**
     * A null record yields unresolvedLink, and a record without a file path yields the raw link.
     * Otherwise the result is the target's directory made relative to the current page's
     * directory, followed by the target's file name.
     */
    private StringBuilder buildRelativePath(DocumentSettings cachedPage, StringBuilder rawLink) {
        if (cachedPage == null) {
            return unresolvedLink;
        }
        StringBuilder cachedFilePath = cachedPage.resolveFilePath();
        if (cachedFilePath == null) {
            return rawLink;
        }
        StringBuilder fileName = FileUtils.getFileName(cachedFilePath);
        StringBuilder relativePath = computeRelativePath(FileUtils.getParentPath(cachedFilePath), FileUtils.getParentPath(getSettings().resolveFilePath()));
        relativePath.append(fileName);
        return relativePath;
    }

    /**
     * Walks the longer path up one parent at a time until both strings are equal, so the loop
     * relies on the two paths sharing an ancestor. Steps up on the "to" side prepend "../". Steps
     * up on the "from" side insert that segment just after the ups*3 characters of "../" already
     * prepended. Example: from "/out/a/b", to "/out/c" gives "b/", then "a/b/", then "../a/b/".
     */
    private StringBuilder computeRelativePath(StringBuilder from, StringBuilder to) {
        StringBuilder result = new StringBuilder(64);
        StringBuilder fromPath = new StringBuilder(from);
        StringBuilder toPath = new StringBuilder(to);
        int ups = 0;
        while (!fromPath.toString().equals(toPath.toString())) {
            if (fromPath.length() >= toPath.length()) {
                result.insert(ups * 3, "/");
                result.insert(ups * 3, FileUtils.getFileName(fromPath));
                fromPath = FileUtils.getParentPath(fromPath);
            } else {
                result.insert(0, "../");
                ups++;
                toPath = FileUtils.getParentPath(toPath);
            }
        }
        return result;
    }

    /**
     * Rejects links that isLinkCandidate refuses, empty links, links containing the mailto or
     * javascript scheme text, and the exact text "//:".
     */
    private boolean isSavable(StringBuilder rawLink) {
        if (!isLinkCandidate(rawLink, isRejectScriptLinks())) {
            return false;
        }
        String rawText = rawLink.toString().toLowerCase();
        if (rawLink.length() == 0) {
            return false;
        }
        if (rawText.indexOf(mailtoScheme) >= 0) {
            return false;
        }
        if (rawText.indexOf(javascriptScheme) > -1) {
            return false;
        }
        if (rawText.equals("//:")) {
            return false;
        }
        return true;
    }

    /**
     * Takes the last "/"-separated segment, ignoring any query, so "dir/img.png?x=1" gives
     * "img.png". Text with no "/" that contains a backslash is split on the last backslash
     * instead. An empty name, one over 48 characters or one with a forbidden character is replaced
     * by a temp file name. A failure there returns null, which makes savePage return the link
     * unchanged.
     */
    private StringBuilder deriveFileName(StringBuilder rawLink, String extensionOverride) {
        StringBuilder fileName;
        if (rawLink.indexOf("?") > -1) {
            fileName = new StringBuilder(rawLink.substring(0, rawLink.indexOf("?")));
            // With no "/" in the text, lastIndexOf gives -1, so the range is 0 to 0 and nothing is
            // removed.
            fileName.replace(0, fileName.lastIndexOf("/") + 1, "");
        } else {
            fileName = new StringBuilder(rawLink.substring(rawLink.lastIndexOf("/") + 1));
        }
        if (fileName.indexOf("\\") > -1 && fileName.toString().equals(rawLink.toString())) {
            fileName = new StringBuilder(rawLink.substring(rawLink.lastIndexOf("\\") + 1));
        }
        try {
            if (fileName.length() == 0 || fileName.length() > 48 || StringUtils.containsAny(forbiddenChars, StringUtils.copyContents(fileName))) {
                fileName = ResultManager.tempFileName(getOutputDirectory(getSettings()), extensionOverride);
            }
        } catch (Exception ex) {
            printException(ex);
            return null;
        }
        return fileName;
    }

    private String defaultExtension(StringBuilder tagName) {
        if (tagImg.equals(tagName)) {
            return ".gif";
        }
        if (tagScript.equals(tagName)) {
            return ".js";
        }
        return ".html";
    }

    /**
     * Edits baseFileName in place as well as returning the extension. Without an override, a
     * missing extension gets the tag's default, an img tag keeps only image extensions (others
     * become .gif), and any other tag keeps image or document extensions (others become .html).
     * With an override, a missing extension gets the override and any non-document extension is
     * replaced by it.
     */
    private String resolveExtension(StringBuilder tagName, String extensionOverride, StringBuilder baseFileName) {
        String resolvedExtension = FileUtils.getExtension(baseFileName);
        if (extensionOverride == null) {
            if (resolvedExtension == null) {
                resolvedExtension = defaultExtension(tagName);
                baseFileName.append(resolvedExtension);
            } else if (tagName != null && tagName.equals(tagImg)) {
                if (!StringUtils.containsString(imageExtensions, resolvedExtension)) {
                    StringUtils.replaceAll(baseFileName, resolvedExtension, ".gif");
                    resolvedExtension = ".gif";
                }
            } else if (!StringUtils.containsString(imageExtensions, resolvedExtension) && !StringUtils.containsString(documentExtensions, resolvedExtension)) {
                StringUtils.replaceAll(baseFileName, resolvedExtension, ".html");
                resolvedExtension = ".html";
            }
        } else {
            if (resolvedExtension == null) {
                baseFileName.append(extensionOverride);
                resolvedExtension = extensionOverride;
            } else if (!StringUtils.containsString(documentExtensions, resolvedExtension)) {
                StringUtils.replaceAll(baseFileName, resolvedExtension, extensionOverride);
                resolvedExtension = extensionOverride;
            }
        }
        return resolvedExtension;
    }

    /**
     * Drains only when the target has a file path, the current page's own extension is .html, and
     * this is not pass 1. Targets whose extension (the override, else the record's) is .html are
     * left alone. A null extension still reaches the drain.
     */
    private void cacheIfNeeded(DocumentSettings page, String extensionOverride) {
        if (page.resolveFilePath() == null) {
            return;
        }
        if (!getSettings().getExtension().equals(".html")) {
            return;
        }
        if (getPassNumber() == 1) {
            return;
        }
        if (extensionOverride == null) {
            extensionOverride = page.getExtension();
        }
        if (extensionOverride != null && extensionOverride.equals(".html")) {
            return;
        }
        if (extensionOverride != null && extensionOverride.equals(".js")) {
            setCurrentPage(page);
        }
        cacheManager.getDownloader().drainPending(page);
    }

    /**
     * Scans every indexed file whose name, with any "(n)" suffix removed, matches this base name
     * and extension. If any match, the name becomes base(highest+1). Existing "a.gif" and
     * "a(2).gif" give "a(3).gif", while a lone "a.gif" gives "a(0).gif". savePage calls this while
     * already holding the pageIndex lock; Java monitors are reentrant, so the inner synchronized
     * does not block.
     */
    public DocumentSettings createUniquePageRecord(StringBuilder tagName, StringBuilder baseFileName, StringBuilder resolvedUrl, String resolvedExtension) {
        DocumentSettings cachedPage;
        StringBuilder cachedFilePath;
        StringBuilder cachedFileName;
        String extension;
        String basePart;
        int currentNumber;
        String currentPart;
        StringBuilder dir;
        boolean fileExists;
        int openParen;
        String newBase;
        int highestNumber;

        highestNumber = -1;
        newBase = null;
        fileExists = false;
        String defaultExtension = FileUtils.getExtension(baseFileName);
        String defaultBase = StringUtils.copyContents(FileUtils.getBaseName(baseFileName));
        currentNumber = -1;

        // Find the highest "(n)" suffix among cached files with the same base name and extension
        synchronized (pageIndex) {
            for (Iterator it = pageIndex.values().iterator(); it.hasNext();) {
                cachedPage = (DocumentSettings) it.next();
                cachedFilePath = cachedPage.resolveFilePath();
                if (cachedFilePath == null) {
                    continue;
                }
                cachedFileName = FileUtils.getFileName(cachedFilePath);
                extension = FileUtils.getExtension(cachedFileName);
                basePart = StringUtils.copyContents(FileUtils.getBaseName(cachedFileName));
                // The number is read between the first "(" and the last ")". A missing ")" or
                // non-numeric text makes the whole base part count as the base, with no number.
                openParen = basePart.indexOf("(");
                if (openParen > -1) {
                    currentNumber = -1;
                    newBase = basePart.substring(0, openParen);
                    try {
                        currentPart = basePart.substring(openParen + 1, basePart.lastIndexOf(")"));
                        currentNumber = Integer.parseInt(currentPart);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                        currentNumber = -1;
                        newBase = basePart;
                    }
                } else {
                    newBase = basePart;
                    currentNumber = -1;
                }

                if (newBase.equals(defaultBase) && extension.equals(defaultExtension)) {
                    fileExists = true;
                    if (currentNumber > highestNumber) {
                        highestNumber = currentNumber;
                    }
                }
            }
        }

        if (fileExists) {
            StringBuilder builder = new StringBuilder(defaultBase);
            builder.append("(");
            builder.append(Integer.toString(highestNumber + 1));
            builder.append(")");
            builder.append(defaultExtension);
            baseFileName = builder;
        }

        // The output directory is the current page's file path with its extension cut off, so
        // "/save/index.html" leads to "/save/index/a.gif". stripExtension always builds a new
        // builder, so the appends leave the settings' path unchanged.
        dir = getOutputDirectory(getSettings());
        dir.append(fileSeparator);
        dir.append(baseFileName);
        return createRecord(tagName, resolvedUrl, dir, resolvedExtension);
    }

    /**
     * Returns null for an image extension when image downloads are off. HTML extensions get type 1
     * and everything else type 2. Exceptions while setting the label or path are printed, but the
     * record is still indexed and queued. put replaces any earlier record for the same URL. On a
     * priority-1 page the first call creates the output directory and clears the flag, so mkdirs
     * runs only while the flag remains set.
     */
    public DocumentSettings createRecord(StringBuilder tagName, StringBuilder resolvedUrl, StringBuilder filePath, String resolvedExtension) {
        DocumentSettings page;

        if (!isDownloadImages() && StringUtils.containsString(imageExtensions, resolvedExtension)) {
            return null;
        }
        
        if (StringUtils.containsString(htmlExtensions, resolvedExtension)) {
            page = new DocumentSettings(resolvedUrl, null, 1);
        } else {
            page = new DocumentSettings(resolvedUrl, null, 2);
        }

        try {
            page.setLabel(getSettings().getLabel());
            if (filePath == null) {
                ResultManager.assignTempFilePath(page);
            } else {
                page.setFilePath(filePath);
            }
        } catch (Exception ex) {
            printException(ex);
        }
        synchronized (pageIndex) {
            pageIndex.put(StringUtils.copyContents(resolvedUrl), page);
        }
        if (isCreatingDirectories() && getSettings().getPriority() == 1) {
            File file = new File(StringUtils.copyContents(getOutputDirectory(getSettings())));
            file.mkdirs();
            setCreatingDirectories(false);
        }
        getCacheManager().addJob(getMethod, page, 2);
        if (saveCounter == 4) {
            saveCounter = 0;
            getSettings().isActive();
        } else {
            saveCounter++;
        }
        return page;
    }

    public StringBuilder getOutputDirectory(DocumentSettings page) {
        return stripExtension(page.getFilePath());
    }

    /**
     * Cuts at the last "." anywhere in the path, e.g. "/save/page.html" becomes "/save/page". With
     * no "." it returns an unchanged copy.
     */
    public StringBuilder stripExtension(StringBuilder filePath) {
        StringBuilder strippedFilePath;

        if (filePath.lastIndexOf(".") > -1) {
            strippedFilePath = new StringBuilder(filePath.substring(0, filePath.lastIndexOf(".")));
        } else {
            strippedFilePath = new StringBuilder(filePath);
        }
        return strippedFilePath;
    }

    /**
     * Returns null on a thread where setCurrentPage was never called, since a ThreadLocal created
     * without an initial value starts as null.
     */
    public DocumentSettings getCurrentPage() {
        return (DocumentSettings) currentPage.get();
    }

    public void setCurrentPage(DocumentSettings currentPage) {
        this.currentPage.set(currentPage);
    }

	public abstract StringBuilder getSourcePath();
	
	public abstract StringBuilder getBaseUrl();
	
	public abstract boolean isCreatingDirectories();
	
	public abstract void setCreatingDirectories(boolean flag);
	
	public abstract EngineQueue getCacheManager();
	
	/**
	 * savePage and cacheIfNeeded treat the value 1 as the first pass.
	 */
	public abstract int getPassNumber();
}
