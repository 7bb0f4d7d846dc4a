/*
 * Serves the Thrift connection service by passing open, close and beat to the shared
 * ConnectionImpl.instance, with ThriftConverter turning session ids between ThriftUUID and UUID.
 * Only open turns a failure into a ThriftException.
 */
package udms.core.udbc.server.thrift;

import org.apache.thrift.TException;

import udms.core.udbc.server.api.Connection;
import udms.core.udbc.server.impl.ConnectionImpl;
import udms.core.udbc.server.thrift.impl.ThriftConnection;
import udms.core.udbc.server.thrift.impl.ThriftException;
import udms.core.udbc.server.thrift.impl.ThriftUUID;

public enum ThriftConnectionImpl implements ThriftConnection.Iface {
	/**
	 * A single enum constant, so every caller of this handler shares one delegate.
	 */
	instance;
	
	private Connection connection = ConnectionImpl.instance;
		
	@Override
	public ThriftUUID open(String username, String passowrd) throws ThriftException, TException {
		try {
			return ThriftConverter.convert(connection.open(username, passowrd));
		} catch (Exception e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		}
	}

	@Override
	public void close(ThriftUUID sessionId) throws TException {
		// There is no catch here, so any exception from close reaches the Thrift layer as thrown,
		// not as a ThriftException.
		connection.close(ThriftConverter.convert(sessionId));
	}
	
	@Override
	public void beat(ThriftUUID sessionId) throws TException {
		connection.beat(ThriftConverter.convert(sessionId));
	}
}
