/*
 * Lists the commands a control message can carry: start, suspend, cancel.
 */
package udms.core.process.scheduler.api;

/**
 * control commands
 */
public enum ControlCommand
{
	START, SUSPEND, CANCEL;
}
