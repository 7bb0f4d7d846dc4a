/*
 * Adds nothing to JobConfigImpl; the constructor only forwards the job name.
 */
package udms.core.process.taskproducer.impl;

public class PublicJobConfigImpl extends JobConfigImpl {

	private static final long serialVersionUID = 1L;

	public PublicJobConfigImpl(String jobName) {
		super(jobName);
	}

}
