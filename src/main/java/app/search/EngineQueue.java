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
    private Vector engines = new Vector(50, 5);

    private int state = -1;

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
        engines.removeAllElements();
        state = -1;
        CachedPage page = null;

        int phase = model.getPhase();
        if (phase != 0)
            page = (CachedPage) model.getPayload();

        switch (phase) {
        case 0:
        case 5:
            break;
        case 1:
            addEngine(n, page, model.getPhase());
            break;
        case 3:
            if ((page.getSource() == null && page.getLabel() == null)
                    || page.getFilePath() == null
                    || !FileUtils.fileExists(page.getFilePath())) {
                phase = 2;
                model.setPhase(phase);
            } else {
                addEngine(n, page, phase);
            }
            locked = true;
            // Must fall through
        default:
            Job engine = addEngine(o, page, phase);
            if (locked)
                engine.setLocked(true);
            if (loader != null)
                loader.reset();
        }
    }

    public Job addChildEngine(int no, int pages, int level, Engine source,
            int method, CachedPage page) {
        Job engine = (Job) getTertiaryService().create(-1, page, null);
        engine.setup(no, pages, level, source, method, page);
        register(engine);
        return engine;
    }

    /**
     * Queue a download of a page
     */
    public Job addEngine(StringBuilder body, CachedPage page, int method) {
        Job engine = (Job) getTertiaryService().create(-1, page, null);
        engine.init(body, page, method);
        register(engine);
        return engine;
    }

    private void register(Job engine) {
        engines.add(engine);
    }

    public void onDownloadFinished(Link connection) {
        if (connection.getJob() != null) {
            ((Job)connection.getJob()).getParentNode().setState(2);
            if (((Job)connection.getJob()).getParentNode().getCount() == 0
                    && isDebugEnabled())
                logMessage(0, "Download completed freeing  "
                        + ((Job)connection.getJob()).getParentNode().getContent() + "   "
                        + getDateFormat().format(now()));
            engines.remove(connection.getJob());
            getTertiaryService().release(connection.getJob(), false);
        }
        getPrimaryService().release(connection, false);
    }

    public int selectNext(Slot slot, int idx) {
        int size, index, offset = 0;
        Job engine, lastEngine = null;
        StringBuilder url, body, lastURL = null, lastBody = null;
        size = engines.size();
        if (size == 0) {
            slot.setValue(null);
            return -1;
        }
        if (size == 1) {
            if(((Job) engines.elementAt(0)).getConnection() == null){
                slot.setValue(engines.elementAt(0));
                return 0 ;
            }
            return -1 ;
        }
        if (idx <= 0)
            idx = 0;
        else if (idx < size) {
            lastEngine = (Job) engines.elementAt(idx);
            offset =1 ;
        } else {
            lastEngine = (Job) engines.elementAt(0);
            idx = 0;
        }

        if (lastEngine != null) {
            lastURL = lastEngine.getUrlWithCookie();
            lastBody = lastEngine.getBody();
        }
        for(int i = 0 ; i < engines.size() ; i++){
            boolean jsOnly = false;
            index = wrapIndex(i+idx+offset, engines.size()) ;
            engine = (Job) engines.elementAt(index);
            if (engine.getConnection() == null) {
                url = engine.getUrlWithCookie();
                body = engine.getBody();
                slot.setValue(engine);
                switch (engine.getMode()) {
                    case 0:
                        if (lastEngine == null
                                || engine.getUrlSource() != lastEngine.getUrlSource() )
                            return index ;
                        break ;
                    case 3:
                        if (n.equals(body)) {
                            return index ;
                        }
                        if (o.equals(body)) {
                            if (lastURL != null) {
                                if (url.equals(lastURL)) {
                                    break ;
                                }
                                if (n.equals(lastBody) == false)
                                    return index ;
                                break ;
                            }
                            return index ;
                        }
                        break ;
                    default:
                        if (jsOnly && engine.getParentNode().getExtension()
                                .equals(".js")) {
                            continue;
                        }
                        return index;
                }
                lastBody = body ;
                lastURL = url ;
            } else {
                lastEngine = engine ;
                if (engine.getParentNode().getExtension().equals(".js"))
                    jsOnly = true ;
            }
        }
        slot.setValue(null) ;
        return -1 ;

    }

    private int wrapIndex(int idx, int size) {
        if (idx >= size) {
            idx = idx - size;
            if(idx >= size)
                idx = size - 1;
        } else if (idx < 0)
            idx = 0;
        return idx;
    }

    private void copyCookies(Job nextPageEngine, Job newEngine) {
        if (!nextPageEngine.getUrlSource().hasChild())
            return;
        if (newEngine == null)
            newEngine = findNext(nextPageEngine);
        if (isDebugEnabled())
            logMessage(0, "copyCookies " + nextPageEngine.getCookie());
        if (newEngine != null)
            newEngine.addCookie(nextPageEngine.getCookie());
    }

    private void updateLocation(Job pageEngine, Job newEngine) {
        CachedPage cacheFile;

        if (newEngine == null)
            newEngine = findNext(pageEngine);
        if (newEngine != null) {
            cacheFile = newEngine.getParentNode();
            String url = pageEngine.getUrlWithCookie().toString();
            cacheFile.setLocation(url);
        }
    }

    private Job findNext(Job pageEngine) {
        int idx;
        Job newEngine = null;
        Engine engineOne = null;
        idx = engines.indexOf(pageEngine);
        if (idx == -1) {
            if (isDebugEnabled()) {
                logMessage(0, "ERROR");
            }
            return newEngine;
        }
        idx++;
        engineOne = pageEngine.getUrlSource();
        newEngine = null;

        if (idx < engines.size()) {
            newEngine = (Job) engines.elementAt(idx);
            if (engineOne == newEngine.getUrlSource())
                return newEngine;
        }
        return null;
    }

    private boolean removeEngine(Job pageEngine) {
        int idx;
        Job newEngine = null;
        Engine activeEngine = null;
        boolean flag = false;
        idx = engines.indexOf(pageEngine);
        if (idx == -1) {
            if (isDebugEnabled())
                logMessage(0, "ERROR");
            return false;
        }
        if (isDebugEnabled())
            logMessage(0, "removeEngine  " + idx + "  " + engines.size());

        idx++;

        activeEngine = pageEngine.getUrlSource();
        newEngine = null;

        if (idx < engines.size()) {
            newEngine = (Job) engines.elementAt(idx);
            if (isDebugEnabled())
                logMessage(0, "lsxEngineOne  " + activeEngine.getName());
            while (activeEngine == newEngine.getUrlSource()) {
                if (isDebugEnabled())
                    logMessage(0, "lsxEngineOne  "
                            + newEngine.getUrlSource().getName());
                Job remEngine = (Job) engines.get(idx);
                if (remEngine.getConnection() == null)
                    engines.removeElementAt(idx);
                else
                    onDownloadFinished(remEngine.getConnection());
                flag = true;
                if (engines.size() == 0)
                    return flag;
                if (idx < engines.size())
                    newEngine = (Job) engines.elementAt(idx);
                else
                    return flag;
            }
        }
        return flag;
    }

    /**
     * Process the download stream
     */
    public int processStream(InputStream in, Job engine, int status) {
        switch (engine.getMode()) {
        case 0:
            return handleHtml(in, engine, status) ;
        default:
            return handleOther(in, engine, status) ;
        }
    }

    private int handleHtml(InputStream in, Job job, int status) {
        CachedPage downloadFile;
        ResultExtractor dataHolder;
        int curResNo = 0;
        StringBuilder nextURL = null;
        int err = status;
        dataHolder = ((ResultExtractor) getModelData());
        switch (status) {
            case 0:
                switch (job.getLimit()) {
                    case 5:
                        err = 0;
                        new SessionHandler(in, job, this);
                        break;
                    case 4:
                        new RecordParser(in, job, this);
                        if (getState() != 2) {
                            Status.selectTab(1);
                            Tracker.track(dataHolder, true);
                        }
                        break;
                    default:
                        try {
                            err = new Parser(job, this).parse(in);
                        } catch (Exception ex) {
                            printException(ex);
                            err = 2;
                        }
                        curResNo = job.getIndex();
                        if(isDebugEnabled())
                            logMessage(0, "Cur Res No  " + curResNo + "  End No "
                                + job.getEffectiveDepth() + "  lsxResultsModel Size "
                                + ((ResultExtractor) model.getPayload()).getEntryCount()
                                + "  Error " + err);

                        switch (err) {
                        case 0:
                            Status.selectTab(1);
                            Tracker.track(dataHolder, true);
                            Job newEngine = null;
                            if (Text.isHttpUrl(job.getUrlWithCookie())) {

                                nextURL = job.getPendingData();
                                if (nextURL != null && nextURL.length() > 0
                                        && getMaxResults() > curResNo) {
                                    if(isDebugEnabled())
                                        logMessage(0, "nextURL " + nextURL);
                                    downloadFile = job.getParentNode();
                                    downloadFile.setUrl(nextURL);

                                    newEngine = addChildEngine(
                                        curResNo, 0, 0, job.getUrlSource(), 3,
                                        job.getParentNode());
                                }
                            }
                            copyCookies(job, newEngine);
                            updateLocation(job, newEngine);
                            break;
                        case 1:
                            Status.selectTab(1);
                            Tracker.track(dataHolder, true);
                            err = 1;
                            removeEngine(job);
                            break;
                        default:
                            removeEngine(job);
                            if (dataHolder != null && dataHolder.getEntryCount() == 0) {
                                dataHolder.markDirty();
                            }
                            break;
                        }
                }
                break;
            case 11:
            case 22:
                break;
            default:
                if (dataHolder != null)
                    dataHolder.markDirty();
        }
        return err;
    }

    private int handleOther(InputStream in, Job job, int status) {
        int err = status;
        Enumeration en;
        PageSection section;

        CachedPage page = job.getParentNode();

        switch (status) {
        case 11:
        case 22:
            break;
        case 0:
            try {
                switch (job.getMode()) {
                case 2:
                case 4:
                    err = loader.parse(1, in, page, this);
                    break;
                case 3:
                    if (n.equals(job.getBody())) {
                        if (page.isCurrent()) {
                            engines.remove(engines.indexOf(job)+1) ;
                        } else {
                            showMessage(job.getDownloadFrom(
                                    new StringBuilder(
                                            "Earliar download is not current, download again the URL "),
                                    model), true);
                        }
                        break;
                    }
                    err = loader.parse(1, in, page, this);
                    break;
                }
            } catch (Exception ex) {
                printException(ex);
            }
            break;
        default:
            switch (job.getMode()) {
            case 1:
                en = page.getSections().elements();
                StringBuilder url = null;
                section = null;

                while (en.hasMoreElements()) {
                    section = (PageSection) en.nextElement();
                    url = section.getName();
                    if (url != null) {
                        page.setUrl(url);
                        section.setName(null);
                        break;
                    }
                }
                if (url != null) {
                    addEngine(n, page, 1);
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
                if (page != null)
                    page.setDirty(true);
            }
        }
        return err;
    }

    public void reset() {
        state = -1;
    }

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

    public Object getModelData() {
        return model.getPayload();
    }

    public int size() {
        synchronized (engines) {
            return engines.size();
        }
    }

    public Vector getEngines() {
        return engines;
    }

    public ResultDownloader getModel() {
        return model;
    }
}
