/*
 * Routes a payload to the dispatcher by a numeric code, first asking, when prompting is enabled,
 * whether the system should shut down after the download and storing the answer. Codes 0 to 5 are
 * dispatched and then reported complete to the shared object pool, and codes 1 to 4 split a Vector
 * payload into single items. Any other code is only logged and is never reported complete.
 */
package app.search;

import java.util.Vector;

public class ShutdownPromptTask extends Task{
	public ShutdownPromptTask(int code, Object payload){
		super();
		if(isPromptEnabled()){
			Boolean answer=Dialogs.confirmWithTitle("Do you want your system to shut down after this download has been completed? \nIf you dont want this message to appear, unselect \"Prompt for system shutdown at download start\", in the Preferences tab","");	
			setShutdownAnswer(answer);
		}
		// Stores the code and payload that process reads later, with this task as the owner.
		assign(code, payload,this);
	}
	@Override
	public void process(){
		switch(code){
			case 0 :
				getDispatcher().dispatch(code,task,this);
				break;

			case 1 :
			case 2 :
			case 3 :
			case 4 :
				// a Vector carries several items, each dispatched on its own
				if(task instanceof Vector){
					Vector items = (Vector)getTask();
					for(int i=0; i<items.size();i++)
						getDispatcher().dispatch(code,items.get(i),this);
				}else{
					getDispatcher().dispatch(code,task,this);
				}
				break;

			case 5 :
				getDispatcher().dispatch(code,task,this);
				break;

			default :
				// Unknown codes return before the pool is notified, so this task is not marked
				// complete.
				if(isDebugEnabled())
					logMessage(0, "This class does not handle parameter of type - object");
				return;
		}
		getSharedObjectPool().complete(this,false);
	}
	@Override
	public void release(){
	}
}
