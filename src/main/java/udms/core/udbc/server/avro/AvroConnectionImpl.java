/*
 * Exposes the connection service over the Avro protocol by adapting each call onto the shared
 * ConnectionImpl singleton. Every method converts its Avro arguments with UDBCConverter,
 * delegates, and converts any result back. open also maps the server's checked IOException,
 * RoleNotExistException and LoginException to their Avro error types, so these failures reach the
 * remote client as declared protocol errors.
 */
package udms.core.udbc.server.avro;

import java.io.IOException;

import org.apache.avro.AvroRemoteException;

import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.udbc.server.avro.impl.AvroConnection;
import udms.core.udbc.server.avro.impl.AvroIOException;
import udms.core.udbc.server.avro.impl.AvroLoginException;
import udms.core.udbc.server.avro.impl.AvroRoleNotExistException;
import udms.core.udbc.server.avro.impl.AvroUUID;
import udms.core.udbc.server.impl.ConnectionImpl;

public enum AvroConnectionImpl implements AvroConnection {
	instance;

	UDBCConverter converter = UDBCConverter.instance;
	ConnectionImpl connection  = ConnectionImpl.instance;

	@Override
	public Void close(AvroUUID sessionId) {

		connection.close(converter.convert(sessionId));
		// Avro's Void response type can only be satisfied with null.
		return null;
	}


	@Override
	public AvroUUID open(CharSequence username, CharSequence password)
			throws AvroRemoteException, AvroIOException,
			AvroRoleNotExistException, AvroLoginException {

		try{
			// Username and password arrive as CharSequence and are converted before login; the new
			// session UUID is returned as an AvroUUID.
			return converter.convert(connection.open(converter.convert(username),converter.convert(password)));
		} catch (IOException e) {
			throw converter.convert(e);
		} catch (RoleNotExistException e) {
			throw converter.convert(e);
		} catch (LoginException e) {
			throw converter.convert(e);
		}

	}

	@Override
	public Void beat(AvroUUID sessionId) {
		connection.beat(converter.convert(sessionId));
		return null;
	}

	@Override
	public Void decay(AvroUUID sessionId) {
		connection.decay(converter.convert(sessionId));
		return null;
	}

}
