package app.search;

/**
 * A Task that a pool runs for one phase: the phase and its task (slot) are
 * assigned on each use.
 */
public abstract class WorkerThread extends Task {
	protected int phase = -1;
	protected Object slot = null;

	@Override
	public void assign(int phase, Object task, Object extra){
		super.assign(phase, task, extra);
		this.phase = phase;
		this.slot = task;
	}
	@Override
	public Object getTask(){
		return slot;
	}
	public void setTask(Object task){
		slot = task;
	}
	// waits up to ms milliseconds (0: a short while) or until the pools notify this worker
	public synchronized void waitTimeout(int ms){
		try{
			wait(ms > 0 ? ms : 100);
		}catch(InterruptedException e){
			printException(e);
		}
	}
}
