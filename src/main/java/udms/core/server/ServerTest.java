/*
 * Manual launcher that loads the test bean configuration, then starts both Thrift servers, each on
 * its own thread.
 */
package udms.core.server;

import org.apache.thrift.transport.TTransportException;

/**
 * UDBC 服务测试启动类
 * 
 */
public class ServerTest {
	public static void main(String[] args) throws NumberFormatException, TTransportException {
		ServerBeansContainer.initialize("conf/test.xml");
		ThriftConnectionServer.start();
		ThriftUDBCServer.start();
	}

}
