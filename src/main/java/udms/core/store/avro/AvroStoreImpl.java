package udms.core.store.avro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.repository.api.CDSId;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.TypeException;
import udms.core.store.avro.impl.AvroBlobException;
import udms.core.store.avro.impl.AvroCDS;
import udms.core.store.avro.impl.AvroCDSException;
import udms.core.store.avro.impl.AvroCDSLockedException;
import udms.core.store.avro.impl.AvroCDSNotFoundException;
import udms.core.store.avro.impl.AvroCDSTaskLockedException;
import udms.core.store.avro.impl.AvroCTS;
import udms.core.store.avro.impl.AvroCTSExistsException;
import udms.core.store.avro.impl.AvroCTSNotFoundException;
import udms.core.store.avro.impl.AvroCTSRelianceException;
import udms.core.store.avro.impl.AvroFeatureType;
import udms.core.store.avro.impl.AvroFeatureTypeExistsException;
import udms.core.store.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.store.avro.impl.AvroFeatureTypeRelianceException;
import udms.core.store.avro.impl.AvroIllegalFeatureValueException;
import udms.core.store.avro.impl.AvroIllegalNameException;
import udms.core.store.avro.impl.AvroInvalidCDSException;
import udms.core.store.avro.impl.AvroNameSpaceExistsException;
import udms.core.store.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.store.avro.impl.AvroNameSpaceRelianceException;
import udms.core.store.avro.impl.AvroQName;
import udms.core.store.avro.impl.AvroStore;
import udms.core.store.avro.impl.AvroTypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

/**
 * AvroStoreImpl is used for create the AvroStore which publish CDS and CTS related functions The AvroStore provide all
 * CDS and CTS related functions to client.
 */

public class AvroStoreImpl implements AvroStore {

	/**
	 * The avroConverter attribute used for converting the required attributes. Eg: CDSId will be converted to
	 * AvroCDSId.
	 */
	private AvroConverter avroConverter;

	/**
	 * The repository attribute used for the CDS operations.
	 */

	private Repository repository;

	/**
	 * The typeManager attribute used for the CTS, FeatureType and NameSpace operations.
	 */
	private TypeManager typeManager;

	/**
	 * The log attribute used for record the log information.
	 */
	private Logger log = Logger.getLogger(AvroStoreImpl.class);

	/**
	 * The constructor of AvroStoreImpl. This constructor is used for initiating the avroconverter, repository and
	 * typeManager.
	 * 
	 * @param avroConverter
	 * @param repository
	 */
	public AvroStoreImpl(AvroConverter avroConverter,
			Repository repository) {
		this.avroConverter = avroConverter;
		this.repository = repository;
		// The type manager is fetched once, at construction, so if the repository later hands out
		// a different type manager this store keeps using the first one. A null repository fails
		// here with a NullPointerException.
		this.typeManager = repository.getTypeManager();
	}

	/**
	 * The CDS create function, this create function is used for creating a CDS.
	 * 
	 * @param avroCDS
	 * @param counterID
	 */
	@Override
	public AvroCDS create(AvroCDS avroCDS, CharSequence counterID)
			throws AvroInvalidCDSException, AvroNameSpaceNotFoundException,
			AvroCTSNotFoundException, AvroFeatureTypeNotFoundException,
			AvroTypeException, AvroBlobException, AvroCDSException,
			AvroIllegalFeatureValueException, AvroCDSLockedException {

		// Each store-side checked exception is rethrown as its Avro counterpart, so callers only
		// ever see the Avro types declared on the interface. Java rejects a catch for a subtype
		// placed below a catch for its supertype, so when adding or moving a catch keep any more
		// specific type above its parent. Unchecked exceptions are not caught here and pass
		// through unconverted.
		try {
			// The debug line is written before the repository call, so it appears in the log even
			// when the operation then fails.
			log.debug("Create CDS!");
			return avroConverter.convert(repository.create(avroConverter
					.convert(avroCDS), avroConverter.convert(counterID)));

		} catch (InvalidCDSException ivce) {
			throw avroConverter.convert(ivce);
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (FeatureTypeNotFoundException ftnfe) {
			throw avroConverter.convert(ftnfe);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		} catch (BlobException be) {
			throw avroConverter.convert(be);
		} catch (CDSException ce) {
			throw avroConverter.convert(ce);
		} catch (IllegalFeatureValueException ifve) {
			throw avroConverter.convert(ifve);
		} catch (CDSLockedException cle) {
			throw avroConverter.convert(cle);
		}
	}

	/**
	 * The CDS delete function, this delete function is used for deleting the cds.
	 * 
	 * @param avroCDSId
	 */
	@Override
	public Void delete(ByteBuffer avroCDSId) throws AvroCDSException,
			AvroIllegalFeatureValueException, AvroCDSLockedException,
			AvroCDSNotFoundException {

		try {
			log.debug("Delete CDS!");
			repository.delete(avroConverter.convertAvroCDSId(avroCDSId));
			// The return type is Void, which has no instances, so null is the only value that can
			// be returned once the delete has succeeded.
			return null;

		} catch (CDSException ce) {
			throw avroConverter.convert(ce);
		} catch (IllegalFeatureValueException ifve) {
			throw avroConverter.convert(ifve);
		} catch (CDSLockedException cle) {
			throw avroConverter.convert(cle);
		} catch (CDSNotFoundException cnfe) {
			throw avroConverter.convert(cnfe);
		}
	}

	/**
	 * The CDS read function, this read function is used for read the cds by featureName.
	 * 
	 * @param avroCDSId
	 * @param featureName
	 */
	@Override
	public AvroCDS read(ByteBuffer avroCDSId, List<CharSequence> featureName)
			throws AvroCDSNotFoundException, AvroCDSLockedException,
			AvroNameSpaceNotFoundException, AvroCTSNotFoundException,
			AvroTypeException, AvroCDSException,
			AvroIllegalFeatureValueException {
		// A null feature list is passed on as null rather than replaced by an empty list, so the
		// repository can still tell "no list" from "empty list". A list of three names becomes a
		// list of three Strings in the same order.
		List<String> featureNames = null;
		if (featureName != null) {
			featureNames = new ArrayList<String>(featureName.size());
			for (CharSequence fn : featureName) {
				featureNames.add(avroConverter.convert(fn));
			}
		}
		try {
			log.debug("Read CDS!");
			return avroConverter.convert(repository.read(avroConverter
					.convertAvroCDSId(avroCDSId), featureNames));
		} catch (CDSNotFoundException cnfe) {
			throw avroConverter.convert(cnfe);
		} catch (CDSLockedException cle) {
			throw avroConverter.convert(cle);
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		} catch (CDSException ce) {
			throw avroConverter.convert(ce);
		} catch (IllegalFeatureValueException ifve) {
			throw avroConverter.convert(ifve);
		}
	}

	/**
	 * The CDS update function, this update function is used for updating a cds.
	 * 
	 * @param avrocds
	 */
	@Override
	public AvroCDS update(AvroCDS avrocds) throws AvroCDSNotFoundException,
			AvroCDSLockedException, AvroInvalidCDSException,
			AvroNameSpaceNotFoundException, AvroCTSNotFoundException,
			AvroTypeException, AvroCDSException,
			AvroFeatureTypeNotFoundException, AvroIllegalFeatureValueException,
			AvroCDSTaskLockedException {

		// Of the CDS methods in this class, update is the only one that maps
		// CDSTaskLockedException. Its result is converted back, so the caller gets the
		// repository's view of the updated CDS rather than the object it passed in.
		try {
			log.debug("Update CDS!");
			return avroConverter.convert(repository.update(avroConverter
					.convert(avrocds)));
		} catch (CDSNotFoundException cnfe) {
			throw avroConverter.convert(cnfe);
		} catch (CDSLockedException cle) {
			throw avroConverter.convert(cle);
		} catch (InvalidCDSException ivce) {
			throw avroConverter.convert(ivce);
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		} catch (CDSException ce) {
			throw avroConverter.convert(ce);
		} catch (FeatureTypeNotFoundException ftnfe) {
			throw avroConverter.convert(ftnfe);
		} catch (IllegalFeatureValueException ifve) {
			throw avroConverter.convert(ifve);
		} catch (CDSTaskLockedException ctle) {
			throw avroConverter.convert(ctle);
		}
	}

	/**
	 * The CDS listCDSbyCTS function, this listCDSbyCTS function is used for getting the cdsIds which belongs to the
	 * given CDS type.
	 * 
	 * @param cts
	 */
	@Override
	public List<ByteBuffer> listCDSbyCTS(AvroCTS cts) throws AvroCDSException {

		try {
			log.debug("listCDSbyCTS!");
			// The result list is built inside the try, so if the repository or a conversion
			// throws, the caller gets the exception and never a partly filled list.
			List<ByteBuffer> avrocdsIds = new ArrayList<ByteBuffer>();
			for (CDSId cdsId : repository
					.listCDSbyCTS(avroConverter.convert(cts))) {
				// Each CDSId is turned into its ByteBuffer form, the same id form that read and
				// delete accept and convert back with convertAvroCDSId.
				avrocdsIds.add(avroConverter.convert(cdsId));
			}
			return avrocdsIds;

		} catch (CDSException ce) {
			throw avroConverter.convert(ce);
		}

	}

	/**
	 * The CTS create function, this createCTS function is used for creating the CTS.
	 * 
	 * @param avroCTS
	 */
	@Override
	public AvroCTS createCTS(AvroCTS avroCTS) throws AvroNameSpaceNotFoundException, AvroCTSExistsException, AvroCTSNotFoundException,
			AvroFeatureTypeNotFoundException, AvroTypeException, AvroFeatureTypeExistsException {

		try {
			log.debug("Create CTS!");
			return avroConverter.convert(typeManager.createCTS(avroConverter
					.convert(avroCTS)));
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSExistsException ctsee) {
			throw avroConverter.convert(ctsee);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (FeatureTypeNotFoundException ftnfe) {
			throw avroConverter.convert(ftnfe);
		} catch (FeatureTypeExistsException ftee) {
			throw avroConverter.convert(ftee);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		}
	}

	/**
	 * The CTS updateCTS function, this updateCTS function does not update anything and always returns null.
	 * 
	 * @param cts
	 */
	@Override
	public AvroCTS updateCTS(AvroCTS cts) throws AvroNameSpaceNotFoundException, AvroCTSNotFoundException,
			AvroFeatureTypeNotFoundException, AvroTypeException {
		return null;
		
	}

	/**
	 * The CTS deleteCTSByName function, this deleteCTSByName function is used for deleting the CTS.
	 * 
	 * @param avroCTSName
	 */
	@Override
	public Void deleteCTSByName(AvroQName avroCTSName)
			throws AvroNameSpaceNotFoundException, AvroCTSNotFoundException,
			AvroCTSRelianceException, AvroTypeException {

		try {
			log.debug("Delete CTS!");
			// Void has no instances, so null is returned once the type manager has deleted the CTS
			// without throwing.
			typeManager.deleteCTSByName(avroConverter.convert(avroCTSName));
			return null;
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (CTSRelianceException ctsre) {
			throw avroConverter.convert(ctsre);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		}
	}

	/**
	 * The CTS getCTSByName function, this getCTSByName function is used for getting the CTS by CTSName.
	 * 
	 * @param avroCTSName
	 */
	@Override
	public AvroCTS getCTSByName(AvroQName avroCTSName)
			throws AvroNameSpaceNotFoundException, AvroCTSNotFoundException {

		try {
			log.debug("Read CTS!");
			return avroConverter.convert(typeManager.getCTSByName(avroConverter
					.convert(avroCTSName)));
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		}
	}

	/**
	 * The CTS createFeatureType function, this createFeatureType function is used for creating the featureType.
	 * 
	 * @param avroFeatureType
	 */
	@Override
	public AvroFeatureType createFeatureType(AvroFeatureType avroFeatureType)
			throws AvroNameSpaceNotFoundException,
			AvroFeatureTypeExistsException, AvroCTSNotFoundException,
			AvroTypeException {

		try {
			log.debug("Create FeatureType!");
			return avroConverter.convert(typeManager.createFeatureType(avroConverter.convert(avroFeatureType)));

		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (CTSNotFoundException ctsnfe) {
			throw avroConverter.convert(ctsnfe);
		} catch (FeatureTypeExistsException ftee) {
			throw avroConverter.convert(ftee);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		}
	}

	/**
	 * The CTS deleteFeatureTypeByName function, this deleteFeatureTypeByName function is used for deleting the
	 * featureType.
	 * 
	 * @param avroFeatureTypeName
	 */
	@Override
	public Void deleteFeatureTypeByName(AvroQName avroFeatureTypeName)
			throws AvroNameSpaceNotFoundException,
			AvroFeatureTypeNotFoundException, AvroFeatureTypeRelianceException,
			AvroTypeException {

		try {
			log.debug("Delete FeatureType!");
			// As with the other deletes, the Void result can only be null. Failures reach the
			// caller only through the converted exceptions.
			typeManager.deleteFeatureTypeByName(avroConverter.convert(avroFeatureTypeName));
			return null;
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (FeatureTypeNotFoundException ftnfe) {
			throw avroConverter.convert(ftnfe);
		} catch (FeatureTypeRelianceException ftre) {
			throw avroConverter.convert(ftre);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		}

	}

	/**
	 * The CTS getFeatureTypeByName function, this getFeatureTypeByName function is used for getting the featureType by
	 * FeatureTypeName.
	 * 
	 * @param avroFeatureTypeName
	 */
	@Override
	public AvroFeatureType getFeatureTypeByName(AvroQName avroFeatureTypeName)
			throws AvroNameSpaceNotFoundException,
			AvroFeatureTypeNotFoundException {

		try {
			log.debug("Read FeatureType!");
			return avroConverter.convert(typeManager.getFeatureTypeByName(avroConverter.convert(avroFeatureTypeName)));
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (FeatureTypeNotFoundException ftnfe) {
			throw avroConverter.convert(ftnfe);
		}
	}

	/**
	 * The CTS listAllCTSName function, this listAllCTSName function is used for listing all the CTS name.
	 */
	@Override
	public List<AvroQName> listAllCTSName() {

		// A new list is built on every call, so a caller changing the returned list does not
		// change what the type manager holds. If the type manager lists no names, the result is an
		// empty list rather than null.
		List<AvroQName> avroCtsName = new ArrayList<AvroQName>();
		log.debug("ListAllCTSName!!");
		for (QName ctsName : typeManager.listAllCTSName()) {
			avroCtsName.add(avroConverter.convert(ctsName));
		}
		return avroCtsName;
	}

	/**
	 * The CTS listAllCTSNameByNamespace function, this listAllCTSNameByNamespace function is used for listing all the
	 * CTS name in a NameSpace.
	 */
	@Override
	public List<AvroQName> listAllCTSNameByNamespace(CharSequence nameSpace)
			throws AvroNameSpaceNotFoundException {

		List<AvroQName> avroCtsName = new ArrayList<AvroQName>();
		log.debug("ListAllCTSNameByNameSpace!!");
		try {
			// nameSpace must not be null: toString() would throw a NullPointerException, which no
			// catch below converts to an Avro exception.
			for (QName ctsName : typeManager
					.listAllCTSNameByNamespace(nameSpace.toString())) {
				avroCtsName.add(avroConverter.convert(ctsName));
			}
			return avroCtsName;
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		}
	}

	/**
	 * The CTS listAllFeatureTypeName function, this listAllFeatureTypeName function is used for listing all the
	 * FeatureType name.
	 */
	@Override
	public List<AvroQName> listAllFeatureTypeName() {

		List<AvroQName> avroFeatureTypeName = new ArrayList<AvroQName>();
		log.debug("listAllFeatureTypeName!!");
		// Names are converted one by one into a fresh list, so the order of the result follows the
		// order in which the type manager iterates them.
		for (QName featureTypeName : typeManager.listAllFeatureTypeName()) {
			avroFeatureTypeName.add(avroConverter.convert(featureTypeName));
		}
		return avroFeatureTypeName;
	}

	/**
	 * The CTS listAllFeatureTypeNameByNamespace function, this listAllFeatureTypeNameByNamespace function is used for
	 * listing all the FeatureType name in a NameSpace.
	 */
	@Override
	public List<AvroQName> listAllFeatureTypeNameByNamespace(
			CharSequence nameSpace) throws AvroNameSpaceNotFoundException {

		List<AvroQName> avroFeatureTypeName = new ArrayList<AvroQName>();
		log.debug("listAllFeatureTypeNameByNamespace!!");
		try {
			// The same null rule as in listAllCTSNameByNamespace applies: a null nameSpace throws
			// an unconverted NullPointerException. An unknown namespace is reported as
			// AvroNameSpaceNotFoundException rather than as an empty list.
			for (QName featureTypeName : typeManager
					.listAllFeatureTypeNameByNamespace(nameSpace.toString())) {
				avroFeatureTypeName.add(avroConverter
						.convert(featureTypeName));
			}
			return avroFeatureTypeName;
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		}
	}

	/**
	 * The CTS listAllNameSpace function, this listAllNameSpace function is used for listing all the NameSpace names.
	 */
	@Override
	public List<CharSequence> listAllNameSpace() {

		List<CharSequence> avroNamespaces = new ArrayList<CharSequence>();
		log.debug("ListAllNamesapce!!");
		// String already implements CharSequence, so each namespace name is added as it is, with
		// no converter step.
		for (String namespace : typeManager.listAllNameSpace()) {
			avroNamespaces.add(namespace);
		}
		return avroNamespaces;
	}

	/**
	 * The CTS createNameSpace function, this createNameSpace function is used for creating the NameSpace.
	 */
	@Override
	public CharSequence createNameSpace(CharSequence namespace)
			throws AvroNameSpaceExistsException,
			AvroTypeException,
			AvroIllegalNameException {

		try {
			log.debug("Create NameSpace!");
			// The String returned by the type manager is itself a CharSequence and is passed back
			// unchanged. A null namespace fails on toString() before the type manager is called,
			// with an unconverted NullPointerException.
			return typeManager.createNameSpace(namespace.toString());
		} catch (NameSpaceExistsException nsee) {
			throw avroConverter.convert(nsee);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		} catch (IllegalNameException ine) {
			throw avroConverter.convert(ine);
		}
	}

	/**
	 * The CTS deleteNameSpace function, this deleteNameSpace function is used for deleting the NameSpace.
	 */
	@Override
	public Void deleteNameSpace(CharSequence namespace)
			throws AvroNameSpaceNotFoundException,
			AvroNameSpaceRelianceException, AvroTypeException {

		try {
			log.debug("Delete NameSpace!");
			// As in createNameSpace, a null namespace throws a NullPointerException here, before
			// any of the catches below can map it.
			typeManager.deleteNamaSpace(namespace.toString());
			return null;
		} catch (NameSpaceRelianceException nsre) {
			throw avroConverter.convert(nsre);
		} catch (NameSpaceNotFoundException nsnfe) {
			throw avroConverter.convert(nsnfe);
		} catch (TypeException te) {
			throw avroConverter.convert(te);
		}
	}
}
