package app.search;

import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the operating system's shutdown (asked for after a download when
 * the user answered yes to "Do you want your system to shut down ..."): it records
 * the request and never shuts the machine down.
 */
public class SystemShutdown {
	private static Vector requests = new Vector();

	public static synchronized void shutdown(){
		requests.add(new Date());
		System.out.println("System shutdown requested (stand-in: not shutting down)");
	}
	public static synchronized int getRequestCount(){
		return requests.size();
	}
}
