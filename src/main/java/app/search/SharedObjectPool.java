package app.search;

import java.util.Vector;

import sxPk.SxUtils;

/**
 * Runs Tasks such as ShutdownPromptTask each on a thread of ThreadPool; the
 * Task hands itself back with complete().
 */
public class SharedObjectPool extends SxUtils {
	private static SharedObjectPool instance = new SharedObjectPool();
	private Vector running = new Vector();

	public static SharedObjectPool getInstance(){
		return instance;
	}

	public void submit(final Task task){
		running.add(task);
		ThreadPool.newThread(new Runnable(){
			public void run(){
				task.process();
			}
		}).start();
	}

	public void complete(Task task, boolean flag){
		running.remove(task);
	}

	public void dumpState(){
		if(isDebugEnabled())
			logMessage(0, "Running tasks " + running);
	}
}
