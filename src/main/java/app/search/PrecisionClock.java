package app.search;

import java.lang.management.ManagementFactory;

/**
 * Samples the CPU load of the program (percent) twice a second; the downloaders
 * wait while it is above the "Limit CPU utilization" preference.
 */
public class PrecisionClock implements Runnable {
	private static PrecisionClock instance = null;
	private static volatile int load = 0;

	public static synchronized PrecisionClock getInstance(){
		if(instance == null){
			instance = new PrecisionClock();
			Thread t = new Thread(instance, "PrecisionClock");
			// Daemon, so the sampler never keeps the JVM running at exit.
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	public void run(){
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		while(true){
			double cpuLoad = os.getProcessCpuLoad();
			// getProcessCpuLoad is negative when no reading is available. That is reported as 0,
			// so the downloaders never wait on it. Example: 0.374 becomes 37.
			load = cpuLoad < 0 ? 0 : (int)Math.round(cpuLoad * 100);
			try{
				Thread.sleep(500);
			}catch(InterruptedException e){
				return;
			}
		}
	}

	public static int getCpuLoad(){
		return load;
	}
}
