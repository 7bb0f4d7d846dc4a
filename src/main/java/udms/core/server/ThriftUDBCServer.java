/*
 * Starts a Thrift server for ThriftULProcessorImpl.instance on its own thread, as a
 * threaded-selector non-blocking server with the binary protocol on the port from
 * udms.ThriftUDBCPort. start only launches the thread; a non-numeric port or a socket that cannot
 * be bound is logged on that thread, which then returns, so callers never see these errors.
 */
package udms.core.server;

import org.apache.log4j.Logger;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;

import udms.core.udbc.server.thrift.ThriftULProcessorImpl;
import udms.core.udbc.server.thrift.impl.ThriftULProcessor;
import udms.core.utils.PropertyReader;

/**
 * UDBC客户端的 Thrift 服务器启动类
 * 
 * @note 需要配置端口： 
 * 1) udms.ThriftUDBCPort
 * 
 */
public class ThriftUDBCServer {
	private static Logger logger = Logger.getLogger(ThriftUDBCServer.class);

	private ThriftUDBCServer() {

	}

	/**
	 * 启动Thrift UDBC Server
	 * @throws TTransportException
	 * @throws NumberFormatException
	 */
	public static void start() throws NumberFormatException,
			TTransportException {
		// Nothing guards against repeated calls; each one starts a thread that tries to bind the
		// same port.
		new Thread(new Server()).start();
	}
	
	public static class Server implements Runnable {
		public void run() {
			TNonblockingServerSocket serverTransport = null;
			try {
				serverTransport = new TNonblockingServerSocket(
						Integer.parseInt(PropertyReader
								.getProperty("udms.ThriftUDBCPort")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				logger.error("Thrift UDBC Server not started: invalid udms.ThriftUDBCPort", e);
				return;
			} catch (TTransportException e) {
				e.printStackTrace();
				logger.error("Thrift UDBC Server not started: cannot open server socket", e);
				return;
			}
			ThriftULProcessor.Processor<ThriftULProcessorImpl> processor = new ThriftULProcessor.Processor<ThriftULProcessorImpl>(
					ThriftULProcessorImpl.instance);
			// The two true flags enable strict read and strict write, so clients must send
			// versioned binary messages.
			TBinaryProtocol.Factory protFactory = new TBinaryProtocol.Factory(true, true);
			TThreadedSelectorServer.Args argss = new TThreadedSelectorServer.Args(
					serverTransport);
			argss.processor(processor);
			argss.protocolFactory(protFactory);
			TServer server = new TThreadedSelectorServer(argss);
			logger.info("Thrift UDBC Server completed!");
			// serve blocks the worker thread until the server is stopped, and no code here stops
			// it.
			server.serve();
		}
	}
}
