package udms.core.process.scheduler.exception;

public class InvalidNodeException{
	//target node address not in current node pool(in the DS)
}
