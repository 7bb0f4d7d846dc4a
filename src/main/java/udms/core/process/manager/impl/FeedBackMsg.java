/*
 * Serializable reply to a control command, carrying the target host, a sequence number, the
 * command, a success flag and a description. getDestination returns the host and isDone returns
 * the success flag. getNullMsg hands out one shared instance whose fields are all null, zero or
 * false.
 */
package udms.core.process.manager.impl;

import java.io.Serializable;

import udms.core.process.scheduler.api.ControlCommand;

public class FeedBackMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private int sqnNum;
	private ControlCommand command;
	private boolean result;
	private String description;

	private static FeedBackMsg nullMsg = new FeedBackMsg(null, 0, null, false, null);
	
	public FeedBackMsg(String host, int sqnNum, ControlCommand command, boolean result, String description) {
		this.host = host;
		this.command = command;
		this.result = result;
		this.description = description;
		this.sqnNum = sqnNum;
	}
	
	public static FeedBackMsg getNullMsg() {
		return nullMsg;
	}
	
	public String getDestination() {
		return host;
	}
	
	public boolean isDone() {
		return result;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ControlCommand getCommand() {
		return command;
	}
	
	public int getSqnNum() {
		return sqnNum;
	}
	
	public String toString() {
		return sqnNum+" on "+description+" Command : "+command;
	}
}
