package udms.core.DIndex.writer;

import java.util.TimerTask;

/**
 * Timer task that records whether a change happened, via setModify.
 */
public abstract class DIndexTask extends TimerTask{

	// mark if the modify has occurred
	private boolean modified = false;
	
	// set modified
	public void setModify(boolean m){
		modified = m;
	}
	
	// get modified
	public boolean getModify(){
		return modified;
	}
}
