/*
 * Implements the repository by forwarding CDS create, read, update, delete and list calls over
 * Avro RPC to a remote AvroStore, reached through a Netty connection opened in the constructor.
 * Each forwarding method follows the same path: the AvroConverter turns domain arguments into Avro
 * form, the store proxy makes the remote call, and the converter turns the reply back into domain
 * objects. Avro error types from the server are mapped one by one to the matching domain
 * exceptions. Transport failures that reach the caller wrapped as UndeclaredThrowableException are
 * handled by a shared helper. The converter and this repository refer to each other once the
 * constructor has run, and close ends the shared connection.
 */
package udms.core.repository.impl;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.log4j.Logger;

import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdCDS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IOTypeException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.avro.AvroConverter;
import udms.core.store.avro.impl.AvroBlobException;
import udms.core.store.avro.impl.AvroCDSException;
import udms.core.store.avro.impl.AvroCDSLockedException;
import udms.core.store.avro.impl.AvroCDSNotFoundException;
import udms.core.store.avro.impl.AvroCDSTaskLockedException;
import udms.core.store.avro.impl.AvroCTSNotFoundException;
import udms.core.store.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.store.avro.impl.AvroIllegalFeatureValueException;
import udms.core.store.avro.impl.AvroInvalidCDSException;
import udms.core.store.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.store.avro.impl.AvroStore;
import udms.core.store.avro.impl.AvroTypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

/**
 * Remote CDS repository
 * 
 */
public class RemoteRepository extends BaseRepository {

	/**
	 * Dynamic proxy made by SpecificRequestor; every call on it is sent as an RPC over client.
	 */
	private AvroStore storeProxy;
	/**
	 * Single connection shared by all calls on this repository; close releases it.
	 */
	private Transceiver client;
	private AvroConverter avroConverter;
	private TypeManager typeManager;
	private Logger log = Logger.getLogger(RemoteRepository.class);
	/**
	 * Created locally rather than passed in, so each repository instance has its own generator.
	 */
	private IdGenerator idGenerator;

	public RemoteRepository(InetSocketAddress address,
			AvroConverter avroConverter, TypeManager typeManager,
			BlobManager blobManager) throws IOException {
		super(typeManager, blobManager);
		// Building the Netty transceiver connects to address at once, so an unreachable server
		// makes the constructor fail with IOException before any field below is set.
		client = new NettyTransceiver(address);
		// The proxy implements the AvroStore interface and sends each method call through client.
		storeProxy = SpecificRequestor.getClient(AvroStore.class, client);
		this.avroConverter = avroConverter;
		this.idGenerator = new IdGeneratorImpl();
		this.typeManager = typeManager;
		// the converter decodes CDSs and ids through this repository and its type manager
		avroConverter.setRepositiry(this);
	}

	/**
	 * Closes the transport under storeProxy; remote calls depend on this connection, so call this
	 * only once the repository is no longer used.
	 */
	public void close() throws IOException {
		client.close();
	}

	@Override
	public CDS create(CDS cds, String counterId) throws InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException,
			FeatureTypeNotFoundException, TypeException, BlobException,
			CDSException, IllegalFeatureValueException, CDSLockedException {
		log.debug("create cds!");
		try {
			// Converts the CDS to Avro form, lets the server create it under counterId, then
			// converts the stored result returned by the server back into a CDS.
			return avroConverter.convert(storeProxy.create(
					avroConverter.convert(cds), counterId));
		} catch (AvroInvalidCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroNameSpaceNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroCTSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroFeatureTypeNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroTypeException e) {
			throw avroConverter.convert(e);
		} catch (AvroBlobException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroIllegalFeatureValueException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw avroConverter.convert(e);
		} catch (AvroRemoteException e) {
			// Any Avro remote error not matched by the clauses above falls through to here; catch
			// clauses are tried in order, so this broad clause must stay after the specific ones.
			throw avroConverter.convert(e);
		} catch (UndeclaredThrowableException e) {
			// The helper always throws, so writing it after throw only tells the compiler that
			// this path ends here.
			throw handleUndeclaredTypeThrowable(e);
		}
	}

	@Override
	public void delete(final CDSId cdsId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException,
			CDSNotFoundException {
		log.debug("delete cds!");
		try {
			// Only the converted id is sent; the server does the delete and nothing is returned.
			this.storeProxy.delete(avroConverter.convert(cdsId));
		} catch (AvroCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroIllegalFeatureValueException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroRemoteException e) {
			throw avroConverter.convert(e);
		}
	}

	@Override
	public IdGenerator getIdGenerator() {
		return idGenerator;
	}

	@Override
	public TypeManager getTypeManager() {
		return typeManager;
	}

	@Override
	public CDS read(final CDSId cdsId) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException {
		// A null feature list is passed through unchanged, so the single-argument read sends null
		// as the feature selection.
		return read(cdsId, null);
	}

	@Override
	public CDS read(final CDSId cdsId, final List<String> featureNames)
			throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException {
		log.debug("read cds!");
		// Stays null when featureNames is null, so the server gets null rather than an empty list;
		// an empty input list still produces an empty list.
		List<CharSequence> avroName = null;
		if (featureNames != null) {
			// A List<String> cannot be passed where the Avro interface expects List<CharSequence>,
			// so the names are copied into a new list of the wider type, with capacity set to the
			// input size.
			avroName = new ArrayList<CharSequence>(featureNames.size());
			for (String featureName : featureNames) {
				avroName.add(featureName);
			}
		}
		try {
			// The id and the CharSequence names go to the server, and the returned Avro CDS is
			// converted back.
			return avroConverter.convert(this.storeProxy.read(
					avroConverter.convert(cdsId), avroName));
		} catch (AvroCDSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw avroConverter.convert(e);
		} catch (AvroNameSpaceNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroCTSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroTypeException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroIllegalFeatureValueException e) {
			throw avroConverter.convert(e);
		} catch (AvroRemoteException e) {
			throw avroConverter.convert(e);
		} catch (UndeclaredThrowableException e) {
			throw handleUndeclaredTypeThrowable(e);
		}
	}

	@Override
	public IdCDS readWithIds(final CDSId CDSId, final List<String> featureIds) {
		// TODO implement readWithIds
		return null;
	}

	@Override
	public CDS update(CDS cds) throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException,
			CDSTaskLockedException {
		log.debug("update cds!");
		try {
			// Sends the whole converted CDS and returns the server's version after the update,
			// converted back to a domain CDS.
			return avroConverter.convert(this.storeProxy
					.update(avroConverter.convert(cds)));
		} catch (AvroCDSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSLockedException e) {
			throw avroConverter.convert(e);
		} catch (AvroInvalidCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroNameSpaceNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroCTSNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroTypeException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroFeatureTypeNotFoundException e) {
			throw avroConverter.convert(e);
		} catch (AvroIllegalFeatureValueException e) {
			throw avroConverter.convert(e);
		} catch (AvroCDSTaskLockedException e) {
			throw avroConverter.convert(e);
		} catch (AvroRemoteException e) {
			throw avroConverter.convert(e);
		} catch (UndeclaredThrowableException e) {
			throw handleUndeclaredTypeThrowable(e);
		}
	}

	@Override
	public List<CDSId> listCDSbyCTS(CTS cts) throws CDSException {
		log.debug("listCDSbyCTS");
		// Filled as replies are decoded; if the server finds no matching ids, the empty list is
		// returned.
		List<CDSId> cdss = new ArrayList<CDSId>();
		try {
			// The server answers with one ByteBuffer per matching CDS, each holding an encoded id.
			for (ByteBuffer cds : this.storeProxy.listCDSbyCTS(avroConverter
					.convert(cts))) {
				// If decoding fails partway, the exception leaves the method and the partly filled
				// list is dropped.
				cdss.add(avroConverter.convertAvroCDSId(cds));
			}
		} catch (AvroCDSException e) {
			throw avroConverter.convert(e);
		} catch (AvroRemoteException e) {
			throw avroConverter.convert(e);
		}
		return cdss;
	}

	/**
	 * A Java dynamic proxy wraps a checked exception that the interface method does not declare in
	 * UndeclaredThrowableException; this helper takes it apart after a remote call. It never
	 * returns normally, and the RuntimeException return type only lets callers write throw in
	 * front of the call.
	 */
	private RuntimeException handleUndeclaredTypeThrowable(
			UndeclaredThrowableException e) throws TypeException {
		// A wrapped IOException is a transport failure and is rethrown as IOTypeException with it
		// as the cause; any other wrapped cause rethrows the original exception unchanged.
		if (e.getCause() instanceof IOException) {
			throw new IOTypeException(e.getCause());
		} else {
			// TODO handle other types of exception?
			throw e;
		}
	}

	@Override
	public CDS create(CDS cds, String transactionId, String counterId)
			throws InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			BlobException, CDSException, IllegalFeatureValueException,
			CDSLockedException {
		// TODO implement create in transaction
		return null;
	}

	@Override
	public CDS update(CDS cds, String transactionId) throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException,
			CDSTaskLockedException {
		// TODO implement update in transaction
		return null;
	}

	@Override
	public void delete(CDSId cdsId, String transactionId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException {
		// TODO implement delete in transaction
		
	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames, String transactionId)
			throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException {
		// TODO implement read in transaction
		return null;
	}

	@Override
	public void delete(CDSId cdsId, List<String> featureNames,
			String transactionId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException,
			CDSNotFoundException {
		// TODO implement delete of features in transaction
		
	}

	@Override
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames, String transactionId)
			throws CDSException, IllegalFeatureValueException,
			CDSLockedException {
		//TODO implement delete on cts
		
	}
	
}
