/*
 * Client side of the server Connection interface, sending each call over Avro IPC through a Netty
 * transceiver that the constructor opens. Before each call, the shared UDBCConverter turns Java
 * values into Avro types, and it turns the Avro exceptions that come back into the matching Java
 * exceptions, which are rethrown. The session UUID returned by open is what close, beat and decay
 * send. Because close also shuts the transport, it has to be the last call on an instance.
 */
package udms.core.udbc.client.impl;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.udbc.server.api.Connection;
import udms.core.udbc.server.avro.UDBCConverter;
import udms.core.udbc.server.avro.impl.AvroConnection;
import udms.core.udbc.server.avro.impl.AvroIOException;
import udms.core.udbc.server.avro.impl.AvroLoginException;
import udms.core.udbc.server.avro.impl.AvroRoleNotExistException;
import udms.core.udbc.server.avro.impl.AvroUUID;

public class RemoteConnection implements Connection 
{
	UDBCConverter converter = UDBCConverter.instance;
	AvroConnection connection;
	private Transceiver client;
	public RemoteConnection(InetSocketAddress inetSocketAddress) throws IOException {
		client = new NettyTransceiver(inetSocketAddress);
		// SpecificRequestor builds a proxy whose AvroConnection methods send requests through the
		// transceiver; the NettyTransceiver constructor connects at once and throws IOException if
		// it cannot.
		connection =SpecificRequestor.getClient(AvroConnection.class, client);
	} 

	@Override
	public UUID open(String username, String password) throws IOException, RoleNotExistException, LoginException{
		try {
			AvroUUID avroUUID =  connection.open(converter.convert(username), converter.convert(password));
			UUID uuid = converter.convert(avroUUID);
			return uuid;
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroRoleNotExistException e) {
			throw converter.convert(e);
		} catch (AvroLoginException e) {
			throw converter.convert(e);
		}
	}

	@Override
	public void close(UUID sessionId) {
		try {
			// The inner finally closes the transport even if the remote close throws; IOException
			// and UndeclaredThrowableException from either step are printed, not passed to the
			// caller.
			try {
				if (sessionId != null) // null when open failed: only the transport is closed
					connection.close(converter.convert(sessionId));
			} finally {
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UndeclaredThrowableException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beat(UUID sessionId) {
		try {
			// Any AvroRemoteException is converted and rethrown; because beat and decay declare no
			// checked exceptions, the converted value has to be unchecked.
			connection.beat(converter.convert(sessionId));
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	@Override
	public void decay(UUID sessionId) {
		try {
			connection.decay(converter.convert(sessionId));
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}
}
