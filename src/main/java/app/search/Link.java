package app.search;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
* Downloads the URL of a single job, either over HTTP or from a local file,
* and hands the result to the downloader's queue.
*/

public class Link extends Task {

    /**
     * Reloaded from notifyTarget and task at the start of each process call.
     */
    private ResultDownloader downloader;

    private Job job;
    /**
     * Result of the current job. It is -1 until a branch of process, reportError or handleRedirect
     * sets it, and finish then replaces it with the value returned by the queue's processStream.
     * The messages in logProgress show what each code is reported as.
     */
    private int resultCode = -1;
    private InputStream responseStream = null;

    private int statusCode = 0;

    private HttpClient httpClient = null;
    private HttpMethodBase httpMethod = null;
    private DocumentSettings page = null;
    private Date lastModified = null;
    /**
     * Set by readResponseHeaders. It decides whether a 302 is scored like a 4xx or followed as a
     * redirect.
     */
    private boolean htmlContent = false;

    private static final String CONTENT_ENCODING_HEADER = new String(
            "content-encoding");
    /**
     * Shared by all instances; it lists exactly the three encodings that openResponseStream can
     * unwrap.
     */
    private static final Header acceptEncodingHeader = new Header(
            "accept-encoding", "gzip, zip, deflate");

    /**
    * Constructor.
    *
    * @param target the object to be notified when processing is complete
    */
    public Link(Job job, Object target, HttpClient httpClient) {
        super();

        this.httpClient = httpClient;
        // process later casts task to Job and notifyTarget to ResultDownloader, so target has to
        // be a ResultDownloader.
        assign(-1, job, target);
    }

    /**
     * Gets the URL of the current job and sets the related class variables.
     */
    @Override
    public void process() {

        StringBuilder url;
        // Per-job result state is cleared first so that values from an earlier job do not leak
        // into this one.
        resultCode = -1;
        boolean isHttpUrl = false;
        htmlContent = false;
        job = (Job) task;
        page = job.getParentNode();
        page.setState(1);
        downloader = (ResultDownloader) notifyTarget;

        // A job without a URL is reported finished straight away and skips finish, so it gets no
        // result code, no progress log and no stream processing.
        if (job.getUrlWithCookie() == null) {
            if (isDebugEnabled())
                logMessage(0,
                        "Inside getOneURL Error !!! " + job + "  :"
                                + job.getUrlWithCookie());

            downloader.getQueue().onDownloadFinished(this);
            return;
        }
        isHttpUrl = Text.isHttpUrl(job.getUrlWithCookie());

        if (isHttpUrl) {
            try {

                logProgress(1);

                url = encodeUrl(new StringBuilder(job.getUrlWithCookie()));

                if (job.getHttpMethod().equals(getMethod)) {
                    httpMethod = new GetMethod(StringUtils.copyContents(url));
                } else if (job.getHttpMethod().equals(headMethod)) {
                    httpMethod = new HeadMethod(StringUtils.copyContents(url));
                }
                setRequestHeaders();

                // finish clears the blocked flag again on every path through the HTTP branch,
                // because it runs from the finally block.
                setBlocked(true);
                statusCode = httpClient.executeMethod(httpMethod);

                readResponseHeaders(job);

                // a pending redirect is handled like a permanent move
                if (resultCode == 11) {
                    statusCode = 301;
                }
                if (job.getHttpMethod().equals(getMethod))
                    responseStream = openResponseStream();

                // Statuses are grouped by class. 404 gives 4 * 10 = 40 and code 14; 503 gives 50
                // and code 19; 200 gives 20 and falls to the default with code 0. A 1xx status
                // also reaches the default.
                switch (statusCode / 100 * 10) {
                case 50:
                    resultCode = 19;
                    break;
                case 40:
                    resultCode = 14;
                    break;
                case 30:
                    switch (statusCode) {
                    // A 302 flagged as htmlContent is scored 14, like a 4xx. Any other 302 falls
                    // through to default and is followed, as are all other 3xx statuses.
                    case 302:
                        if (htmlContent) {
                            resultCode = 14;
                            break;
                        }
                    default:
                        handleRedirect(job);
                        break;
                    }
                    break;
                default:
                    resultCode = 0;
                }
            } catch (java.net.UnknownHostException e) {
                reportError(9, e);
            } catch (IllegalArgumentException e) {
                reportError(10, e);
            } catch (UnsupportedOperationException e) {
                reportError(15, e);
            } catch (java.net.ConnectException e) {
                // ConnectException is a SocketException, so it has to be caught before the
                // SocketException handler.
                reportError(8, e);
            } catch (java.net.SocketException e) {
                reportError(16, e);
            } catch (java.net.MalformedURLException e) {
                reportError(3, e);
            } catch (java.net.SocketTimeoutException e) {
                // A timeout asks the job whether to retry. If retryOrFail returns 11, the code
                // becomes 22, which finish does not report as finished; otherwise 17 for a socket
                // timeout or 18 for a connect timeout ends the job.
                if (job.retryOrFail() == 11)
                    reportError(22, e);
                else
                    reportError(17, e);
            } catch (ConnectTimeoutException e) {
                if (job.retryOrFail() == 11)
                    reportError(22, e);
                else
                    reportError(18, e);
            } catch (IOException e) {
                // The java.net exceptions and ConnectTimeoutException caught above are all
                // IOExceptions. Placed after them, this handler receives only the remaining I/O
                // failures as code 4.
                reportError(4, e);
            } catch (Exception e) {
                reportError(6, e);
            } finally {
                // finish hands the response body stream to the queue, so it runs before the
                // connection is released.
                finish(job, responseStream);
                if (httpMethod != null)
                    httpMethod.releaseConnection();
            }
        } else if (job.getUrlWithCookie().toString().toLowerCase().startsWith(
                "file://")) {
            try {
                responseStream = new FileInputStream(job.getUrlWithCookie()
                        .substring(7));
                resultCode = 0;
            } catch (Exception e) {
                reportError(6, e);
            } finally {
                finish(job, responseStream);
            }

        } else {
            // Any other scheme gets code 3, logged as a malformed URL. finish still runs so the
            // queue receives the result.
            resultCode = 3;
            finish(job, responseStream);
        }
    }

    /**
     * Records the result code for an error and logs the exception.
     *
     * @param errorCode
     *                     the result code corresponding to this error
     * @param e
     *                     the exception thrown
     */
    private void reportError(int errorCode, Exception e) {
        if (task == null)
            return;

        resultCode = errorCode;
        printException(e);
    }

    /**
     * Processes the result of the job and closes the stream.
     *
     * @param job the finished job
     * @param inputStream the downloaded content, may be null
     */
    private void finish(Job job, InputStream inputStream) {

        // The queue's processStream returns the final result code. Codes 11 and 22 are logged as a
        // redirect and as a timeout retry and skip onDownloadFinished. The stream is closed on
        // both paths.
        setBlocked(false);

        if (job == null)
            ;

        else {
            resultCode = downloader.getQueue().processStream(inputStream, job,
                    resultCode);

            logProgress(2);

            if (resultCode == 11
                    || resultCode == 22)
                ;
            else {
                // After the last child of a page, pooled connections that have been idle for at
                // least 20 milliseconds are closed.
                if (job.isLastChild())
                    httpClient.getHttpConnectionManager().closeIdleConnections(
                            20L);

                downloader.getQueue().onDownloadFinished(this);

            }
        }

        FileUtils.closeQuietly(inputStream);
    }

    @Override
    public void release() {
    }

    // the page has been read to its end: the thread no longer waits on the network
    public void firstPassCompleted() {
        setBlocked(false);
    }

    // a thread waiting for this download gives it the processor
    public void markDone() {
        Thread.yield();
    }

    /**
     * Acts on the calling thread, not on a thread kept by this task. Values below
     * Thread.MIN_PRIORITY are raised to it, while values above Thread.MAX_PRIORITY make
     * Thread.setPriority throw IllegalArgumentException.
     */
    public void setPriority(int priority) {
        Thread.currentThread().setPriority(Math.max(Thread.MIN_PRIORITY, priority));
    }

    private void setRequestHeaders() {

        httpMethod.setRequestHeader(acceptEncodingHeader);

        // With automatic redirects off, 3xx responses come back to process, and handleRedirect
        // follows them under the job's own retry counting.
        httpMethod.setFollowRedirects(false);

        if (page.getReferrer().length() > 0) {
            Header referrerHeader = new Header("Referer", page.getReferrer());
            httpMethod.setRequestHeader(referrerHeader);
        }
    }

    /**
     * Opens the response body, unwrapping it according to its content encoding.
     */
    private InputStream openResponseStream() throws Exception {
        BufferedInputStream inputStream = null;
        String encoding = null;

        // Encoding names are compared exactly and case-sensitively. A value such as GZIP, or any
        // unlisted encoding, is read as the raw body.
        if (httpMethod.getResponseHeader(CONTENT_ENCODING_HEADER) != null)
            encoding = httpMethod.getResponseHeader(CONTENT_ENCODING_HEADER)
                    .getValue();

        if (encoding != null && encoding.equals("gzip"))
            inputStream = new BufferedInputStream(new GZIPInputStream(
                    httpMethod.getResponseBodyAsStream()));
        else if (encoding != null && encoding.equals("zip"))
            inputStream = new BufferedInputStream(new ZipInputStream(
                    httpMethod.getResponseBodyAsStream()));
        else if (encoding != null && encoding.equals("deflate"))
            inputStream = new BufferedInputStream(new InflaterInputStream(
                    httpMethod.getResponseBodyAsStream()));
        else
            inputStream = new BufferedInputStream(
                    httpMethod.getResponseBodyAsStream());
        return inputStream;
    }

    /**
     * Reads the content type, content length, cookie, last modified and etag
     * headers
     */
    private void readResponseHeaders(Job job) {
        String name;
        String value;
        String extension;
        String lcName;

        if (httpMethod.getResponseHeader("content-type") != null) {
            page.setContentType(httpMethod.getResponseHeader("content-type")
                    .getValue());

            // htmlContent becomes true only when the content type yields .html and the page's own
            // extension differs, for example a page whose extension is .pdf.
            extension = page.getFileExtension(false);
            htmlContent = (!page.getExtension().equals(extension) && extension
                    .equals(".html"));
        }

        // A zero or negative length (unknown) leaves the page's length unchanged. A positive
        // length is narrowed to int.
        if (httpMethod.getResponseContentLength() > 0L)
            page.setContentLength((int) httpMethod.getResponseContentLength());

        // A cookie is kept only in mode 0 and only when the job's URL source attaches cookies.
        if (httpMethod.getResponseHeader("set-cookie") != null
                && job.getMode() == 0) {

            if (job.getUrlSource().attachesCookie())
                job.addCookie(new StringBuilder(httpMethod.getResponseHeader(
                        "set-cookie").getValue()));
        }

        // Last-modified and etag are applied only for the last child of a page.
        if (page == null || !job.isLastChild())
            return;

        lastModified = null;

        for (Header header : httpMethod.getResponseHeaders()) {
            name = header.getName();
            value = header.getValue();

            // A header with neither name nor value stops the scan. A header with a null name makes
            // indexOf throw, and the catch then ends the method.
            if (name == null && value == null)
                break;

            try {
                if (name.indexOf(IGNORED_HEADER_MARK) > -1)
                    continue;
            } catch (Exception e) {
                return;
            }
            lcName = name.toLowerCase();

            if (value != null && value.length() > 0) {
                // Names are compared in lower case, and empty values are skipped. An unparsable
                // last-modified date is printed, and the scan goes on to the next header.
                if (lcName.equals(headerLastModified)) {
                    try {
                        lastModified = getDateFormat().parse(value);

                        if (lastModified != null)
                            page.updateIfMatches(lastModified, job.getHttpMethod());
                    } catch (Exception e) {
                        printException(e);
                    }

                } else if (lcName.equals(headerEtag)) {
                    job.getParentNode()
                            .updateUrl(value, job.getHttpMethod());
                }
            }
        }
    }

    public void handleRedirect(Job job) {
        StringBuilder redirectUrl = null;

        // resultCode takes whatever retryOrFail returns. A return of 21, logged as too many
        // redirects, stops here; any other value is kept unless the target turns out unusable
        // below.
        if ((resultCode = job.retryOrFail()) == 21)
            return;

        if (httpMethod.getResponseHeader("location") != null)
            redirectUrl = new StringBuilder(httpMethod.getResponseHeader(
                    "location").getValue());

        if (redirectUrl == null) {
            try {
                redirectUrl = new StringBuilder(httpMethod.getURI().toString());
            } catch (Exception e) {
                printException(e);
                redirectUrl = null;
            }
        }
        // A target that is not an HTTP URL is resolved against the host and directory of the job's
        // URL.
        if (!isHttpUrl(redirectUrl))
            redirectUrl = resolveLink(getHostUrl(job.getUrlWithCookie(), false),
                    getDirectory(job.getUrlWithCookie(), true), redirectUrl,
                    false);

        try {
            if (isDebugEnabled())
                logMessage(0, "Getting redirected  "
                        + job.getRetries() + "   " + job.getUrlWithCookie()
                        + "   " + redirectUrl + "\n");
        } catch (Exception e) {
            printException(e);
        }

        // If the job URL begins with the target, for example the same URL, the redirect is refused
        // with code 20. Otherwise the job URL is replaced and cookieSet is marked.
        if (redirectUrl != null
                && job.getUrlWithCookie().indexOf(redirectUrl.toString()) != 0) {
            job.setCookieSet(true);
            job.setUrl(redirectUrl);
        } else
            resultCode = 20;
    }

    /**
     * Logs information re: the success/failure of this job
     */
    public void logProgress(int messageType) {
        // Type 1 is logged before the request and type 2 after the queue has processed the result.
        // For type 2, codes 11 and 22 are logged as warnings even when isLoggable is false and
        // return before the queue state is touched. Code 0 sets queue state 0, code 1 sets state 1
        // and any other code sets state 2, whether or not a message is written.
        StringBuilder logEntry = new StringBuilder(128);

        if (getTask() == null)
            return;

        StringBuilder preInfo = new StringBuilder(80);
        StringBuilder postInfo = new StringBuilder(80);
        job.appendEntry(preInfo, downloader.getTask());
        job.appendUrl(postInfo);

        switch (messageType) {
        case 1:
            switch (job.getMode()) {
            case 1:
                logEntry.append("Getting the header for URL ");
                break;
            default:
                logEntry.append("Getting the URL ");
                break;
            }
            if (isLoggable())
                logInfo(concatInto(preInfo, logEntry, postInfo), true);
            break;
        case 2:
            switch (resultCode) {
            case 0:
                switch (job.getMode()) {
                case 1:
                    logEntry.append("Successfully downloaded the header for URL ");
                    break;
                default:
                    logEntry.append("Successfully downloaded the URL ");
                    break;
                }
                break;
            case 14:
                logEntry.append("URL not found ");
                break;
            case 12:
                logEntry.append("Invalid HTML format for URL ");
                break;
            case 9:
                logEntry.append("Host not found ");
                break;
            case 8:
                logEntry.append("Connection exception for URL ");
                break;
            case 4:
                logEntry.append("I/O error encountered while downloading URL ");
                break;
            case 6:
                logEntry.append("Unknown error encountered while downloading URL ");
                break;
            case 10:
                logEntry.append("Internal error while downloading URL ");
                break;
            case 3:
                logEntry.append("Malformed URL ");
                break;
            case 20:
                logEntry.append("Cannot download redirected URL ");
                break;
            case 11:
                logEntry.append("Getting redirected to URL ");
                logWarning(concatInto(preInfo, logEntry, postInfo), true);
                return;
            case 19:
                logEntry.append("Server error or time out for URL ");
                break;
            case 16:
                logEntry.append("Socket reset for URL ");
                break;
            case 21:
                logEntry.append("Maximum number of redirects exceeded for URL ");
                break;
            case 23:
                logEntry.append("No results found for URL ");
                break;
            case 17:
                logEntry.append("Socket time out for URL ");
                break;
            case 18:
                logEntry.append("Connection time out for URL ");
                break;
            case 15:
                logEntry.append("Unsupported operation for URL ");
                break;
            case 1:
                logEntry.append("Partial results found for URL ");
                break;
            case 22:
                logEntry.append("Retrying due to Socket/Connection time out ");
                logWarning(concatInto(preInfo, logEntry, postInfo), true);
                return;
            default:
                logEntry.append("Could not download the URL ");
                break;
            }
            switch (resultCode) {
            case 0:
                if (isLoggable())
                    logInfo(concatInto(preInfo, logEntry, postInfo), true);
                downloader.getQueue().setState(0);
                break;
            case 1:
                if (isLoggable())
                    logWarning(concatInto(preInfo, logEntry, postInfo), true);
                downloader.getQueue().setState(1);
                break;
            default:
                if (isLoggable()) {
                    logError(concatInto(preInfo, logEntry, postInfo), true);
                }
                downloader.getQueue().setState(2);
                break;
            }
        }
    }

    /**
     * Returns true if logging is enabled and the job is either not the last
     * child or runs in mode 0.
     */
    private boolean isLoggable() {
        return isDetailedMessages()
                && (!job.isLastChild() || job.getMode() == 0);
    }

}
