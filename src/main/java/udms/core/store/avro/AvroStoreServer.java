package udms.core.store.avro;

import java.net.InetSocketAddress;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.log4j.Logger;

import udms.core.repository.api.Repository;
import udms.core.store.avro.impl.AvroStore;

/**
 * Serves AvroStoreImpl over Avro IPC on Netty, the way the UDBC Avro servers are served.
 * RemoteRepository and RemoteTypeManager reach it at this port.
 */
public class AvroStoreServer {

	private static Logger logger = Logger.getLogger(AvroStoreServer.class);

	private final Repository repository;

	private final int port;

	private Server server;

	public AvroStoreServer(Repository repository, int port) {
		this.repository = repository;
		this.port = port;
	}

	public synchronized void start() {
		if (server != null)
			return;
		AvroConverter avroConverter = new AvroConverter();
		avroConverter.setRepositiry(repository);
		server = new NettyServer(new SpecificResponder(AvroStore.class, new AvroStoreImpl(avroConverter, repository)),
				new InetSocketAddress(port));
		server.start();
		logger.info("Avro store server started on port " + server.getPort());
	}

	public synchronized void stop() {
		if (server == null)
			return;
		server.close();
		server = null;
		logger.info("Avro store server closed");
	}

	/**
	 * The port bound, which differs from the one given when that was 0.
	 */
	public synchronized int getPort() {
		return server.getPort();
	}
}
