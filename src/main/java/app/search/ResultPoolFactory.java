/*
 * Recycles Job objects under one lock. create reuses the most recently released Job or makes a new
 * one, counting it, and resets it before returning it; release finishes a Job and puts it back on
 * the free list.
 */
package app.search;

import java.util.Vector;

import sxPk.SxUtils;

/**
 * Pool of download Jobs: create() hands out a reset Job,
 * release() takes it back.
 */
public class ResultPoolFactory extends SxUtils {
	private static ResultPoolFactory instance = new ResultPoolFactory();
	private Vector free = new Vector();
	private int created = 0;

	public static ResultPoolFactory getInstance(){
		return instance;
	}

	public synchronized Object create(int code, Object page, Object extra){
		Job job;
		if(free.size() > 0)
			job = (Job)free.remove(free.size() - 1);
		else{
			job = new Job();
			created++;
		}
		job.reset();
		return job;
	}

	public synchronized void release(Object job, boolean notifyParent){
		((Job)job).finish(notifyParent);
		free.add(job);
	}

	public synchronized void dumpState(){
		if(isDebugEnabled())
			logMessage(0, "Jobs created " + created + " free " + free.size());
	}
}
