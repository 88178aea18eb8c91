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
        DocumentSettings page = null;

        int phase = model.getPhase();
        if (phase != 0)
            page = (DocumentSettings) model.getTask();

        switch (phase) {
        case 0:
        case 5:
            break;
        case 1:
            addEngine(headMethod, page, model.getPhase());
            break;
        case 3:
            if ((page.getSource() == null && page.getLabel() == null)
                    || page.getFilePath() == null
                    || !FileUtils.fileExists(page.getFilePath())) {
                phase = 2;
                model.setPhase(phase);
            } else {
                addEngine(headMethod, page, phase);
            }
            locked = true;
            // Must fall through
        default:
            RequestContext2 engine = addEngine(getMethod, page, phase);
            if (locked)
                engine.setLocked(true);
            if (loader != null)
                loader.reset();
        }
    }

    public RequestContext2 addChildEngine(int no, int pages, int level, ConfigNode source,
            int method, DocumentSettings page) {
        RequestContext2 engine = (RequestContext2) getTertiaryService().create(-1, page, null);
        engine.setup(no, pages, level, source, method, page);
        register(engine);
        return engine;
    }

    /**
     * Queue a download of a page
     */
    public RequestContext2 addEngine(StringBuilder body, DocumentSettings page, int method) {
        RequestContext2 engine = (RequestContext2) getTertiaryService().create(-1, page, null);
        engine.init(body, page, method);
        register(engine);
        return engine;
    }

    private void register(RequestContext2 engine) {
        engines.add(engine);
    }

    public void onDownloadFinished(Link connection) {
        if (connection.getTask() != null) {
            ((RequestContext2)connection.getTask()).getParentNode().setState(2);
            if (((RequestContext2)connection.getTask()).getParentNode().getChildCount() == 0
                    && isDebugEnabled())
                logMessage(0, "Download completed freeing  "
                        + ((RequestContext2)connection.getTask()).getParentNode().getContent() + "   "
                        + getDateFormat().format(now()));
            engines.remove(connection.getTask());
            getTertiaryService().release(connection.getTask(), false);
        }
        getPrimaryService().finish(connection, false);
    }

    public int selectNext(ValueHolder slot, int idx) {
        int size, index, offset = 0;
        RequestContext2 engine, lastEngine = null;
        StringBuilder url, body, lastURL = null, lastBody = null;
        size = engines.size();
        if (size == 0) {
            slot.setValue(null);
            return -1;
        }
        if (size == 1) {
            if(((RequestContext2) engines.elementAt(0)).getConnection() == null){
                slot.setValue(engines.elementAt(0));
                return 0 ;
            }
            return -1 ;
        }
        if (idx <= 0)
            idx = 0;
        else if (idx < size) {
            lastEngine = (RequestContext2) engines.elementAt(idx);
            offset =1 ;
        } else {
            lastEngine = (RequestContext2) engines.elementAt(0);
            idx = 0;
        }

        if (lastEngine != null) {
            lastURL = lastEngine.getUrlWithCookie();
            lastBody = lastEngine.getBody();
        }
        boolean jsOnly = false;
        for(int i = 0 ; i < engines.size() ; i++){
            index = wrapIndex(i+idx+offset, engines.size()) ;
            engine = (RequestContext2) engines.elementAt(index);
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

    private void copyCookies(RequestContext2 nextPageEngine, RequestContext2 newEngine) {
        if (!nextPageEngine.getUrlSource().hasChild())
            return;
        if (newEngine == null)
            newEngine = findNext(nextPageEngine);
        if (isDebugEnabled())
            logMessage(0, "copyCookies " + nextPageEngine.getCookie());
        if (newEngine != null)
            newEngine.addCookie(nextPageEngine.getCookie());
    }

    private void updateLocation(RequestContext2 pageEngine, RequestContext2 newEngine) {
        DocumentSettings cacheFile;

        if (newEngine == null)
            newEngine = findNext(pageEngine);
        if (newEngine != null) {
            cacheFile = newEngine.getParentNode();
            String url = pageEngine.getUrlWithCookie().toString();
            cacheFile.setLocation(url);
        }
    }

    private RequestContext2 findNext(RequestContext2 pageEngine) {
        int idx;
        RequestContext2 newEngine = null;
        ConfigNode engineOne = null;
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
            newEngine = (RequestContext2) engines.elementAt(idx);
            if (engineOne == newEngine.getUrlSource())
                return newEngine;
        }
        return null;
    }

    // other downloads of the queue add and remove engines meanwhile
    private boolean removeEngine(RequestContext2 pageEngine) {
        synchronized (engines) {
            return removeEngineLocked(pageEngine);
        }
    }

    private boolean removeEngineLocked(RequestContext2 pageEngine) {
        int idx;
        RequestContext2 newEngine = null;
        ConfigNode activeEngine = null;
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
            newEngine = (RequestContext2) engines.elementAt(idx);
            if (isDebugEnabled())
                logMessage(0, "lsxEngineOne  " + activeEngine.getName());
            while (activeEngine == newEngine.getUrlSource()) {
                if (isDebugEnabled())
                    logMessage(0, "lsxEngineOne  "
                            + newEngine.getUrlSource().getName());
                RequestContext2 remEngine = (RequestContext2) engines.get(idx);
                if (remEngine.getConnection() == null)
                    engines.removeElementAt(idx);
                else
                    idx++; // a running download hands its job back itself when it ends
                flag = true;
                if (engines.size() == 0)
                    return flag;
                if (idx < engines.size())
                    newEngine = (RequestContext2) engines.elementAt(idx);
                else
                    return flag;
            }
        }
        return flag;
    }

    /**
     * Process the download stream
     */
    public int processStream(InputStream in, RequestContext2 engine, int status) {
        switch (engine.getMode()) {
        case 0:
            return handleHtml(in, engine, status) ;
        default:
            return handleOther(in, engine, status) ;
        }
    }

    private int handleHtml(InputStream in, RequestContext2 job, int status) {
        DocumentSettings downloadFile;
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
                        curResNo = job.getIndex();
                        if(isDebugEnabled())
                            logMessage(0, "Cur Res No  " + curResNo + "  End No "
                                + job.getEffectiveDepth() + "  lsxResultsModel Size "
                                + ((ResultExtractor) model.getTask()).getEntryCount()
                                + "  Error " + err);

                        switch (err) {
                        case 0:
                            MainWindow.selectTab(1);
                            TreeActions.refreshGroup(dataHolder, true);
                            RequestContext2 newEngine = null;
                            if (Text.isHttpUrl(job.getUrlWithCookie())) {

                                nextURL = job.getPendingData();
                                if (nextURL != null && nextURL.length() > 0
                                        && getMaxResults() >= curResNo) { // curResNo is the next rank
                                    if(isDebugEnabled())
                                        logMessage(0, "nextURL " + nextURL);
                                    downloadFile = job.getParentNode();
                                    downloadFile.replaceContent(nextURL);

                                    newEngine = addChildEngine(
                                        curResNo, 0, 0, job.getUrlSource(), 3,
                                        job.getParentNode());
                                }
                            }
                            copyCookies(job, newEngine);
                            updateLocation(job, newEngine);
                            break;
                        case 1:
                            MainWindow.selectTab(1);
                            TreeActions.refreshGroup(dataHolder, true);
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
                removeEngine(job); // a failed page ends its engine's pages; the results of the others stay
        }
        return err;
    }

    private int handleOther(InputStream in, RequestContext2 job, int status) {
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
                    if (headMethod.equals(job.getBody())) {
                        if (page.isSameKey()) {
                            engines.remove(engines.indexOf(job)+1) ;
                        } else {
                            processMode0(job.buildHeader(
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
                printException(ex);
                err = 2;
            }
            break;
        default:
            switch (job.getMode()) {
            case 1:
                en = page.getEngines().elements();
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
                    addEngine(headMethod, page, 1);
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
        return model.getTask();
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
