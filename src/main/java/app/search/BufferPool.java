package app.search;

public class BufferPool extends ObjectPool {
    private static BufferPool instance13 = new BufferPool();
    
    public static BufferPool getInstance() 
    {
        return instance13;
    }
    public int getMaxSize()
    {
        return getPoolLimit();
    }
    public boolean isIdle(Object obj)
    {
        ResultDownloader RD = (ResultDownloader)obj;
        return RD.getTask() == null;
    }

    public void beforeRelease(Object obj)
    {
        if(isDebugEnabled())
        {
            ResultDownloader RD = (ResultDownloader)obj;
            if(isDebugEnabled())
                logMessage(0, (new StringBuilder(256)).append("Freeing  :").append(RD).toString());
        }
    }

    public void reset(Object obj, boolean flag)
    {
        ResultDownloader RD = (ResultDownloader)obj;
        RD.initialize(-1, null, null);
        SearchBusyIndicator.endSearch();
    }

    public void reuse(int pos, Object obj, Object entry, Object extra)
    {
        ResultDownloader RD = (ResultDownloader)obj;
        RD.initialize(pos, entry, extra);
        SearchBusyIndicator.startSearch();
    }

    public Object create(int pos, Object entry, Object extra)
    {
        SearchBusyIndicator.startSearch();
        ResultDownloader RD = new ResultDownloader(pos, entry, extra);
        return RD;
    }

    public void allDone()
    {
        Task.shutdownIfRequested();
    }

    private BufferPool()
    {
    }
}
