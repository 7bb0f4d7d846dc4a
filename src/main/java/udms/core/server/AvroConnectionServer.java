/*
 * Enum singleton that starts and stops one Avro Netty server, which exposes
 * AvroConnectionImpl.instance on the port read from udms.AvroConnectionPort. Both methods are
 * synchronized and guarded by isOpen, so repeated start or stop calls do nothing.
 */
package udms.core.server;

import java.net.InetSocketAddress;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.log4j.Logger;

import udms.core.udbc.server.avro.AvroConnectionImpl;
import udms.core.udbc.server.avro.impl.AvroConnection;
import udms.core.utils.PropertyReader;

/**
 * Avro Connection服务器启动类
 * 
 * @note 需要配置端口： 
 * 1) udms.AvroConnectionPort
 * 
 */
public enum AvroConnectionServer {
	instance;
	
	private  Server server;

	private  boolean isOpen = false;
	private static Logger logger;
	static {
		// Log output from this server goes under the AvroUDBCServer logger name.
		logger = Logger.getLogger(AvroUDBCServer.class);
	}

	public synchronized void start() {
		if (isOpen) return;
		AvroConnection avroConnection = AvroConnectionImpl.instance;
		Responder responder = new SpecificResponder(
				AvroConnection.class, avroConnection);
		// Integer.parseInt throws NumberFormatException if the property is not a number; isOpen
		// then stays false, so start can be called again.
		server = new NettyServer(
				responder,
				new InetSocketAddress(
						Integer.parseInt((PropertyReader
								.getProperty("udms.AvroConnectionPort")))));
		server.start();
		isOpen = true;
		logger.info("Avro Connection Server completed!");
	}

	public synchronized void stop() {
		if (!isOpen)
			return;
		server.close();
		isOpen = false;
		logger.info("Avro UDBC Server close!");
	}
}
