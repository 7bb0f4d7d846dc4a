/*
 * Acts as the client-side ULProcessor, forwarding each operation to a remote server over Avro IPC.
 * The constructor opens a Netty connection and builds a proxy for the AvroULProcessor protocol.
 * Each method converts its arguments to Avro forms through the shared UDBCConverter and makes the
 * proxy call; fetch is the only method that makes two. It then converts the reply back into domain
 * types and turns the Avro error types raised by the server into the matching domain exceptions.
 * Every method shares the one connection and proxy, so close has to come last; any call made after
 * it goes through a closed transceiver.
 */
package udms.core.udbc.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.log4j.Logger;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.monitor.CollectionCounter;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.exception.TokenMgrException;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.avro.UDBCConverter;
import udms.core.udbc.server.avro.impl.AvroBlobException;
import udms.core.udbc.server.avro.impl.AvroCDSException;
import udms.core.udbc.server.avro.impl.AvroCDSLockedException;
import udms.core.udbc.server.avro.impl.AvroCDSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCTSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCursorNotFoundException;
import udms.core.udbc.server.avro.impl.AvroDefinitionException;
import udms.core.udbc.server.avro.impl.AvroDefinitionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroException;
import udms.core.udbc.server.avro.impl.AvroFeatureNameNotFoundException;
import udms.core.udbc.server.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.udbc.server.avro.impl.AvroIOException;
import udms.core.udbc.server.avro.impl.AvroIllegalFeatureValueException;
import udms.core.udbc.server.avro.impl.AvroInvalidCDSException;
import udms.core.udbc.server.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.udbc.server.avro.impl.AvroNoPermissionException;
import udms.core.udbc.server.avro.impl.AvroNullTransactionException;
import udms.core.udbc.server.avro.impl.AvroParseException;
import udms.core.udbc.server.avro.impl.AvroPluginInfoException;
import udms.core.udbc.server.avro.impl.AvroPluginPoolException;
import udms.core.udbc.server.avro.impl.AvroSessionExpiredException;
import udms.core.udbc.server.avro.impl.AvroSessionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroTaskModelException;
import udms.core.udbc.server.avro.impl.AvroTokenMgrException;
import udms.core.udbc.server.avro.impl.AvroTransactionCommitFailException;
import udms.core.udbc.server.avro.impl.AvroTransactionException;
import udms.core.udbc.server.avro.impl.AvroTransactionIdAssignException;
import udms.core.udbc.server.avro.impl.AvroTransactionRollbackFailException;
import udms.core.udbc.server.avro.impl.AvroTypeException;
import udms.core.udbc.server.avro.impl.AvroULProcessor;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.ByteStreamConverter;
import udms.core.utils.ObjectUtils;

/**
 * Each catch chain lists the specific Avro error classes first and AvroRemoteException last, so a
 * named server error reaches its own convert overload and every other remote failure, such as a
 * transport error, goes to the generic one. Only executeQuery, executeUpdate and executeShow are
 * synchronized on this instance, so only those three are serialized against each other. All other
 * methods can run concurrently on the same proxy.
 */
public class RemoteULProcessor implements ULProcessor{

	/**
	 * A single converter instance is used for every argument, result and exception translation.
	 * Java picks the convert overload from the static type of its argument: convert(sessionId)
	 * maps a UUID, while convert(e) maps the caught exception type to its domain counterpart.
	 */
	UDBCConverter converter = UDBCConverter.instance;
	/**
	 * Proxy built by SpecificRequestor. Each call on it is serialized, sent over client, and waits
	 * until the server replies or raises a declared error. Unlike the other fields it is
	 * package-private.
	 */
	AvroULProcessor ulProcessor;
	/**
	 * The Netty connection is owned by this instance. It is opened in the constructor and released
	 * only by close.
	 */
	private Transceiver client;
	/**
	 * Only fetch uses this logger, to write its timing lines at info level.
	 */
	private Logger log = Logger.getLogger(RemoteULProcessor.class);
	
	/**
	 * NettyTransceiver connects as soon as it is built, so an unreachable address fails here with
	 * IOException and no instance is created.
	 */
	public RemoteULProcessor(InetSocketAddress inetSocketAddress) throws IOException{
		client = new NettyTransceiver(inetSocketAddress);
		// The proxy is bound to the transceiver that was just opened; every later method reaches
		// the server only through it.
		ulProcessor = SpecificRequestor.getClient(AvroULProcessor.class, client);
	}
	
	/**
	 * Closes the shared transceiver. An IOException from close is printed to standard error and
	 * swallowed, so callers always see close complete normally. The proxy field is left in place,
	 * but calls through it no longer have a live connection.
	 */
	@Override
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the session id and statement text, then converts the UUID the server returns back from
	 * its Avro form. Session and token errors are mapped to their domain types; any other remote
	 * failure goes through the generic AvroRemoteException conversion.
	 */
	@Override
	public UUID prepareStatement(UUID sessionId, String preusql) throws SessionExpiredException, SessionNotFoundException, TokenMgrException {
		try {
			return converter.convert(ulProcessor.prepareStatement(converter.convert(sessionId), converter.convert(preusql))) ;
		} catch (AvroSessionExpiredException e2) {
			throw converter.convert(e2);
		} catch (AvroSessionNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
		
	}
	
	/**
	 * Synchronized, so on one instance this call never overlaps executeUpdate or executeShow. The
	 * blob map is keyed by String and is converted with convertToAvroBlobMap. That differs from
	 * the Integer-keyed list map that insert and updateCDS pass to convertToAvroBlobsMap. The
	 * reply comes back as a single CursorIdOrPrimitiveValueList.
	 */
	@Override
	public synchronized CursorIdOrPrimitiveValueList executeQuery(UUID sessionId, String usql, Map<String, Blob> blobMap) throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, BlobException, IllegalFeatureValueException, InvalidCDSException, FeatureTypeNotFoundException, TypeException, CDSException, IOException, CDSLockedException, ParseException, Exception {
		try {
			return converter.convert(ulProcessor.executeQuery(converter.convert(sessionId), converter.convert(usql), converter.convertToAvroBlobMap(blobMap)));
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e) ;
		} catch (AvroCTSNotFoundException e) {
			throw converter.convert(e) ;
		} catch (AvroFeatureNameNotFoundException e) {
			throw converter.convert(e) ;
		} catch (AvroBlobException e) {
			throw converter.convert(e) ;
		} catch (AvroIllegalFeatureValueException e) {
			throw converter.convert(e) ;
		} catch (AvroInvalidCDSException e) {
			throw converter.convert(e) ;
		} catch (AvroFeatureTypeNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroTypeException e) {
			throw converter.convert(e);
		} catch (AvroCDSException e) {
			throw converter.convert(e) ;
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw converter.convert(e);
		} catch (AvroParseException e) {
			throw converter.convert(e) ;
		} catch (AvroException e) {
			throw converter.convert(e) ;
		}catch (AvroTokenMgrException e) {
			throw converter.convert(e) ;
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}


	/**
	 * Synchronized like executeQuery. The server's int count is a primitive, so it is returned
	 * without conversion; only the arguments and errors pass through the converter.
	 */
	@Override
	public synchronized int executeUpdate(UUID sessionId, String usql) throws ParseException, Exception {
		try {
			return ulProcessor.executeUpdate(converter.convert(sessionId), converter.convert(usql)) ;
		} catch (AvroParseException e) {
			throw converter.convert(e) ;
		} catch (AvroException e) {
			throw converter.convert(e) ;
		}catch (AvroTokenMgrException e) {
			throw converter.convert(e) ;
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}


	/**
	 * The server replies with an Integer-keyed map of CharSequence lists. convertToStringMap turns
	 * it into the Map<Integer, List<String>> that the interface declares.
	 */
	@Override
	public Map<Integer, List<String>> preInsert(UUID sessionId, String usql) throws ParseException, SessionExpiredException, SessionNotFoundException, TokenMgrException {
		try {
			return converter.convertToStringMap(ulProcessor.preInsert(converter.convert(sessionId), converter.convert(usql))) ;
		} catch (AvroParseException e) {
			throw converter.convert(e); 
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}


	/**
	 * Avro delivers strings as CharSequence, so each entry is converted to a String one at a time.
	 * An empty reply yields an empty list.
	 */
	@Override
	public List<String> preSelect(UUID sessionId, String usql) throws ParseException, SessionExpiredException, SessionNotFoundException, Exception {
		List<String> strings = new ArrayList<String>();;
		try {
			// The converted list is built only after the remote call succeeds. A remote error
			// therefore leaves nothing partly filled, because strings is discarded when the
			// exception is thrown.
			List<CharSequence> charSequences = ulProcessor.preSelect(converter.convert(sessionId), converter.convert(usql)) ;
			for(CharSequence charSequence : charSequences){
				strings.add(converter.convert(charSequence));
			}
			return strings;
		} catch (AvroParseException e) {
			throw converter.convert(e); 
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e2) {
			throw converter.convert(e2);
		}
	}


	/**
	 * This overload takes a statement and returns a UDBCBlobName. The three-argument getBlob
	 * further down calls a different remote operation, getBlobByCDSId, and returns Blob values
	 * instead.
	 */
	@Override
	public UDBCBlobName getBlob(UUID sessionId, String usql) throws ParseException, Exception {
		try {
			return converter.convert(ulProcessor.getBlob(converter.convert(sessionId), converter.convert(usql))) ;
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroException e) {
			throw converter.convert(e) ;
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e) ;
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}


	/**
	 * Follows the same pattern as getBlob: the session and statement are converted, the reply is
	 * converted into a UDBCModelDefinition, and parse, general, token and remote errors are
	 * mapped.
	 */
	@Override
	public UDBCModelDefinition exportXML(UUID sessionId, String usql) throws ParseException, Exception {
		try {
			return converter.convert(ulProcessor.exportXML(converter.convert(sessionId), converter.convert(usql))) ;
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroException e) {
			throw converter.convert(e) ;
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e) ;
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}

	/**
	 * Every stream is read fully into memory before the server is contacted. A read failure
	 * therefore aborts the import with nothing sent, and the whole set travels in one remote call.
	 * Each stream is consumed to its end by the read. An empty map results in an empty map being
	 * sent.
	 */
	@Override
	public void importXML(UUID sessionId, Map<String, InputStream> inputStreamMap) throws SessionExpiredException, SessionNotFoundException, Exception {
		Map<CharSequence, ByteBuffer> map = new HashMap<CharSequence, ByteBuffer>();
		Iterator<String> it = inputStreamMap.keySet().iterator();
		while(it.hasNext()){
			String s = it.next();
			// A String key can be put into the CharSequence-keyed Avro map directly, because
			// String implements CharSequence. Only the value needs converting: it goes from a byte
			// array to a ByteBuffer.
			map.put(s, converter.convert(ByteStreamConverter.toBytes(inputStreamMap.get(s))));
		}
		try {
			ulProcessor.importXML(converter.convert(sessionId), map);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroException e3) {
			throw converter.convert(e3);
		} catch (AvroTokenMgrException e3) {
			throw converter.convert(e3);
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
		
	}

	/**
	 * Synchronized, which serializes it with executeQuery and executeUpdate on this instance. The
	 * reply string is converted from its Avro CharSequence form.
	 */
	@Override
	public synchronized String executeShow(UUID sessionId, String usql) throws ParseException, Exception {
		try {
			return converter.convert(ulProcessor.executeShow(converter.convert(sessionId), converter.convert(usql))) ;
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroException e) {
			throw converter.convert(e) ;
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		}catch (AvroRemoteException e1) {
			throw converter.convert(e1);
		}
	}
	/**
	 * Only token errors get a specific mapping here; every other server failure goes through the
	 * generic AvroRemoteException conversion.
	 */
	@Override
	public UUID executePreapareQuery(UUID sessionId, UUID id,
			List<String> values) throws TokenMgrException {
		try {
			// The values are copied into a new ArrayList<CharSequence> because Java generics do
			// not accept a List<String> where a List<CharSequence> is expected. A null values list
			// throws NullPointerException from the copy before any remote call is made.
			return converter.convert(ulProcessor.executePreapareQuery(converter.convert(sessionId), converter.convert(id), new ArrayList<CharSequence>(values))) ;
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Forwards the cursor id for removal. Cursor, session and generic remote errors are mapped,
	 * and nothing is returned.
	 */
	@Override
	public void deleteCursor(UUID sessionId, UUID cursorID) throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			 ulProcessor.deleteCursor(converter.convert(sessionId), converter.convert(cursorID)) ;
		} catch (AvroCursorNotFoundException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
		
	}

	/**
	 * Returns one list per row. Index 0 holds the CDSId and each later index holds a decoded
	 * feature value. The method needs two remote calls: fetch for the raw rows, then getCTSFeature
	 * for the types that decode them. num is passed through unchanged.
	 */
	@Override
	public List<List<Object>> fetch(UUID sessionId, UUID cursorID, int num) throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException {
		List<List<Object>> cdss = new ArrayList<List<Object>>();;
		try {
			// The start time is taken before both remote calls, so the total logged at the end
			// covers the fetch, the feature-type lookup and all decoding.
			long startTime = System.currentTimeMillis();
			log.info("client before fetch: " + startTime);
			List<List<ByteBuffer>> avroCDSs = ulProcessor.fetch(converter.convert(sessionId), converter.convert(cursorID), num);
			// This second remote call is made once per fetch, after the rows arrive, even when no
			// rows came back. Session errors from it are already domain exceptions, so they skip
			// the Avro catch clauses below and propagate unchanged.
			Map<String, FeatureType> featuretypes = getCTSFeature(sessionId, cursorID);
			for(List<ByteBuffer> avroCDS : avroCDSs){
				List<Object> cds = new ArrayList<Object>();
				// first entry is the CDS id, the rest are feature values in feature type order
				cds.add(converter.convertAvroCDSId(avroCDS.get(0)));
				// i starts at 1 because index 0 of each row was taken for the CDS id.
				int i = 1;
				// Values are matched to feature types only by position in the map's iteration
				// order. For example, with types iterated as A then B and a row [idBytes, b1, b2],
				// the result is [CDSId, A.fromBytes(b1), B.fromBytes(b2)], and i ends at 3. If a
				// row has fewer buffers than there are feature types, get(i) throws
				// IndexOutOfBoundsException.
				for(FeatureType featureType : featuretypes.values()){
					cds.add(featureType.getValueType().fromBytes(converter.convert(avroCDS.get(i++))));
				}
				cdss.add(cds);
			}
			long endTime = System.currentTimeMillis();
			log.info("client after fetch: " + endTime);
			// The logged total is endTime minus startTime in milliseconds. For example, a start of
			// 1000 and an end of 1250 logs 250.
			log.info("fetch total time: " + (endTime - startTime));
			return cdss;
		} catch (AvroCursorNotFoundException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}



	/**
	 * Returns the server's boolean unchanged. Cursor, session and generic remote errors are mapped
	 * to domain exceptions.
	 */
	@Override
	public boolean isCursorLast(UUID sessionId, UUID cursorID) throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return ulProcessor.isCursorLast(converter.convert(sessionId), converter.convert(cursorID)) ;
		} catch (AvroCursorNotFoundException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
		
		
	}

	/**
	 * position is forwarded exactly as given; this method applies no range check of its own.
	 */
	@Override
	public void setCursorPosition(UUID sessionId, UUID cursorID, int position) throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException{
	
		try {
			ulProcessor.setCursorPosition(converter.convert(sessionId), converter.convert(cursorID), position);
		} catch (AvroCursorNotFoundException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Returns the server's int unchanged. The error mapping is the same as for the other cursor
	 * methods.
	 */
	@Override
	public int getCursorSize(UUID sessionId, UUID cursorID) throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return ulProcessor.getCursorSize(converter.convert(sessionId), converter.convert(cursorID)) ;
		} catch (AvroCursorNotFoundException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
		
	}

	/**
	 * The plugin bytes and info are converted and sent together in one call. A plugin-pool,
	 * plugin-info, IO, permission or token error from the server is mapped to its domain type.
	 */
	@Override
	public void addPlugin(UUID sessionId, PluginInfo info, byte[] buffer) throws SessionExpiredException, SessionNotFoundException, PluginPoolException, PluginInfoException, IOException, NoPermissionException, TokenMgrException {
		
		try {
			ulProcessor.addPlugin(converter.convert(sessionId), converter.convert(info), converter.convert(buffer)); 
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroPluginPoolException e) {
			throw converter.convert(e);
		} catch (AvroPluginInfoException e) {
			throw converter.convert(e);
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroNoPermissionException e) {
			throw converter.convert(e);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e){
			throw converter.convert(e);
		}
		
	}
	
	/**
	 * The reply is decoded with convertAvroCDSId, the same converter fetch uses for index 0 of
	 * each row. The Integer-keyed blob lists go through convertToAvroBlobsMap.
	 */
	@Override
	public CDSId insert(UUID sessionId, String usql, Map<Integer, List<Blob>> blobMap) throws BlobException, IOException, ParseException, Exception {
		try {
			return converter.convertAvroCDSId(ulProcessor.insert(converter.convert(sessionId), converter.convert(usql), converter.convertToAvroBlobsMap(blobMap))) ;
		} catch (AvroBlobException e) {
			throw converter.convert(e);
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroException e) {
			throw converter.convert(e);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		}catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Has the same shape as preInsert: a statement goes in, and the reply is an Integer-keyed map
	 * of string lists converted by convertToStringMap.
	 */
	@Override
	public Map<Integer, List<String>> preUpdate(UUID sessionId, String usql) throws ParseException, Exception {
		try {
			return converter.convertToStringMap(ulProcessor.preUpdate(converter.convert(sessionId), converter.convert(usql))) ;
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e) {
			throw converter.convert(e);
		} catch (AvroSessionNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		}catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Sends the blob lists in the same way as insert. The server's int result is returned without
	 * conversion.
	 */
	@Override
	public int updateCDS(UUID sessionId, String usql, Map<Integer, List<Blob>> blobMap) throws BlobException, IOException, ParseException, Exception {
		try {
			return ulProcessor.updateCDS(converter.convert(sessionId), converter.convert(usql), converter.convertToAvroBlobsMap(blobMap));
		} catch (AvroBlobException e) {
			throw converter.convert(e);
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroParseException e) {
			throw converter.convert(e);
		} catch (AvroException e) {
			throw converter.convert(e);
		} catch (AvroTokenMgrException e) {
			throw converter.convert(e);
		}catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Only AvroException is caught here. Avro's AvroRemoteException extends IOException, so any
	 * other remote failure propagates unconverted, which the throws Exception clause allows.
	 */
	@Override
	public List<Blob> getBlob(UUID sessionId, String cdsid,String featureName) throws Exception{
		try {
			return converter.convertToBlobs(ulProcessor.getBlobByCDSId(converter.convert(sessionId), converter.convert(cdsid), converter.convert(featureName))) ;
		} catch (AvroException e) {
			throw converter.convert(e) ;
		}
	}

	/**
	 * The namespace names arrive as CharSequence values and are turned into Strings by
	 * convertToStrings.
	 */
	@Override
	public List<String> listNamespace(UUID sessionId) throws SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToStrings(ulProcessor.listNamespace(converter.convert(sessionId)));
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
		
	}

	/**
	 * The reply is turned into QName values. An unknown namespace is mapped to
	 * NameSpaceNotFoundException.
	 */
	@Override
	public List<QName> listCTS(UUID sessionId, String namespace) throws NameSpaceNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToQNames(ulProcessor.listCTS(converter.convert(sessionId), converter.convert(namespace)));
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Mirrors listCTS but calls listFeatureType; the result is also converted by convertToQNames.
	 */
	@Override
	public List<QName> listFeatureType(UUID sessionId, String namespace) throws NameSpaceNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToQNames(ulProcessor.listFeatureType(converter.convert(sessionId), converter.convert(namespace)));
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * The Avro definitions are converted into Definition objects. Task-model and definition errors
	 * are mapped alongside the session errors.
	 */
	@Override
	public List<Definition> listAnalysisDefinition(UUID sessionId) throws TaskModelException, DefinitionException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToDefinitions(ulProcessor.listAnalysisDefinition(converter.convert(sessionId)));
		} catch (AvroTaskModelException e) {
			throw converter.convert(e);
		} catch (AvroDefinitionException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Works the same way as listAnalysisDefinition but asks the server for index definitions.
	 */
	@Override
	public List<Definition> listIndexDefinition(UUID sessionId) throws TaskModelException, DefinitionException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToDefinitions(ulProcessor.listIndexDefinition(converter.convert(sessionId)));
		} catch (AvroTaskModelException e) {
			throw converter.convert(e);
		} catch (AvroDefinitionException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * The reply is converted into PluginInfo objects. Only session and generic remote errors are
	 * mapped.
	 */
	@Override
	public List<PluginInfo> listAnalysisPlugin(UUID sessionId) throws SessionExpiredException, SessionNotFoundException {
	
		try {
			return converter.convertToPluginInfos(ulProcessor.listAnalysisPlugin(converter.convert(sessionId)));
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
		
	}

	/**
	 * Works the same way as listAnalysisPlugin, but for index plugins.
	 */
	@Override
	public List<PluginInfo> listIndexPlugin(UUID sessionId) throws SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convertToPluginInfos(ulProcessor.listIndexPlugin(converter.convert(sessionId)));
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * The QName is converted to its Avro form for the call, and the reply is converted into a CTS.
	 */
	@Override
	public CTS getCTS(UUID sessionId, QName ctsName) throws NameSpaceNotFoundException, CTSNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException { 
		
		try {
			return converter.convert(ulProcessor.getCTS(converter.convert(sessionId), converter.convert(ctsName)));
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroCTSNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e) {
			throw converter.convert(e);
		} catch (AvroSessionNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroNoPermissionException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Converts the QName out and the feature type reply back. Namespace and feature-type lookup
	 * failures are mapped to their own exceptions.
	 */
	@Override
	public FeatureType getFeatureType(UUID sessionId, QName featuretype) throws NameSpaceNotFoundException, FeatureTypeNotFoundException, SessionExpiredException, SessionNotFoundException {
		
		try {
			return converter.convert(ulProcessor.getFeatureType(converter.convert(sessionId), converter.convert(featuretype)));
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroFeatureTypeNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e) {
			throw converter.convert(e);
		} catch (AvroSessionNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Handles the widest set of declared errors in this class. Each of the eleven named Avro error
	 * types is mapped to its domain counterpart before the generic fallback.
	 */
	@Override
	public CDS getCDS(UUID sessionId, String cdsid) throws CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException, IOException, SessionExpiredException, SessionNotFoundException, CDSNotFoundException, NoPermissionException {

		try {
			return converter.convert(ulProcessor.getCDS(converter.convert(sessionId), converter.convert(cdsid)));
		} catch (AvroCDSNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw converter.convert(e);
		} catch (AvroNameSpaceNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroCTSNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroTypeException e) {
			throw converter.convert(e);
		} catch (AvroCDSException e) {
			throw converter.convert(e);
		} catch (AvroIllegalFeatureValueException e) {
			throw converter.convert(e);
		} catch (AvroIOException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e) {
			throw converter.convert(e);
		} catch (AvroSessionNotFoundException e) {
			throw converter.convert(e);
		} catch (AvroNoPermissionException e) {
			throw converter.convert(e);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}
	
	/**
	 * fetch calls this to decode row values, so the iteration order of the converted map decides
	 * which FeatureType reads each column.
	 */
	@Override
	public Map<String, FeatureType> getCTSFeature(UUID sessionId, UUID cursorID)throws SessionExpiredException, SessionNotFoundException{
		try {
			Map<String, FeatureType> map =converter.convert(ulProcessor.getCTSFeature(converter.convert(sessionId), converter.convert(cursorID)));
			return map;
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Only the session id is sent. The client keeps no transaction handle, so beginTransaction,
	 * commit and rollback hold no state on this side.
	 */
	@Override
	public void beginTransaction(UUID sessionId) throws TransactionIdAssignException, TransactionException, SessionExpiredException, SessionNotFoundException {
		
		try {
			 ulProcessor.beginTransaction(converter.convert(sessionId));
		} catch (AvroTransactionIdAssignException e) {
			throw converter.convert(e);
		} catch (AvroTransactionException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Sends only the session id. A failed commit and a missing transaction are mapped to separate
	 * domain exceptions.
	 */
	@Override
	public void commit(UUID sessionId) throws TransactionCommitFailException, SessionExpiredException, SessionNotFoundException, NullTransactionException {
		try {
			ulProcessor.commit(converter.convert(sessionId));
		} catch (AvroTransactionCommitFailException e) {
			throw converter.convert(e);
		} catch (AvroNullTransactionException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * Mirrors commit, with a rollback failure mapped to TransactionRollbackFailException.
	 */
	@Override
	public void rollback(UUID sessionId) throws TransactionRollbackFailException,SessionExpiredException, SessionNotFoundException, NullTransactionException{
		try {
			ulProcessor.rollback(converter.convert(sessionId));
		} catch (AvroTransactionRollbackFailException e) {
			throw converter.convert(e);
		} catch (AvroNullTransactionException e) {
			throw converter.convert(e);
		} catch (AvroSessionExpiredException e1) {
			throw converter.convert(e1);
		} catch (AvroSessionNotFoundException e2) {
			throw converter.convert(e2);
		} catch (AvroRemoteException e) {
			throw converter.convert(e);
		}
	}

	/**
	 * The definition name is sent as is and the reply is converted into a Definition. A name that
	 * is not found is mapped to DefinitionNotFoundException.
	 */
	@Override
	public Definition getAnalysisDefinition(UUID sessionId, String definitionName)
			throws DefinitionNotFoundException, DefinitionException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException, IOException {
		try{
			return converter.convert(ulProcessor.getAnalysisDefinition(
						converter.convert(sessionId),
						converter.convert(definitionName)));
		} catch (AvroDefinitionNotFoundException e) {
			throw converter.convert(e);
		}catch (AvroDefinitionException e) {
			throw converter.convert(e);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}
	/**
	 * Works the same way as getAnalysisDefinition but calls the index variant on the server.
	 */
	@Override
	public Definition getIndexDefinition(UUID sessionId, String definitionName)
			throws DefinitionNotFoundException, DefinitionException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException, IOException {
		try{
			return converter.convert(ulProcessor.getIndexDefinition(
						converter.convert(sessionId),
						converter.convert(definitionName)));
		} catch (AvroDefinitionNotFoundException e) {
			throw converter.convert(e);
		}catch (AvroDefinitionException e) {
			throw converter.convert(e);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}
	/**
	 * The reply is a list of CharSequence values, which convertToStrings turns into Strings.
	 */
	@Override
	public List<String> getCTSDefinition(UUID sessionId, QName ctsName)
			throws SessionExpiredException, SessionNotFoundException,
			NoPermissionException, IOException {
		try{
			return converter.convertToStrings(ulProcessor.getCTSDefinition(
						converter.convert(sessionId),
						converter.convert(ctsName)));
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}
	/**
	 * The server returns the state as a CharSequence, which is converted back to a String.
	 */
	@Override
	public String getDefinitionState(UUID sessionId, String definitionId)
			throws DefinitionNotFoundException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException, IOException {
		try{
			return converter.convert(ulProcessor.getDefinitionState(
						converter.convert(sessionId),
						converter.convert(definitionId)));
		}catch (AvroDefinitionNotFoundException e) {
			throw converter.convert(e);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}

	/**
	 * Returns the converted PluginInfo. A plugin-pool error from the server is mapped to
	 * PluginPoolException.
	 */
	@Override
	public PluginInfo getIndexPluginInfo(UUID sessionId, String pluginName)
			throws PluginPoolException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException, IOException {
		try{
			return converter.convert(ulProcessor.getIndexPluginInfo(
						converter.convert(sessionId),
						converter.convert(pluginName)));
		}catch (AvroPluginPoolException e) {
			throw converter.convert(e);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}

	/**
	 * Works the same way as getIndexPluginInfo, but for analysis plugins.
	 */
	@Override
	public PluginInfo getAnalysisPluginInfo(UUID sessionId, String pluginName)
			throws PluginPoolException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException, IOException {
		try{
			return converter.convert(ulProcessor.getAnalysisPluginInfo(
						converter.convert(sessionId),
						converter.convert(pluginName)));
		}catch (AvroPluginPoolException e) {
			throw converter.convert(e);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}catch (AvroNoPermissionException e){
			throw converter.convert(e);
		}catch (AvroRemoteException e){
			throw converter.convert(e);
		}
	}

	/**
	 * Only IO and the two session errors are mapped here. Any other AvroRemoteException, an
	 * IOException subtype in Avro, propagates unconverted through the IOException clause.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, CollectionCounter> getTaskCounter(UUID sessionId,
			QName ctsName) throws IOException, SessionExpiredException,
			SessionNotFoundException {
		Map<String, CollectionCounter> result = null;
		try{
			// The server sends the counters as serialized bytes rather than Avro records. The
			// reply is first converted to a byte array, then deserialized on the next line.
			byte[] bytes= converter.convert(ulProcessor.getTaskCounter(
						converter.convert(sessionId),
						converter.convert(ctsName)));
			// Because of type erasure, the unchecked cast checks only that the object is a Map. A
			// map with other key or value types would fail only later, when an entry is read as
			// CollectionCounter.
			result = (Map<String, CollectionCounter>)ObjectUtils.byteToObject(bytes);
		}catch (AvroIOException e) {
			throw converter.convert(e);
		}catch (AvroSessionExpiredException e){
			throw converter.convert(e);
		}
		catch (AvroSessionNotFoundException e){
			throw converter.convert(e);
		}
		// result stays null only if byteToObject itself returns null, since every caught exception
		// is rethrown.
		return result;
	}
}
