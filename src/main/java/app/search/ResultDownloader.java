/*
 * A worker that runs one download task: either every result for a search string across the
 * selected engines (phase 0) or one engine's listing (phase 5). process checks the connection and
 * the abort flag, fills the EngineQueue with child jobs page by page, then dispatches them to the
 * HTTP client holder as CPU load allows until the queue empties. reportStatus and release build
 * log messages and, depending on phase and queue state, update the page cache and the tree.
 * dumpStateIfAborted is the shared abort check: after an abort request it dumps pool and thread
 * state and returns false.
 */
package app.search;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class ResultDownloader extends WorkerThread
{
    /**
     * Both constructors create the queue bound to this worker before initialize runs.
     */
    private EngineQueue queue = null;
    /**
     * True until the first process call checks the connection; initialize sets it again, so a
     * reused worker checks again.
     */
    private boolean start = true;
    /**
     * Out-parameter through which queue.selectNext hands waitForQueue the next job.
     */
    public ValueHolder holder = new ValueHolder();

    public ResultDownloader(int phase, Object task, Object extra)
    {
        queue = new EngineQueue(this);
        initialize(phase, task, extra);
    }

    public ResultDownloader()
    {
        queue = new EngineQueue(this);
        initialize(2, null, null);
    }

    public void initialize(int phase, Object task, Object extra)
    {
        start = true;
        // A tree node is unwrapped to its user object, so the slot holds the underlying task.
        assign(phase, task instanceof TreeNodeInfo ? ((TreeNodeInfo)task).getUserObject() : task, extra);
    }

    @Override
    public void process()
    {
        if(!checkStart(emptyString))
            return;
        // Phases other than 0 and 5 queue nothing here and go straight to status reporting.
        queue.advance();
        switch(phase)
        {
        case 0:
            downloadResults((StringBuilder)slot);
            break;

        case 5:
            downloadFromEngine((ConfigNode)slot);
            break;
        }
        // The start message is logged after the jobs are queued. The end message waits until
        // waitForQueue has drained the queue or an abort stops it, and only then is the worker
        // handed back to the buffer pool.
        reportStatus(1);
        waitForQueue();
        reportStatus(2);
        getBufferPool().finish(this, false);
    }

    /**
     * Turns each selected engine's wanted result count into page-sized child jobs on the queue.
     * Without a selected engine it shows an error, selects tab 2 and sets queue state 2, which
     * reportStatus logs as no results found.
     */
    private void downloadResults(StringBuilder searchString)
    {
        if(!SearchEngines.hasSelected())
        {
            Dialogs.showError("Atleast one search engine must be selected for downloading results");
            MainWindow.selectTab(2);
            queue.setState(2);
            return;
        }
        int maxResToGet = -1;
        int minResToGet = -1;
        int startPageNo = -1;
        int startResNo = 0;
        int minResultsToGet = 0;
        int resOffsetNo = 0;
        int limit = getResultsPerEngine();
        ResultExtractor manager = ResultManager.createResult(searchString, 2);
        // From here the task is the result extractor, which reportStatus and release read to name
        // the search and count results.
        setTask(manager);
        for(Enumeration eEngines = SearchEngines.getEngines().elements(); eEngines.hasMoreElements();)
        {
            ConfigNode engine = (ConfigNode)eEngines.nextElement();
            if(!engine.isSelected())
                continue;
            // Checked before each engine, so an abort stops at an engine boundary; jobs already
            // queued are left to waitForQueue.
            if(!dumpStateIfAborted())
                return;
            limit = getResultsPerEngine(); resOffsetNo = 0; // ranks 1 to the limit: the loop runs while i <= limit
            ConfigNode targetEngine = engine.resolveTarget();
            ConfigNode sinkEngine;
            // The engine is applied onto its resolved target while holding the target's lock, so
            // threads sharing that target do not interleave.
            synchronized(targetEngine)
            {
                sinkEngine = engine.applyTo(targetEngine, queue);
                switch(sinkEngine.getState())
                {
                case 0:
                case 1:
                case 2:
                case 3:
                    try
                    {
                        // States 0 to 3 take the search string; if this fails, the whole download
                        // returns rather than skipping the engine.
                        sinkEngine.setSearchString(searchString);
                    }
                    catch(DownloadException e)
                    {
                        printException(e);
                        return;
                    }
                    break;
                }
                // State 0 steps by the engine's maximum count from its result start number; state
                // 2 starts at 1 and keeps a separate page counter from getPageNo; states 1, 3 and
                // 4 make a single request (start 1, step 1, limit 1).
                switch(sinkEngine.getState())
                {
                case 0:
                    maxResToGet = sinkEngine.getMaxCount();
                    minResToGet = sinkEngine.getMinCount();
                    startPageNo = sinkEngine.getResultStartNo();
                    break;

                case 2:
                    maxResToGet = sinkEngine.getMaxCount();
                    minResToGet = sinkEngine.getMinCount();
                    startResNo = sinkEngine.getPageNo();
                    startPageNo = 1;
                    break;

                case 1:
                case 3:
                case 4:
                    startPageNo = 1;
                    maxResToGet = 1;
                    limit = 1;
                    break;
                }
                if(isDebugEnabled())
                    logMessage(0, "maxResToGet minResToGet startPageNo startResNo " + maxResToGet + " " + minResToGet + " " + startPageNo + " " + searchString + " " + sinkEngine.getState() + "\n" + sinkEngine.getName());
                // Example: limit 25, maxResToGet 10, start 1 gives i = 1, 11, 21. At 1 the count
                // is 10; at 11, 21 < 25 so it is 10; at 21, 31 is not below 25, so the count comes
                // from getCountWithDefault(5) and the offset is 5.
                for(int i = startPageNo; i <= limit; i += maxResToGet)
                {
                    switch(sinkEngine.getState())
                    {
                    case 0:
                    case 2:
                        if(i <= 1)
                        {
                            // A limit smaller than one page, for example 5 against 10, asks for
                            // only 5 on the first request, and break leaves the switch with offset
                            // 5.
                            if(limit < maxResToGet)
                            {
                                minResultsToGet = sinkEngine.getCountWithDefault(limit);
                                resOffsetNo = limit;
                                break;
                            }
                            minResultsToGet = maxResToGet;
                        } else
                        if(i + maxResToGet < limit)
                            minResultsToGet = maxResToGet;
                        else
                        {
                            minResultsToGet = sinkEngine.getCountWithDefault(limit - i + 1);
                            resOffsetNo = limit - i + 1;
                        }
                        break;
                    }
                    switch(sinkEngine.getState())
                    {
                    case 0:
                        try
                        {
                            // State 0 sends the first rank and the count; a failure skips only
                            // this page.
                            sinkEngine.setResultCounts(i, minResultsToGet);
                        }
                        catch(DownloadException e)
                        {
                            printException(e);
                            continue;
                        }
                        break;

                    case 2:
                        try
                        {
                            // State 2 sends the page number and then the count; startResNo rises
                            // after each successful page, so the next request asks for the next
                            // page.
                            sinkEngine.setPageNo(startResNo);
                            sinkEngine.setResultsToGet(minResultsToGet);
                        }
                        catch(DownloadException e)
                        {
                            printException(e);
                            continue;
                        }
                        startResNo++;
                        break;

                    case 1:
                    default:
                        break;
                    }
                    StringBuilder url = sinkEngine.buildSummary();
                    // An engine with children of kind 3 is queued as a kind 3 job with a fresh
                    // settings entry. Otherwise the entry comes from the extractor and is
                    // submitted to the buffer pool as kind 4 while unlocked, then locked and
                    // queued; its temp file is then deleted and its path cleared.
                    if(sinkEngine.getChildren(3).size() > 0)
                    {
                        DocumentSettings entry = new DocumentSettings(url, manager, 0);
                        // The second and third arguments are the first and last ranks of the page,
                        // for example i 11 with count 10 gives 11 to 20, followed by the offset.
                        queue.addChildJob(i, i + minResultsToGet - 1, resOffsetNo, sinkEngine, 3, entry);
                    } else
                    {
                        DocumentSettings entry = manager.getOrCreateEntry(url, null, null, sinkEngine, 1, false, false, null);
                        entry.setLocked(false);
                        getBufferPool().submit(4, entry, this);
                        entry.setLocked(true);
                        queue.addChildJob(i, i + minResultsToGet - 1, resOffsetNo, sinkEngine, 4, entry);
                        FileUtils.deleteIfExists(entry.getTempFile(false), true);
                        entry.setTempFilePath(null);
                    }
                }

            }
        }

    }

    private void downloadFromEngine(ConfigNode engine)
    {
        // Switches to phase 0 with a new extractor named after the engine's icon name, then queues
        // one kind 3 job for the engine's summary URL starting at 1.
        ResultExtractor manager = ResultManager.createResult(engine.getIconName(), 2);
        assign(0, manager, null);
        DocumentSettings entry = new DocumentSettings(engine.buildSummary(), null, 0);
        queue.addChildJob(1, 0, 0, engine, 3, entry);
    }

    public void queueChildJob(StringBuilder url, ConfigNode engine, int jobKind)
    {
        // The entry is looked up in the queue's extractor, and the job is sent straight to the
        // HTTP client holder instead of waiting for waitForQueue.
        DocumentSettings entry = ((ResultExtractor)queue.getModelData()).getOrCreateEntry(url, null, null, engine, 1, false, false, null);
        Job childJob = queue.addChildJob(0, 0, 0, engine, jobKind, entry);
        getHttpClientHolder().submit(-1, childJob, this);
    }

    public void feedDownload(DocumentSettings entry, int code)
    {
        // Queues a HEAD request for the entry, sets mode 1, then blocks in drainPending until the
        // entry is done.
        queue.addJob(headMethod, entry, code);
        entry.setMode(1);
        drainPending(entry);
    }

    /**
     * Loops until the entry's state reaches 2. Before a connection exists it polls every 10 and
     * leaves on abort; once connected and the state is at most 1, it marks the task done and drops
     * its priority to 0.
     */
    public void drainPending(DocumentSettings entry)
    {
        while(entry.getState() < 2) 
        {
            Link task = entry.getRequest().getConnection();
            if(task == null)
            {   // not yet dispatched: wait for it unless the download is stopped
                if(!dumpStateIfAborted())
                    break;
                waitTimeout(10);
                continue;
            }
            if(entry.getState() <= 1)
            {
                task.markDone();
                task.setPriority(0);
            }
        }
    }

    /**
     * Runs while jobs remain and no abort was requested. Under CPU overload the wait grows by 10
     * each round (10, 20, 30); otherwise the delay resets and the queue picks the next job after
     * prevIndex. With nothing ready it waits and restarts the search from -1; a dispatched slot is
     * remembered so the next pick starts past it.
     */
    public void waitForQueue()
    {
        int prevIndex = -1;
        int delayFactor = 1;
        int availSlot;
        while(queue.size() > 0 && dumpStateIfAborted()) 
        {
            if(PrecisionClock.getCpuLoad() > getCpuLimit())
            {
                waitTimeout(10 * delayFactor);
                delayFactor++;
            } else
            {
                delayFactor = 1;
                availSlot = queue.selectNext(holder, prevIndex);
                Job engine = (Job)holder.getValue();
                if(engine == null || availSlot < 0)
                {
                    if(isDebugEnabled())
                        logMessage(0, "Waiting On     " + queue.size() + "   " + getDateFormat().format(now()));
                    if(queue.size() == 1 && isDebugEnabled())
                        logMessage(0, "Waiting On  " + ((Job)queue.getJobs().elementAt(0)).getParentNode().getState() + "  " + ((Job)queue.getJobs().elementAt(0)).getStartNo());
                    waitTimeout(0);
                    prevIndex = -1;
                } else
                {
                    getHttpClientHolder().dispatch(-1, engine, this);
                    prevIndex = availSlot;
                }
            }
        }
    }

    /**
     * Status 1 logs the start message and status 2 the end message plus cache and tree updates.
     * The task may be an extractor, a settings entry whose parent is the extractor, or a plain
     * string that leaves both null.
     */
    public void reportStatus(int status)
    {
        if(getTask() == null)
            return;
        ResultExtractor manager = null;
        DocumentSettings entry = null;
        if(getTask() instanceof ResultExtractor)
            manager = (ResultExtractor)getTask();
        else
        if(!(getTask() instanceof StringBuilder))
        {
            entry = (DocumentSettings)getTask();
            manager = entry.getParent();
        }
        StringBuilder message = new StringBuilder(128);
        StringBuilder preInfo = new StringBuilder(80);
        StringBuilder postInfo = new StringBuilder(80);
        Job.appendEntryTo(preInfo, getTask(), true, phase == 0, entry);
        Job.appendSource(postInfo, getTask());
        switch(status)
        {
        case 1:
            switch(phase)
            {
            case 0:
                message.append("Getting results for search string ");
                // For phase 0 the source info is moved behind the message, so the text reads
                // "Getting results for search string" followed by the info.
                postInfo.setLength(0);
                postInfo.append(preInfo);
                preInfo.setLength(0);
                break;

            case 1:
                message.append("Getting the header for URL ");
                break;

            case 3:
                if(entry.getRequest().getHttpMethod().equals(headMethod))
                    message.append("Getting the header for URL ");
                else
                    message.append("Getting the URL ");
                break;

            default:
                message.append("Getting the URL ");
                break;
            }
            logInfo(concatInto(preInfo, message, postInfo), true);
            break;

        case 2:
            // Set false only when a locked request's key is unchanged, which tells storePage the
            // page did not change.
            boolean pageChanged = true;
            switch(phase)
            {
            case 0:
                switch(queue.getState())
                {
                case 1:
                    message.append("Downloaded " + manager.getEntryCount() + " results (partial) for search string ");
                    break;

                case 2:
                    message.append("No results found for search string ");
                    break;

                default:
                    message.append("Successfully downloaded " + manager.getEntryCount() + " results for search string ");
                    break;
                }
                postInfo.setLength(0);
                postInfo.append(preInfo);
                preInfo.setLength(0);
                break;

            default:
                switch(queue.getState())
                {
                case 1:
                    message.append("Downloaded partially the URL ");
                    break;

                case 2:
                    message.append("Could not download the URL ");
                    break;

                default:
                    if(phase == 3)
                    {
                        if(entry.getRequest().isLocked())
                        {
                            if(entry.isSameKey())
                            {
                                message.append("Earlier downloaded URL is current ");
                                pageChanged = false;
                            } else
                            {
                                message.append("Redownloaded the URL ");
                            }
                        } else
                        {
                            message.append("Successfully downloaded the URL ");
                        }
                    } else
                    {
                        message.append("Successfully downloaded the URL ");
                    }
                    break;
                }
                break;
            }
            logStatus(queue.getState(), concatInto(preInfo, message, postInfo), true);
            // Queue state 2 means nothing was obtained, so the result or page is dropped. Other
            // states beep; phases 3 and 4 refresh the tree group and then fall into phase 2's
            // timestamped cache store.
            switch(queue.getState())
            {
            case 2:
                switch(phase)
                {
                case 0:
                    if(manager != null)
                        ResultManager.deleteResult(manager, 1);
                    break;

                case 4: // a page of the running search: its end (phase 0) drops an empty group
                    PageCache.discardPage(entry);
                    break;

                case 2:
                case 3:
                    PageCache.discardPage(entry);
                    break;
                }
                break;

            default:
                beep();
                switch(phase)
                {
                case 3:
                case 4:
                    TreeActions.refreshGroup(manager, true);
                    // fall through
                case 2:
                    entry.setLastChecked(now());
                    PageCache.storePage(entry, pageChanged);
                    break;

                default:
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Logs an interruption message for the current task: phase 0 names the search, and other
     * phases name the URL and drop its cached page.
     */
    @Override
    public void release()
    {
        StringBuilder message = new StringBuilder(128);
        ResultExtractor manager = null;
        DocumentSettings entry = null;
        if(!(getTask() instanceof StringBuilder))
        {
            if(getTask() instanceof ResultExtractor)
                manager = (ResultExtractor)getTask();
            else
            {
                entry = (DocumentSettings)getTask();
                manager = entry.getParent();
            }
        }
        switch(phase)
        {
        default:
            message.append("Interrupted!!! - Download of URL ");
            message.append(entry.getContent());
            message.append("</b>");
            PageCache.discardPage(entry);
            break;

        case 0:
            message.append("Interrupted!!! - Results for Search String <b>");
            message.append(manager != null ? manager.getName() : getTask());
            message.append("</b>");
            break;
        }
        logError(message);
    }

    /**
     * The connection is checked only on the first call after initialize; later calls check only
     * for an abort.
     */
    private boolean checkStart(StringBuilder host)
    {
        if(start)
        {
            start = false;
            if(!checkConnection(Text.getHostUrl(host, false)))
                return false;
        }
        return dumpStateIfAborted();
    }

    /**
     * Returns true when no abort is pending. On an abort request it dumps the four pools' state,
     * logs each thread's header and stack frames when debugging is on, resets the indicator and
     * returns false; callers treat false as the signal to stop.
     */
    public static boolean dumpStateIfAborted()
    {
        if(SearchBusyIndicator.isAbortRequested())
        {
            if(isDebugEnabled())
                logMessage(0, "Dumping !!!! ");
            getSharedObjectPool().dumpState();
            getBufferPool().dumpState();
            getResultPoolFactory().dumpState();
            getHttpClientHolder().dumpState();
            Map stackTraces = Thread.getAllStackTraces();
            Iterator it = stackTraces.entrySet().iterator();
            do
            {
                if(!it.hasNext())
                    break;
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                Thread thread = (Thread)entry.getKey();
                if(isDebugEnabled())
                    logMessage(0, (new StringBuilder()).append("<--------------------------New Thread------------------------->\n\"").append(thread.getName()).append("\"").append(" ").append(thread.isDaemon() ? "daemon" : "").append(" prio=").append(thread.getPriority()).append(" Thread id=").append(thread.getId()).append(" ").append(thread.getState()).toString());
                StackTraceElement stackTraceElements[] = (StackTraceElement[])entry.getValue();
                for(int i = 0; i < stackTraceElements.length; i++)
                {
                    String fileName = stackTraceElements[i].getFileName();
                    String className = stackTraceElements[i].getClassName();
                    String methodName = stackTraceElements[i].getMethodName();
                    boolean isNativeMethod = stackTraceElements[i].isNativeMethod();
                    int lineNumber = stackTraceElements[i].getLineNumber();
                    if(isDebugEnabled())
                        logMessage(0, "File name: " + fileName + " Method name:  " + methodName + " Line number:  " + lineNumber);
                }

            } while(true);
            // Resetting consumes the request, so after this call the next check returns true
            // again.
            SearchBusyIndicator.reset();
            return false;
        } else
        {
            return true;
        }
    }

    public int getPhase()
    {
        return phase;
    }

    public void setPhase(int phase)
    {
        this.phase = phase;
    }

    public EngineQueue getQueue()
    {
        return queue;
    }
}
