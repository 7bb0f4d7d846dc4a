package udms.core.process.scheduler.impl;

public enum SpotsPattern{
	/**
	 * InOutPort
	 * Producer
	 * Process
	 */
    ALLOCATED,                                    

    /**
     * InPort
     * Consumer
     */
    USED,

    AU                                //all useful
}
