package udms.core.process.scheduler.exception;

public class NodeRoleException extends Exception {
	//already have, not hit or more node set invalidate(eg co-exits)
}
