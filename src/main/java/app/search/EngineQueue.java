/*
 * Keeps the list of download jobs for the downloader's current task and carries each job from
 * queueing to processing its downloaded stream. advance clears the list and queues one or two jobs
 * according to the model's phase. selectNext then hands out the next job that has no connection,
 * processStream sends the received stream either to the HTML result path or to the document path,
 * and onDownloadFinished takes the job out of the list and returns it to the result pool. The HTML
 * path can add a follow-up job for the next result page and pass cookies and the referrer to the
 * next job of the same source. After a failed page it drops the idle jobs of that source that
 * follow it, while setState folds the download statuses into one value that reset and advance
 * clear.
 */
package app.search;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * Title: EngineQueue is a vector of download Jobs for the pages of the
 * current model.
 * </p>
 */
public class EngineQueue extends Text {
    /**
     * Queue order matters: findNext and removeEngineLocked look only at the jobs directly after a
     * given job, and size and removeEngine lock on this Vector.
     */
    private Vector jobs = new Vector(50, 5);

    /**
     * Folded by setState: -1 before any status, 0 while every status was 0, 2 while every status
     * was neither 0 nor 1, and 1 otherwise.
     */
    private int state = -1;

    /**
     * Parser for downloads that are not HTML results; advance resets it whenever it queues a
     * getMethod job.
     */
    private PageParser loader = null;

    private ResultDownloader model = null;

    public EngineQueue(ResultDownloader model) {
        this.model = model;
        loader = new PageParser();
    }

    /**
     * Rebuild the queue for the current phase of the model
     */
    public void advance() {
        boolean locked = false;
        // Rebuilding discards every queued job and the folded state, so a job still running at
        // this point is no longer in the list when its download ends.
        jobs.removeAllElements();
        state = -1;
        DocumentSettings page = null;

        // Phase 0 has no task, so page stays null there.
        int phase = model.getPhase();
        if (phase != 0)
            page = (DocumentSettings) model.getTask();

        switch (phase) {
        case 0:
        case 5:
            break;
        case 1:
            // Phase 1 queues only a headMethod job and leaves the loader as it was.
            addJob(headMethod, page, model.getPhase());
            break;
        case 3:
            // Phase 3 needs a stored copy; without a source and a label, without a file path, or
            // without the file on disk it drops to phase 2 and tells the model, so only the get
            // job below is queued; otherwise a head job goes first and the get job lands right
            // after it, which handleOther relies on.
            if ((page.getSource() == null && page.getLabel() == null)
                    || page.getFilePath() == null
                    || !FileUtils.fileExists(page.getFilePath())) {
                phase = 2;
                model.setPhase(phase);
            } else {
                addJob(headMethod, page, phase);
            }
            locked = true;
            // Must fall through
        default:
            // Reached by every phase except 0, 1 and 5; e.g. phase 2 queues one unlocked get job,
            // and phase 3 queues one locked get job after the optional head job.
            Job job = addJob(getMethod, page, phase);
            if (locked)
                job.setLocked(true);
            if (loader != null)
                loader.reset();
        }
    }

    public Job addChildJob(int startNo, int endNo, int count, ConfigNode source,
            int kind, DocumentSettings page) {
        // Same as addJob, but set up as a follow-up with start number, end number, count, source
        // and kind; handleHtml uses it for the next result page.
        Job job = (Job) getResultPoolFactory().create(-1, page, null);
        job.setup(startNo, endNo, count, source, kind, page);
        register(job);
        return job;
    }

    /**
     * Queue a download of a page
     */
    public Job addJob(StringBuilder httpMethod, DocumentSettings page, int mode) {
        Job job = (Job) getResultPoolFactory().create(-1, page, null);
        job.init(httpMethod, page, mode);
        register(job);
        return job;
    }

    private void register(Job job) {
        jobs.add(job);
    }

    /**
     * Marks the job's page with state 2 and returns the job to the pool; the connection is
     * finished even when it carried no job.
     */
    public void onDownloadFinished(Link connection) {
        if (connection.getTask() != null) {
            ((Job)connection.getTask()).getParentNode().setState(2);
            if (((Job)connection.getTask()).getParentNode().getChildCount() == 0
                    && isDebugEnabled())
                logMessage(0, "Download completed freeing  "
                        + ((Job)connection.getTask()).getParentNode().getContent() + "   "
                        + getDateFormat().format(now()));
            jobs.remove(connection.getTask());
            getResultPoolFactory().release(connection.getTask(), false);
        }
        getHttpClientHolder().finish(connection, false);
    }

    /**
     * Scans each job once in circular order and returns the index of the first job without a
     * connection that passes its mode's rule, also putting it in slot; when none qualifies it
     * returns -1 and leaves slot null.
     */
    public int selectNext(ValueHolder slot, int idx) {
        int size, index, offset = 0;
        Job job, lastJob = null;
        StringBuilder url, body, lastURL = null, lastBody = null;
        size = jobs.size();
        if (size == 0) {
            slot.setValue(null);
            return -1;
        }
        // With a single job no ordering rule applies; when that job is busy, slot keeps its old
        // value.
        if (size == 1) {
            if(((Job) jobs.elementAt(0)).getConnection() == null){
                slot.setValue(jobs.elementAt(0));
                return 0 ;
            }
            return -1 ;
        }
        // idx is the job handed out last: a valid positive idx starts the scan just after it and
        // makes it lastJob; 0 or less starts at 0 with no lastJob; past the end restarts at 0 with
        // job 0 as lastJob, so job 0 is also scanned first.
        if (idx <= 0)
            idx = 0;
        else if (idx < size) {
            lastJob = (Job) jobs.elementAt(idx);
            offset =1 ;
        } else {
            lastJob = (Job) jobs.elementAt(0);
            idx = 0;
        }

        if (lastJob != null) {
            lastURL = lastJob.getUrlWithCookie();
            lastBody = lastJob.getHttpMethod();
        }
        boolean jsOnly = false;
        for(int i = 0 ; i < jobs.size() ; i++){
            // E.g. size 4, idx 2, offset 1: i = 0..3 gives 3, 0, 1, 2, so the job at idx is
            // checked last.
            index = wrapIndex(i+idx+offset, jobs.size()) ;
            job = (Job) jobs.elementAt(index);
            if (job.getConnection() == null) {
                url = job.getUrlWithCookie();
                body = job.getHttpMethod();
                // slot is filled before the mode rule is applied; if no job qualifies, the null at
                // the end overwrites it.
                slot.setValue(job);
                switch (job.getMode()) {
                    case 0:
                        // A mode 0 job is held back while lastJob (the job at idx or the last busy
                        // job seen) has the same source object.
                        if (lastJob == null
                                || job.getUrlSource() != lastJob.getUrlSource() )
                            return index ;
                        break ;
                    case 3:
                        // A head request goes at once; a get request goes when no earlier URL is
                        // known, or when its URL differs from the earlier one and the earlier body
                        // was not headMethod, so a get waits behind the head queued before it.
                        if (headMethod.equals(body)) {
                            return index ;
                        }
                        if (getMethod.equals(body)) {
                            if (lastURL != null) {
                                if (StringUtils.contentEquals(url, lastURL)) {
                                    break ;
                                }
                                if (headMethod.equals(lastBody) == false)
                                    return index ;
                                break ;
                            }
                            return index ;
                        }
                        break ;
                    default:
                        // Other modes go at once, except .js pages while some busy job already
                        // seen is a .js page.
                        if (jsOnly && job.getParentNode().getExtension()
                                .equals(".js")) {
                            continue;
                        }
                        return index;
                }
                // Only idle jobs that were skipped become the comparison for the next one; busy
                // jobs replace lastJob but not lastURL or lastBody.
                lastBody = body ;
                lastURL = url ;
            } else {
                lastJob = job ;
                if (job.getParentNode().getExtension().equals(".js"))
                    jsOnly = true ;
            }
        }
        slot.setValue(null) ;
        return -1 ;

    }

    /**
     * Subtracts size once and clamps into 0..size-1; e.g. with size 4, 5 gives 1, 9 gives 3 and -2
     * gives 0.
     */
    private int wrapIndex(int idx, int size) {
        if (idx >= size) {
            idx = idx - size;
            if(idx >= size)
                idx = size - 1;
        } else if (idx < 0)
            idx = 0;
        return idx;
    }

    /**
     * Cookies move only for sources that attach them; a null nextJob is looked up with findNext
     * and may stay null.
     */
    private void copyCookies(Job pageJob, Job nextJob) {
        if (!pageJob.getUrlSource().attachesCookie())
            return;
        if (nextJob == null)
            nextJob = findNext(pageJob);
        if (isDebugEnabled())
            logMessage(0, "copyCookies " + pageJob.getCookie());
        if (nextJob != null)
            nextJob.addCookie(pageJob.getCookie());
    }

    /**
     * The next job's page gets this job's URL, cookie included, as its referrer text.
     */
    private void updateLocation(Job pageJob, Job nextJob) {
        DocumentSettings nextPage;

        if (nextJob == null)
            nextJob = findNext(pageJob);
        if (nextJob != null) {
            nextPage = nextJob.getParentNode();
            String url = pageJob.getUrlWithCookie().toString();
            nextPage.setReferrer(url);
        }
    }

    /**
     * Only the job directly after pageJob counts, and only if its source is the same object; a job
     * not in the list yields null after a debug log.
     */
    private Job findNext(Job pageJob) {
        int idx;
        Job nextJob = null;
        ConfigNode sourceEngine = null;
        idx = jobs.indexOf(pageJob);
        if (idx == -1) {
            if (isDebugEnabled()) {
                logMessage(0, "ERROR");
            }
            return nextJob;
        }
        idx++;
        sourceEngine = pageJob.getUrlSource();
        nextJob = null;

        if (idx < jobs.size()) {
            nextJob = (Job) jobs.elementAt(idx);
            if (sourceEngine == nextJob.getUrlSource())
                return nextJob;
        }
        return null;
    }

    // other downloads of the queue add and remove jobs meanwhile
    private boolean removeEngine(Job pageJob) {
        synchronized (jobs) {
            return removeEngineLocked(pageJob);
        }
    }

    /**
     * Walks the run of jobs directly after pageJob that share its source: idle ones are removed,
     * so idx already points at the next one, and busy ones are stepped over; pageJob itself stays.
     * E.g. [A1, A2 busy, A3, B1] from A1 leaves [A1, A2, B1]. Returns true whenever the run has
     * any job, even if all were busy.
     */
    private boolean removeEngineLocked(Job pageJob) {
        int idx;
        Job nextJob = null;
        ConfigNode activeEngine = null;
        boolean removed = false;
        idx = jobs.indexOf(pageJob);
        if (idx == -1) {
            if (isDebugEnabled())
                logMessage(0, "ERROR");
            return false;
        }
        if (isDebugEnabled())
            logMessage(0, "removeEngine  " + idx + "  " + jobs.size());

        idx++;

        activeEngine = pageJob.getUrlSource();
        nextJob = null;

        if (idx < jobs.size()) {
            nextJob = (Job) jobs.elementAt(idx);
            if (isDebugEnabled())
                logMessage(0, "lsxEngineOne  " + activeEngine.getName());
            // Sources are compared by identity, so the run ends at the first job from another
            // source object.
            while (activeEngine == nextJob.getUrlSource()) {
                if (isDebugEnabled())
                    logMessage(0, "lsxEngineOne  "
                            + nextJob.getUrlSource().getName());
                Job remJob = (Job) jobs.get(idx);
                if (remJob.getConnection() == null)
                    jobs.removeElementAt(idx);
                else
                    idx++; // a running download hands its job back itself when it ends
                removed = true;
                if (jobs.size() == 0)
                    return removed;
                if (idx < jobs.size())
                    nextJob = (Job) jobs.elementAt(idx);
                else
                    return removed;
            }
        }
        return removed;
    }

    /**
     * Process the download stream
     */
    public int processStream(InputStream in, Job job, int status) {
        // The returned value is the status, or the parser's result when the status is 0.
        switch (job.getMode()) {
        case 0:
            return handleHtml(in, job, status) ;
        default:
            return handleOther(in, job, status) ;
        }
    }

    /**
     * For status 0 the result is 0 for the session and record kinds, otherwise the parser's code,
     * or 2 when parsing throws.
     */
    private int handleHtml(InputStream in, Job job, int status) {
        DocumentSettings downloadFile;
        ResultExtractor dataHolder;
        int curResNo = 0;
        StringBuilder nextURL = null;
        int err = status;
        dataHolder = ((ResultExtractor) getModelData());
        switch (status) {
            case 0:
                switch (job.getKind()) {
                    case 5:
                        err = 0;
                        new SessionHandler(in, job, this);
                        break;
                    case 4:
                        new RecordParser(in, job, this);
                        // Record results update the tab and tree unless every status so far was a
                        // failure (state 2).
                        if (getState() != 2) {
                            MainWindow.selectTab(1);
                            TreeActions.refreshGroup(dataHolder, true);
                        }
                        break;
                    default:
                        try {
                            err = new Parser(job, this).parse(in);
                        } catch (Exception ex) {
                            printException(ex);
                            err = 2;
                        }
                        // The job index is read after parsing, since the parser moves it on.
                        curResNo = job.getIndex();
                        if(isDebugEnabled())
                            logMessage(0, "Cur Res No  " + curResNo + "  End No "
                                + job.getEffectiveStartNo() + "  lsxResultsModel Size "
                                + ((ResultExtractor) model.getTask()).getEntryCount()
                                + "  Error " + err);

                        switch (err) {
                        case 0:
                            MainWindow.selectTab(1);
                            TreeActions.refreshGroup(dataHolder, true);
                            Job nextJob = null;
                            // A follow-up page is queued only for an http URL with pending
                            // next-page data; e.g. with 50 results per engine, curResNo 41 adds a
                            // child job and curResNo 51 does not.
                            if (Text.isHttpUrl(job.getUrlWithCookie())) {

                                nextURL = job.getPendingData();
                                if (nextURL != null && nextURL.length() > 0
                                        && getResultsPerEngine() >= curResNo) { // curResNo is the next rank
                                    if(isDebugEnabled())
                                        logMessage(0, "nextURL " + nextURL);
                                    downloadFile = job.getParentNode();
                                    // The page takes the next URL as its content before the child
                                    // job is created for it with kind 3 and start number curResNo.
                                    downloadFile.replaceContent(nextURL);

                                    nextJob = addChildJob(
                                        curResNo, 0, 0, job.getUrlSource(), 3,
                                        job.getParentNode());
                                }
                            }
                            // With no child job, findNext supplies the following job of the same
                            // source, if there is one.
                            copyCookies(job, nextJob);
                            updateLocation(job, nextJob);
                            break;
                        case 1:
                            MainWindow.selectTab(1);
                            TreeActions.refreshGroup(dataHolder, true);
                            err = 1;
                            // Error 1 still shows what was parsed, then drops the idle jobs of
                            // this source that follow.
                            removeEngine(job);
                            break;
                        default:
                            // Any other error drops them too and deletes the task's result holder
                            // if it ended up empty.
                            removeEngine(job);
                            if (dataHolder != null && dataHolder.getEntryCount() == 0) {
                                dataHolder.delete();
                            }
                            break;
                        }
                }
                break;
            // Statuses 11 and 22 are passed back with no change to the queue.
            case 11:
            case 22:
                break;
            default:
                removeEngine(job); // a failed page ends its engine's pages; the results of the others stay
        }
        return err;
    }

    private int handleOther(InputStream in, Job job, int status) {
        int err = status;
        Enumeration en;
        PageSection section;

        DocumentSettings page = job.getParentNode();

        switch (status) {
        case 11:
        case 22:
            break;
        case 0:
            try {
                switch (job.getMode()) {
                case 2:
                case 4:
                    err = loader.parseDocument(1, in, page, this);
                    break;
                case 3:
                    // A mode 3 head job only checks the stored copy: if the page reports the same
                    // key, the job right after it, which is the get queued by advance, is removed
                    // without running; otherwise a notice is logged and the get stays.
                    if (headMethod.equals(job.getHttpMethod())) {
                        if (page.isSameKey()) {
                            jobs.remove(jobs.indexOf(job)+1) ;
                        } else {
                            logInfo(job.buildHeader(
                                    new StringBuilder(
                                            "Earliar download is not current, download again the URL "),
                                    model), true);
                        }
                        break;
                    }
                    err = loader.parseDocument(1, in, page, this);
                    break;
                }
            } catch (Exception ex) {
                // Any parse exception is reported as error 2.
                printException(ex);
                err = 2;
            }
            break;
        default:
            switch (job.getMode()) {
            case 1:
                // Mode 1 tries the next section name: the first non-null one becomes the page
                // content and is cleared, so each failure uses up one candidate, and a new mode 1
                // head job is queued; with none left the page is removed from its parent.
                en = page.getSections().elements();
                StringBuilder url = null;
                section = null;

                while (en.hasMoreElements()) {
                    section = (PageSection) en.nextElement();
                    url = section.getName();
                    if (url != null) {
                        page.replaceContent(url);
                        section.setName(null);
                        break;
                    }
                }
                if (url != null) {
                    addJob(headMethod, page, 1);
                    break;
                }
                page.getParent().removeEntry(page, null);
                break;
            case 3:
                break;
            case 4:
                page.getParent().removeEntry(page, null);
                break;
            default:
                // Failed downloads of other modes only mark the page dirty.
                if (page != null)
                    page.setDirty(true);
            }
        }
        return err;
    }

    public void reset() {
        state = -1;
    }

    /**
     * E.g. from -1, statuses 0, 0, 3 give 0, 0, 1, and statuses 3, 5 give 2, 2; once 1, the state
     * stays 1 until reset or advance.
     */
    public void setState(int status) {
        switch (state) {
        case 0:
            switch (status) {
            case 0:
                break;
            default:
                state = 1;
            }
            break;
        case 1:
            break;
        case 2:
            switch (status) {
            case 0:
            case 1:
                state = 1;
                break;
            default:
                state = 2;
            }
            break;
        default:
            switch (status) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            default:
                state = 2;
            }
            break;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * handleHtml reads this task as a ResultExtractor.
     */
    public Object getModelData() {
        return model.getTask();
    }

    public int size() {
        // Locks the same monitor that removeEngine holds while it edits the list.
        synchronized (jobs) {
            return jobs.size();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see and change the queue order.
     */
    public Vector getJobs() {
        return jobs;
    }

    public ResultDownloader getDownloader() {
        return model;
    }
}
