package udms.core.DIndex.master;

import udms.core.DIndex.protocol.InteractionProtocol;

/**
 * What a master operation works with: the protocol and the deploy policy.
 */
public class MasterContext {

	private final InteractionProtocol _protocol;
	private final IDeployPolicy _deployPolicy;

	public MasterContext(InteractionProtocol protocol, IDeployPolicy deployPolicy) {
		_protocol = protocol;
		_deployPolicy = deployPolicy;
	}

	public InteractionProtocol getProtocol() {
		return _protocol;
	}

	public IDeployPolicy getDeployPolicy() {
		return _deployPolicy;
	}
}
