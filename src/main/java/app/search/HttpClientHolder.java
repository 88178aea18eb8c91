package app.search;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Pool of Link tasks that download the Jobs of the downloaders over one
 * commons-httpclient HttpClient (proxy, timeout and connections per host from
 * the Preferences; https through TrustAllSocketFactory).
 */
public class HttpClientHolder extends ObjectPool {
	/**
	 * Built when the class loads, so the Preferences are read once; later changes to them do not
	 * reach this pool.
	 */
	private static HttpClientHolder instance = new HttpClientHolder();
	private MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
	private HttpClient httpClient;

	public static HttpClientHolder getInstance(){
		return instance;
	}

	private HttpClientHolder(){
		HttpConnectionManagerParams params = connectionManager.getParams();
		params.setDefaultMaxConnectionsPerHost(getMaxConnectionsPerHost());
		// Total pool size is threads times connections per host; e.g. 4 threads and 2 per host
		// allow 8 connections.
		params.setMaxTotalConnections(getMaxThreads() * getMaxConnectionsPerHost());
		// The Preferences hold seconds and the params take milliseconds; e.g. 30 becomes 30000.
		params.setConnectionTimeout(getTimeoutSeconds() * 1000);
		params.setSoTimeout(getTimeoutSeconds() * 1000);
		httpClient = new HttpClient(connectionManager);
		// A proxy is set only when a port is given; a port that is not a number makes parseInt
		// throw while the static instance is built.
		if(isUseProxy() && getProxyPort().length() > 0)
			httpClient.getHostConfiguration().setProxy(getProxyHost(), Integer.parseInt(getProxyPort()));
		// registerProtocol replaces https for the whole process, not only for this client.
		Protocol.registerProtocol("https", new Protocol("https", new TrustAllSocketFactory(), 443));
	}

	public static void shutdown(){
		instance.connectionManager.shutdown();
	}

	public int getMaxSize(){
		return getMaxThreads();
	}

	public boolean isIdle(Object obj){
		return ((Link)obj).getTask() == null;
	}

	public void beforeRelease(Object obj){
	}

	// the downloader waiting for a free connection is woken up
	public void reset(Object obj, boolean flag){
		Link link = (Link)obj;
		// Read before assign resets the link, so the waiter wakes only once the link is idle;
		// notifyAll needs the lock on target.
		Object target = link.notifyTarget;
		link.assign(-1, null, null);
		if(target != null)
			synchronized(target){
				target.notifyAll();
			}
	}

	public void reuse(int code, Object obj, Object job, Object downloader){
		((Link)obj).assign(code, job, downloader);
		((Job)job).bindConnection((Link)obj, downloader);
	}

	public Object create(int code, Object job, Object downloader){
		Link link = new Link((Job)job, downloader, httpClient);
		((Job)job).bindConnection(link, downloader);
		return link;
	}

	// a Link keeps its job while the job is retried or redirected
	public void resume(Task t){
		t.process();
	}
}
