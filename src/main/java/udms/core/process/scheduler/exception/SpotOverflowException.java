/*
 * Checked exception carrying a node address and a spot bound that callers can read back.
 */
package udms.core.process.scheduler.exception;

public class SpotOverflowException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private String address;
	
	private int spotsBound;
	
	public SpotOverflowException(String address, int spotsBound) {
		this.address = address;
		this.spotsBound = spotsBound;
	}

	public int getSpotsBound() {
		return spotsBound;
	}
	
	public String getDestination() {
		return address;
	}
	
	@Override
	public String toString() {
		// Only the address appears in the string form; the bound is reachable only through
		// getSpotsBound.
		return new StringBuilder(
				"Node address : ").append(address).toString();
	}
}
