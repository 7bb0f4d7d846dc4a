/*
 * Base class for analyzer plugins that derive new CDS objects from a CDS, using an analysis
 * definition and a repository. The constructor stores both and then calls the subclass's init
 * hook. analysis(CDS) records the CDS as the current one, then calls read, process and write in
 * that order, and returns the list that process built. The helper methods create, read, save,
 * update, delete and list CDS objects through the repository, and turn repository failures into
 * ReadCDSException or AnalyzerException. Feature names and plugin properties are looked up in the
 * analysis definition.
 */
package udms.core.plugins.analyzer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.plugins.api.PropertyValue;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.utils.CDSReader;

public abstract class Analyzer {

	/**
	 * One logger is shared by every analyzer instance and is used for the stage messages in
	 * analysis(CDS).
	 */
	private static Logger _log = Logger.getLogger(Analyzer.class);
	private AnalysisDefinition _analysisDefinition;

	private Repository _repository;
	
	private CDS _cds;
	
	/**
	 * Leaves the repository null, so an analyzer built this way can only use the members that
	 * never touch the repository.
	 */
	@Deprecated
	public Analyzer(AnalysisDefinition analysisDefinition)
	{
		this(analysisDefinition, null);
	}
	
	public Analyzer(AnalysisDefinition analyzeDefinition, Repository repository) {
		this._analysisDefinition = analyzeDefinition;
		this._repository = repository;
		// Java runs this superclass constructor before the subclass's field initializers and
		// constructor body, so an init override sees those subclass fields still at their
		// defaults.
		init();
	}

	public AnalysisDefinition getAnalysisDefinition() {
		return _analysisDefinition;
	}
	public String getInputFeatureName(String inputFeature){
		return _analysisDefinition.getInputFeatureNameMap().get(inputFeature);
	}
	public String getOutputFeatureName(String outputFeature){
		return _analysisDefinition.getOutputFeatureNameMap().get(outputFeature);
	}
	
	public CDS createCDS(QName ctsName) throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, IllegalFeatureValueException, CDSLockedException {
		// The new CDS gets the CTS found by qualified name, and is then returned to the caller.
		CDS cds = _repository.newCDS();
		cds.setCTS(this._repository.getTypeManager().getCTSByName(ctsName));
		return cds;
	}
	public CDS createCDS(String ctsName) throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, IllegalFeatureValueException, CDSLockedException, IllegalArgumentException {
		// Wraps the plain string in a QName, whose construction may raise the declared
		// IllegalArgumentException.
		return createCDS(new QName(ctsName));
	}
	public CDS readCDS(CDSId cdsid) throws ReadCDSException{
		CDS cds = null;
		// Each checked repository exception becomes a ReadCDSException with a fixed message, and
		// the original exception is not attached as its cause.
		try {
			cds = _repository.read(cdsid);
		} catch (CDSNotFoundException e) {
			throw new ReadCDSException("CDS Not Found Exception");
		} catch (CDSLockedException e) {
			throw new ReadCDSException("CDS Locked Exception");
		} catch (NameSpaceNotFoundException e) {
			throw new ReadCDSException("Name Space Not Found Exception");
		} catch (CTSNotFoundException e) {
			throw new ReadCDSException("CDS Not Found Exception");
		} catch (TypeException e) {
			throw new ReadCDSException("Type Exception");
		} catch (CDSException e) {
			throw new ReadCDSException("CDS Exception");
		} catch (IllegalFeatureValueException e) {
			throw new ReadCDSException("Read CDS Exception");
		}
		return cds;
	}
	public CDS createCDS(CDS cds, String featureName) throws FeatureNameNotFoundException, InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, IllegalFeatureValueException, CDSLockedException {
		// Follows feature type to value type to CTS name, so the new CDS has the type that the
		// named feature of the given CDS expects as its value.
		QName ctsName = cds.getCTS().getFeatureTypeByName(featureName).getValueType().getCTSName();
		return createCDS(ctsName);
	}
	public CTS getLinkCTS(CDS cds, String featureName, boolean multi) throws ReadCDSException{
		List<CDSId> cdsids = null;
		CDS c = null;
		try {
			// Only the first linked id is read, and its CTS is assumed to stand for the whole
			// link. An empty id list makes get(0) throw IndexOutOfBoundsException, which none of
			// these catch clauses handles.
			cdsids = CDSReader.readLink(cds, featureName, multi);
			c = _repository.read(cdsids.get(0));
		} catch (CDSNotFoundException e) {
			throw new ReadCDSException("CDS Not Found Exception");
		} catch (CDSLockedException e) {
			throw new ReadCDSException("CDS Locked Exception");
		} catch (NameSpaceNotFoundException e) {
			throw new ReadCDSException("Name Space Not Found Exception");
		} catch (CTSNotFoundException e) {
			throw new ReadCDSException("CDS Not Found Exception");
		} catch (TypeException e) {
			throw new ReadCDSException("Type Exception");
		} catch (CDSException e) {
			throw new ReadCDSException("CDS Exception");
		} catch (IllegalFeatureValueException e) {
			throw new ReadCDSException("Read CDS Exception");
		} catch (FeatureNameNotFoundException e) {
			throw new ReadCDSException("Feature Name Not Found Exception");
		} catch (IllegalArgumentException e) {
			throw new ReadCDSException("Illegal Argument Exception");
		}
		return c.getCTS();
	}
	
	/**
	 * Returns the CDS last passed to setCDS or to analysis(CDS), or null if neither has run.
	 */
	public CDS getCDS() {
		return _cds;
	}
	/**
	 * Get a CDS object by CDSId, through Repository
	 * @param cdsId id of the CDS to read
	 * @return the CDS read from the repository
	 * @throws ReadCDSException if the repository read fails
	 */
	public CDS getCDS(CDSId cdsId) throws ReadCDSException {
		CDS cds = null;
		try {
			// Any exception, unchecked ones included, is reported as the same ReadCDSException,
			// and the cause is dropped.
			cds = _repository.read(cdsId);
		} catch (Exception e) {
			throw new ReadCDSException("Read CDS Exception");
		}
		return cds;
	}
	public void setCDS(CDS cds) {
		this._cds = cds;
	}
	public abstract void init();
	
	public void setAnalysisDefinition(AnalysisDefinition analysisDefinition) {
		this._analysisDefinition = analysisDefinition;
	}
	/**
	 * Analyze Process
	 * 1.Read Object 
	 * 2.Process Object
	 * 3.Write Object to CDS
	 */
	public List<CDS> analysis(CDS cds) throws AnalyzerException {
		// This empty list is replaced by whatever process returns.
		List<CDS> cdsList = new ArrayList<CDS>();
		try {
			// The CDS is stored before read so that subclasses can reach it through getCDS during
			// all three stages.
			setCDS(cds);
			_log.debug("read cds...");
			// The boolean results of read and write are not checked, so a false return does not
			// stop the sequence.
			read(cds);
			_log.debug("start process cds...");
			cdsList = process();
			_log.debug("start writing cds");
			write(cds);
			_log.debug("finish ...");
			return cdsList;
		} catch (ReadCDSException e) {
			throw new AnalyzerException("In the process of reading feature from the CDS fail!", e);
		} catch (AnalyzerException e) {
			// An AnalyzerException raised by process is wrapped again under the extraction
			// message.
			throw new AnalyzerException("In the process of extracting feature from object fail!", e);
		} catch (WriteCDSException e) {
			throw new AnalyzerException("In the process of writing feature into CDS fail!", e);
		}
	}
	
	/**
	 * Analysis input objects and return output objects
	 * @param source input objects
	 * @return output objects
	 * @throws AnalyzerException
	 */
	public abstract Object[] analysis(Object[] source) throws AnalyzerException;
	/**
	 * Analysis input objects and return output objects
	 * Specify CTS Feature Name; by default it is ignored
	 * @param source input objects
	 * @param featureName CTS Feature Name
	 * @return output objects
	 * @throws AnalyzerException
	 */
	public Object[] analysis(Object[] source, String featureName) throws AnalyzerException {
		// By default the feature name is dropped and the call goes to the single-argument form.
		return analysis(source);
	}
	
	/**
	 * <b> Support Multiple CDS Input!!! </b>
	 * @param cdsList input CDS collection
	 * @return output CDS collection
	 * @throws AnalyzerException
	 */
	public abstract Collection<CDS> analysis(Collection<CDS> cdsList) throws AnalyzerException;
	public abstract boolean read(CDS cds) throws ReadCDSException;
	public abstract boolean write(CDS cds) throws WriteCDSException;
	public abstract List<CDS> process() throws AnalyzerException;

	public String getProperty(String propertyName) {
		// Returns null when the plugin properties have no entry for the name, and the wrapped
		// value otherwise.
		PropertyValue value = _analysisDefinition.getPluginProp().get(propertyName);
		if(value == null) {
			return null;
		}
		return value.getValue();
	}
	
	public String getTempDir() {
		// Returns the JVM's standard temporary directory setting rather than a path taken from the
		// analysis definition.
		return System.getProperty("java.io.tmpdir");
	}
	
	public void saveToRepository(CDS cds) throws AnalyzerException {
		try {			
			// Any exception from the repository is wrapped, so callers only ever see
			// AnalyzerException.
			_repository.create(cds, null);
		} catch(Exception exp) {
			throw new AnalyzerException(exp);
		}
	}
	
	/**
	 * Casts the repository to ServerRepository to call fastUpdate. With another repository type,
	 * the ClassCastException is caught and rethrown as an AnalyzerException.
	 */
	public void updateCDSToRepository(CDS cds) throws AnalyzerException {
		try {			
			((ServerRepository) _repository).fastUpdate(cds, null);
		} catch(Exception exp) {
			throw new AnalyzerException(exp);
		}
	}
	
	public void deleteCDSFromRepository(String cdsid) throws AnalyzerException {
		try {			
			// The string id is parsed by a freshly made IdGeneratorImpl. A malformed id fails here
			// and is wrapped like any other error.
			_repository.delete(new IdGeneratorImpl().fromString(cdsid));
		} catch(Exception exp) {
			throw new AnalyzerException(exp);
		}
	}
	
	public List<CDSId> listCDSIdsByCTS(String ctsName) throws AnalyzerException {
		try {
			TypeManager typeManager = _repository.getTypeManager();
			// Resolves the CTS by qualified name first, so an unknown CTS name fails before any
			// listing is done.
			List<CDSId> ids = _repository.listCDSbyCTS(typeManager.getCTSByName(new QName(ctsName)));
			return ids;
		} catch(Exception exp) {
			throw new AnalyzerException(exp);
		}
	}

	public void processMessage(TaskMessage taskMessage) {
		// By default this only logs a message. Subclasses that handle task messages must override
		// it.
		_log.info("Not Implemented Method!");
	}

}
