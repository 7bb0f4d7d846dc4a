/*
 * Single-method contract that performs an upgrade step given an InteractionProtocol.
 */
package udms.core.DIndex.protocol.upgrade;

import udms.core.DIndex.protocol.InteractionProtocol;

public interface UpgradeAction {

	public void upgrade(InteractionProtocol protocol);
	
}
