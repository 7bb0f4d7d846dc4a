/*
 * Stands in for a role that schedules nothing: it keeps only its category and accepts no nodes,
 * subscriptions or entities. Apart from shuffieNode, every request gets null, false or no action.
 */
package udms.core.process.scheduler.impl;

import java.util.Collection;
import java.util.List;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.Entity;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.RoleScheduler;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

public class EmptyRoleScheduler implements RoleScheduler {
	private NodeRoleCgy roleCgy;
	public EmptyRoleScheduler(NodeRoleCgy roleCgy) {
		this.roleCgy = roleCgy;
	}
	public Entity addEntity(String subscriptionId, String destination)
			throws DstUnreachableExcetpion, SpotOverflowException {
		return null;
	}

	/**
	 * NodeSchedulerImpl.addRole returns this value, so adding this role to a node reports false
	 * even though the node's role map keeps the entry.
	 */
	public boolean addNode(NodeScheduler node) {
		return false;
	}

	public void addNodes(Collection<? extends NodeScheduler> nodes) {
		//do nothing
	}

	public boolean setSubscription(Subscription subscription) {
		return false;
	}

	public List<Entity> decEntityNum(String subscriptionId, int num,
			boolean isForced) {
		return null;
	}

	public NodeRoleCgy getCategory() {
		return roleCgy;
	}

	public List<Entity> incEntityNum(String subscriptionId, int num,
			boolean isForced) throws SpotOverflowException {
		return null;
	}

	public boolean rmNode(NodeScheduler node, boolean isAlreadyDone) {
		return false;
	}

	/**
	 * Reports success; the node's spot counters call this for each of its roles and ignore the
	 * result.
	 */
	public boolean shuffieNode(NodeScheduler node) {
		return true;
	}

	public void reclaim(String subscriptionId, int serialNum) {
		//do nothing
	}

	public boolean rmSubscription(String subscriptionId) {
		return false;
	}

}
