/*
 * Enum singleton that starts and stops one Avro Netty server, which exposes
 * AvroULProcessorImpl.instance on the port read from udms.AvroUDBCPort. Both methods are
 * synchronized and guarded by isOpen, so a second start cannot bind the port again and stop before
 * start does nothing.
 */
package udms.core.server;

import java.net.InetSocketAddress;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.log4j.Logger;

import udms.core.udbc.server.avro.AvroULProcessorImpl;
import udms.core.udbc.server.avro.impl.AvroULProcessor;
import udms.core.utils.PropertyReader;

/**
 * UDBC客户端的 Avro 服务器启动类
 * 
 * @note 需要配置端口： 
 * 1)  udms.AvroUDBCPort 
 * 
 */
public enum AvroUDBCServer {
	instance;
	
	private  Server server;
	
	private  boolean isOpen = false;
	
	private static Logger logger;
	static {
		logger = Logger.getLogger(AvroUDBCServer.class);
	}

	
	public synchronized void start() {
		if (isOpen) return;
		AvroULProcessor avroULProcessor = AvroULProcessorImpl.instance;
		Responder responder = new SpecificResponder(AvroULProcessor.class,
				avroULProcessor);
		// If the port property is not numeric, parseInt throws before isOpen is set, leaving the
		// server marked closed.
		server = new NettyServer(responder, new InetSocketAddress(
				Integer.parseInt(PropertyReader.getProperty("udms.AvroUDBCPort"))));
		server.start();
		isOpen = true;
		logger.info("Avro UDBC Server completed!");
	}
	
	public synchronized void stop() {
		if (!isOpen) return;
		server.close();
		isOpen = false;
		logger.info("Avro UDBC Server close!");
	}
}
