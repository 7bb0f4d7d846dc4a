/*
 * DIndexConfiguration preset for clients: sets the node interaction max try count to 3 and IPC
 * connect retries to 2.
 */
package udms.core.DIndex.util;

public class ClientConfiguration extends DIndexConfiguration {

	public static final String CLIENT_NODE_INTERACTION_MAXTRYCOUNT = "client.node.interaction.maxTryCount";

	public ClientConfiguration() {
		setProperty(CLIENT_NODE_INTERACTION_MAXTRYCOUNT, 3L);
		setProperty("ipc.client.connect.max.retries", 2L);
	}

}
