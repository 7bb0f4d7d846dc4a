/*
 * Starts a Thrift server for ThriftConnectionImpl.instance on a new thread, using a
 * threaded-selector non-blocking server with the binary protocol on the port from
 * udms.ThriftConnectionPort. start returns at once; a bad port value or a socket that cannot be
 * opened is logged on the worker thread, which then exits, so the caller is never told.
 */
package udms.core.server;

import org.apache.log4j.Logger;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;

import udms.core.udbc.server.thrift.ThriftConnectionImpl;
import udms.core.udbc.server.thrift.impl.ThriftConnection;
import udms.core.utils.PropertyReader;

/**
 * Thrift Connection服务器启动类
 * 
 * @note 需要配置端口： 
 * 1) udms.ThriftConnectionPort
 * 
 */
public class ThriftConnectionServer {
	private static Logger logger;
	static {
		logger = Logger.getLogger(ThriftConnectionServer.class);
	}
	
	private ThriftConnectionServer() {

	}

	/**
	 * 启动Thrift Connection服务器
	 * @throws TTransportException
	 */
	public static void start() throws TTransportException {
		// Each call starts another thread; a second call tries to bind the same port again and
		// logs the failure.
		new Thread(new Server()).start();
	}

	public static class Server implements Runnable {
		public void run() {
			TNonblockingServerSocket serverTransport = null;
			try {
				serverTransport = new TNonblockingServerSocket(
						Integer.parseInt(PropertyReader
								.getProperty("udms.ThriftConnectionPort")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				logger.error("Thrift Connection Server not started: invalid port", e);
				return;
			} catch (TTransportException e) {
				e.printStackTrace();
				logger.error("Thrift Connection Server not started: cannot open port", e);
				return;
			}
			ThriftConnection.Processor<ThriftConnectionImpl> processor = new ThriftConnection.Processor<ThriftConnectionImpl>(
					ThriftConnectionImpl.instance);
			// The two true flags turn on strict read and strict write, so clients must send
			// versioned binary messages.
			TBinaryProtocol.Factory protFactory = new TBinaryProtocol.Factory(true, true);
			TThreadedSelectorServer.Args argss = new TThreadedSelectorServer.Args(
					serverTransport);
			argss.processor(processor);
			argss.protocolFactory(protFactory);
			TServer server = new TThreadedSelectorServer(argss);
			logger.info("Thrift Connection Server completed!");
			// serve blocks this worker thread for the life of the server, and nothing here stops
			// it.
			server.serve();
		}
	}
}
