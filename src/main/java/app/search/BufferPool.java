/*
 * Pools ResultDownloader objects behind one eagerly built instance. create and reuse set a
 * downloader up with a position, entry and extra value and call SearchBusyIndicator.startSearch.
 * reset re-initializes it with -1 and nulls and calls endSearch, which keeps the busy indicator in
 * step with the downloaders handed out and returned.
 */
package app.search;

public class BufferPool extends ObjectPool {
    private static BufferPool instance = new BufferPool();
    
    public static BufferPool getInstance() 
    {
        return instance;
    }
    public int getMaxSize()
    {
        // The pool's size limit follows the maximum thread count.
        return getMaxThreads();
    }
    public boolean isIdle(Object obj)
    {
        ResultDownloader downloader = (ResultDownloader)obj;
        // A downloader counts as idle exactly when it has no task.
        return downloader.getTask() == null;
    }

    public void beforeRelease(Object obj)
    {
        if(isDebugEnabled())
        {
            ResultDownloader downloader = (ResultDownloader)obj;
            if(isDebugEnabled())
                logMessage(0, (new StringBuilder(256)).append("Freeing  :").append(downloader).toString());
        }
    }

    public void reset(Object obj, boolean flag)
    {
        ResultDownloader downloader = (ResultDownloader)obj;
        downloader.initialize(-1, null, null);
        SearchBusyIndicator.endSearch();
    }

    public void reuse(int pos, Object obj, Object entry, Object extra)
    {
        ResultDownloader downloader = (ResultDownloader)obj;
        downloader.initialize(pos, entry, extra);
        SearchBusyIndicator.startSearch();
    }

    public Object create(int pos, Object entry, Object extra)
    {
        SearchBusyIndicator.startSearch();
        return new ResultDownloader(pos, entry, extra);
    }

    public void allDone()
    {
        Task.shutdownIfRequested();
    }

    /**
     * Private, so the static instance is the only pool this class builds.
     */
    private BufferPool()
    {
    }
}
