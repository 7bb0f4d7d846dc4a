/*
 * Serves the Thrift ULProcessor service. Each method prints the statement to standard output,
 * converts the session id through ThriftConverter (and, for insert, the blob map too), then hands
 * the call to the shared ULProcessorImpl.instance. Failures are printed and rethrown as a
 * ThriftException that carries only their message.
 */
package udms.core.udbc.server.thrift;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.impl.TokenMgrError;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.udbc.server.thrift.impl.ThriftBlob;
import udms.core.udbc.server.thrift.impl.ThriftException;
import udms.core.udbc.server.thrift.impl.ThriftULProcessor;
import udms.core.udbc.server.thrift.impl.ThriftUUID;

public enum ThriftULProcessorImpl implements ThriftULProcessor.Iface {
	instance;
	
	private ULProcessor ulProcessor = ULProcessorImpl.instance;

	@Override
	public String executeShow(ThriftUUID sessionId, String usql) throws ThriftException, TException {
		try {
			System.out.println("executeShow: " + usql);
			return ulProcessor.executeShow(ThriftConverter.convert(sessionId), usql);
		} catch (Exception e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		}
	}

	@Override
	public int executeUpdate(ThriftUUID sessionId, String usql) throws ThriftException, TException {
		try {
			System.out.println("executeUpdate: " + usql);
			return ulProcessor.executeUpdate(ThriftConverter.convert(sessionId), usql);
		} catch (Exception e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		}
	}

	@Override
	public Map<Integer, List<String>> preInsert(ThriftUUID sessionId, String usql) throws ThriftException, TException {
		try {
			System.out.println("preInsert: " + usql);
			// The delegate's map is returned unchanged for Thrift to serialize as the response.
			return ulProcessor.preInsert(ThriftConverter.convert(sessionId), usql);
		} catch (Exception e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		}
	}

	@Override
	public void insert(ThriftUUID sessionId, String usql, Map<Integer, List<ThriftBlob>> thriftBlobMap) throws ThriftException, TException {
		try {
			System.out.println("insert: " + usql);
			// Blob lists are converted before the call, so each blob's bytes are already wrapped
			// in an in-memory stream when the processor receives them.
			ulProcessor.insert(ThriftConverter.convert(sessionId), usql, ThriftConverter.convertToBlobsMap(thriftBlobMap));
		} catch (Exception e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		} catch (TokenMgrError e) {
			e.printStackTrace();
			throw ThriftConverter.convert(e);
		}
	}

}
