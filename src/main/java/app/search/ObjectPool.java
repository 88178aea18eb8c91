package app.search;

import java.util.Vector;

import sxPk.SxUtils;

/**
 * A pool of Tasks: a request reuses an idle Task or creates one while under
 * getMaxSize(), and waits for one to come free when the pool is full; submit()
 * runs it in the caller's thread, dispatch() on a thread of ThreadPool. A Task
 * hands itself back with finish().
 */
public abstract class ObjectPool extends SxUtils {
	private Vector items = new Vector();
	private Vector running = new Vector();
	private int busy = 0;

	public abstract int getMaxSize();
	public abstract boolean isIdle(Object obj);
	public abstract void beforeRelease(Object obj);
	public abstract void reset(Object obj, boolean flag);
	public abstract void reuse(int code, Object obj, Object entry, Object extra);
	public abstract Object create(int code, Object entry, Object extra);

	// called when the last busy Task of the pool has finished
	public void allDone(){
	}

	// a Task whose process() returned without handing itself back was interrupted
	public void resume(Task t){
		try{
			t.release();
		}finally{
			finish(t, false);
		}
	}

	// runs the request in the caller's thread
	public void submit(int code, Object entry, Object extra){
		run(acquire(code, entry, extra));
	}

	// runs the request on a thread of its own
	public void dispatch(int code, Object entry, Object extra){
		final Object obj = acquire(code, entry, extra);
		ThreadPool.newThread(new Runnable(){
			public void run(){
				ObjectPool.this.run(obj);
			}
		}).start();
	}

	private synchronized Object acquire(int code, Object entry, Object extra){
		Object obj = null;
		while(obj == null){
			for(int i = 0; i < items.size() && obj == null; i++)
				if(isIdle(items.get(i)) && !running.contains(items.get(i))){
					obj = items.get(i);
					reuse(code, obj, entry, extra);
				}
			if(obj == null && items.size() < getMaxSize()){
				obj = create(code, entry, extra);
				items.add(obj);
			}
			if(obj == null){
				try{
					wait(1000);
				}catch(InterruptedException e){
					printException(e);
				}
			}
		}
		busy++;
		running.add(obj);
		return obj;
	}

	private void run(Object obj){
		Task t = (Task)obj;
		t.process();
		while(!isIdle(t))
			resume(t);
		synchronized(this){
			running.remove(t);
			notifyAll();
		}
	}

	public void finish(Object obj, boolean flag){
		boolean done;
		synchronized(this){
			beforeRelease(obj);
			reset(obj, flag);
			busy--;
			done = busy == 0;
		}
		if(done)
			allDone();
	}

	public synchronized void dumpState(){
		if(isDebugEnabled())
			logMessage(0, getClass().getName() + " busy " + busy + " of " + items.size() + " " + running);
	}
}
