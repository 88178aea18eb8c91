package app.search;

/**
 * A unit of work that one of the pools runs on a thread of ThreadPool: it is
 * assigned a code, the object to work on and the object to notify, then
 * processed; release() tells it that it was interrupted.
 */
public abstract class Task extends Text {
	/**
	 * Stays -1 until assign() has run.
	 */
	protected int code = -1;
	protected Object task = null;
	protected Object notifyTarget = null;
	private boolean blocked = false;
	// response headers whose name contains this mark (extension headers) are not read
	public static final String IGNORED_HEADER_MARK = "X-";
	// answer to "shut down after this download"; handed over when the downloads end
	private static Boolean shutdownAnswer = null;

	public void assign(int code, Object task, Object notifyTarget){
		this.code = code;
		this.task = task;
		this.notifyTarget = notifyTarget;
	}
	public abstract void process();
	public abstract void release();
	public Object getTask(){
		return task;
	}
	// true while the thread waits on network I/O
	public void setBlocked(boolean blocked){
		this.blocked = blocked;
	}
	// the URL with the characters escaped that a request URI may not carry (quotes of a phrase search too)
	public static StringBuilder encodeUrl(StringBuilder url){
		return StringUtils.replaceAll(encodeUnsafeChars(url), "\"", "%22");
	}
	// the pool that runs the downloads
	public static BufferPool getDispatcher(){
		return getBufferPool();
	}
	/**
	 * A null clears the answer, and shutdownIfRequested() then does nothing.
	 */
	public static void setShutdownAnswer(Boolean answer){
		shutdownAnswer = answer;
	}
	// called when the last download has ended: a yes goes to the system shutdown
	public static void shutdownIfRequested(){
		// A null answer counts as no, just as false does. The answer is cleared before the
		// shutdown, so a second call does nothing.
		if(Boolean.TRUE.equals(shutdownAnswer)){
			shutdownAnswer = null;
			logInfo(new StringBuilder("Download completed, shutting down the system"), true);
			SystemShutdown.shutdown();
		}
	}
}
