/*
 * Checked exception recording the host of a destination that could not be reached, and its port
 * when one was known.
 */
package udms.core.process.scheduler.exception;

public class DstUnreachableExcetpion extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String host;
	
	private int port;
	
	public DstUnreachableExcetpion(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * The port is left at 0 when only the host is known.
	 */
	public DstUnreachableExcetpion(String host) {
		this.host = host;
		this.port = 0;
	}
	
	public String getDestination() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
}
