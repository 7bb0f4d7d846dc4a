/*
 * Carries one control command to a node: the destination host, the subscription id, the entity's
 * sequence number and the command. Fields are set only in the constructor. BaseRoleDistributor
 * passes the message to the local controller for the master, or writes it to a channel whose
 * ObjectEncoder needs it to be Serializable.
 */
package udms.core.process.scheduler.impl;

import java.io.Serializable;

import udms.core.process.scheduler.api.ControlCommand;
import udms.core.process.scheduler.api.ControlMessage;

public class ControlMessageImpl implements ControlMessage, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String destination;
	
	private String subscriptionId;
	
	/**
	 * Filled from the entity's sequence number by the sender.
	 */
	private int serialNum;
	
	private ControlCommand command;
	
	public ControlMessageImpl(String destination, String subscriptionId,
			int serialNum, ControlCommand command) {
		this.destination = destination;
		this.subscriptionId = subscriptionId;
		this.serialNum = serialNum;
		this.command = command;
	}
	
	@Override
	public ControlCommand getCommand() {
		return command;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public int getSerialNum() {
		return serialNum;
	}
	
	@Override
	public String getSubscriptionId() {
		return subscriptionId;
	}
	
}
