/*
 * Creates unstarted normal-priority threads in one shared thread group and records each one in a
 * static list, dropping finished threads on every call.
 */
package app.search;

import java.util.Vector;

public class ThreadPool extends Base{
 	private static Vector threads = new Vector(100,5);
    public static ThreadGroup threadGroup = new ThreadGroup(productName.toString());

    public static Thread newThread(Runnable target){
        Thread t = new Thread(threadGroup, target);
        t.setPriority(Thread.NORM_PRIORITY);
        threads.removeIf(o -> ((Thread) o).getState() == Thread.State.TERMINATED);
        threads.add(t);
        return t;
    }

}
