/*
 * Declares a task master whose start and stop may block and be interrupted, plus accessors for its
 * model, plugin pool, task pool, role distributor and node schedulers.
 */
package udms.core.process.master.api;

import java.util.Collection;

import udms.core.plugins.api.PluginPool;
import udms.core.process.model.api.TaskModel;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.RoleDistributor;
import udms.core.process.taskpool.api.TaskPool;

public interface TaskMaster {
	public void start() throws InterruptedException;
	
	public void stop() throws InterruptedException;
	
	public TaskModel getModel();
	
	public PluginPool getPluginPool();
	
	public TaskPool getTaskPool();
	
	public RoleDistributor getRoleDistributor();
	
	public java.util.Collection<NodeScheduler> getNodes();
}
