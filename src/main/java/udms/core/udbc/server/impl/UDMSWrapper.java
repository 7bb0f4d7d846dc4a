/*
 * Serves one client session by turning its requests into calls on shared server components taken
 * from ServerBeansContainer: the type manager for namespaces, feature types, CTSs and views, the
 * task model and manager for analysis and index definitions, the repository for CDS records, plus
 * the search engine, plugin pool, access control and audit. Each instance keeps three pieces of
 * session state. The session id is passed to every privilege check. The current namespace lets
 * stringToQName qualify bare names. The open transaction id is handed to repository reads and
 * writes. Writes that change a CTS or its records call updateQueryCache, which drops the cached
 * queries tied to that CTS. Inside a transaction it also records the CTS so that rollback can drop
 * those queries again. beginTransaction must come before commit or rollback, and both of those
 * clear the id and copy it into the session.
 */
package udms.core.udbc.server.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.DefinitionConverter;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.monitor.CollectionCounter;
import udms.core.process.monitor.JobCounter;
import udms.core.process.taskproducer.api.CdsJob;
import udms.core.process.taskproducer.api.CdsJobConfig;
import udms.core.process.taskproducer.exceptions.InvalidDefinitionException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MathType;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.api.View;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IOTypeException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.exception.ViewExistsException;
import udms.core.repository.exception.ViewNotFoundException;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.repository.impl.NameSpaceConverter;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.ResultList;
import udms.core.search.api.SearchEngine;
import udms.core.search.impl.CTSGroupMapper;
import udms.core.search.impl.QueryCacheImpl;
import udms.core.search.impl.TableQueryMapper;
import udms.core.security.accesscontrol.AccessControlManager;
import udms.core.security.accesscontrol.OperationTypes;
import udms.core.security.accesscontrol.OperationTypes.CtsOp;
import udms.core.security.accesscontrol.OperationTypes.NamespaceOp;
import udms.core.security.accesscontrol.OperationTypes.ViewOp;
import udms.core.security.accesscontrol.RoleAttributes;
import udms.core.security.accesscontrol.cache.ReadOnlyCache;
import udms.core.security.accesscontrol.exception.DropFailedException;
import udms.core.security.accesscontrol.exception.LoopDetectedException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.accesscontrol.exception.RoleAlreadyExistException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.security.accesscontrol.privilege.Privilege;
import udms.core.security.audit.AuditManager;
import udms.core.security.audit.AuditOperationType;
import udms.core.security.audit.exception.AuditNotOnException;
import udms.core.security.encryption.EncryptUtils;
import udms.core.server.ServerBeansContainer;
import udms.core.store.api.StoreAccessType;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.udbc.client.impl.UDBCModelDefinition;
import udms.core.udbc.server.exception.ArgumentException;
import udms.core.udbc.server.exception.NotSetNameSpaceException;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

/**
 * Holds one session's namespace and transaction state. The component references are shared server
 * beans. Callers qualify names, check privileges and audit through this class before reaching the
 * components, so the order of those steps inside each method is part of its contract.
 */
@SuppressWarnings("unused")
public class UDMSWrapper {
	private ServerRepository repository;
	private TypeManager typeManager;
	private TaskModel taskModel;
	private TaskManager taskManager;
	private SearchEngine searchEngine;
	private PluginPool pluginPool;
	private IdGenerator idGenerator;
	private JobProducer jobProducer;
	private AccessControlManager accessControlManager;
	/**
	 * Passed to every accessControlManager call and used to look up the session's user name for
	 * audit records.
	 */
	private UUID sessionId;
	/**
	 * Null until useNamespace succeeds. deleteNamespace resets it to null when it removes this
	 * namespace. While it is null, stringToQName rejects any bare name.
	 */
	private String currentNamespace;
	/**
	 * Null outside a transaction. Repository read, create, update, delete and deleteFeaturesOnCTS
	 * calls receive it. fastRead in updateCDS and read in getBlob do not.
	 */
	private String transactionId;
	// the CTSs whose query cache entries a write in the open transaction removed
	private Set<String> transactionCTSs = new HashSet<String>();
	private JobCounter jobCounter;
	private SessionManager sessionManager;
	private QueryCacheImpl querycache;
	private TableQueryMapper tqMapper;
	private CTSGroupMapper ctsMapper;
	private AuditManager auditManager;

	/**
	 * Shared by all wrappers. Used for parser feature warnings, skipped deletions and job creation
	 * failures.
	 */
	static Logger logger = Logger.getLogger(UDMSWrapper.class);

	/**
	 * Collects every collaborator from the container once. The repository is cast to
	 * ServerRepository, so a different implementation would fail here with a ClassCastException. A
	 * new wrapper starts with no current namespace and no open transaction.
	 */
	public UDMSWrapper(UUID sessionId) {
		this.repository = (ServerRepository) ServerBeansContainer.getRepository();
		this.typeManager = ServerBeansContainer.getTypeManager();
		this.taskModel = ServerBeansContainer.getTaskModel();
		this.jobProducer = ServerBeansContainer.getProducer();
		this.taskManager = ServerBeansContainer.getTaskManager();
		this.searchEngine = ServerBeansContainer.getSearchEngine();
		this.pluginPool = ServerBeansContainer.getPluginPool();
		this.accessControlManager = ServerBeansContainer.getAccessControlManager();

		this.sessionId = sessionId;
		this.idGenerator = ServerBeansContainer.getIdGenerator();
		sessionManager = ServerBeansContainer.getSessionManager();
		this.currentNamespace = null;
		jobCounter = ServerBeansContainer.getJobCounter();
		this.transactionId = null;

		querycache = ServerBeansContainer.getQueryCacheImpl();
		tqMapper = ServerBeansContainer.getTableQueryMapper();
		ctsMapper = ServerBeansContainer.getCTSGroupMapper();
		auditManager = ServerBeansContainer.getAuditManager();
	}

	/**
	 * A name containing a colon is treated as already qualified and parsed by QName.fromString.
	 * Any other name gets the current namespace, so "person" with namespace "ns1" becomes name
	 * person in ns1. With no namespace set, a bare name throws NotSetNameSpaceException. Most
	 * methods below call this first, so they fail before any privilege check.
	 */
	public QName stringToQName(String name) throws NotSetNameSpaceException {
		QName qName = new QName();
		if (name.contains(":")) {
			qName.fromString(name);
		} else {
			if (currentNamespace == null) {
				throw new NotSetNameSpaceException();
			}
			qName.setName(name);
			qName.setNameSpace(currentNamespace);
		}
		return qName;
	}

	/**
	 * Parses the XML into a fresh definition and state, then validates it through the task manager
	 * before storing it. As a result, a definition that fails validation is never added to the
	 * task model.
	 */
	public AnalysisDefinition createAnalysis(InputStream in) throws DefinitionExistsException, FileNotFoundException, DefinitionException, NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, DefinitionNotFoundException, PluginNotFoundException, TaskModelException {
		AnalysisDefinition analysisDefinition = new AnalysisDefinition();
		DefinitionState definitionState = new DefinitionState();

		DefinitionConverter.fromXml(in, analysisDefinition, definitionState);
		taskManager.checkDefinitionValid(analysisDefinition);

		taskModel.addDefinition(analysisDefinition, definitionState);
		return analysisDefinition;
	}

	/**
	 * Same parse, validate and add sequence as the analysis variant, but into an IndexDefinition.
	 */
	public IndexDefinition createIndex(InputStream in) throws FileNotFoundException, DefinitionExistsException, DefinitionException, NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, DefinitionNotFoundException, PluginNotFoundException, TaskModelException {
		IndexDefinition indexDefinition = new IndexDefinition();
		DefinitionState definitionState = new DefinitionState();

		DefinitionConverter.fromXml(in, indexDefinition, definitionState);
		taskManager.checkDefinitionValid(indexDefinition);

		taskModel.addDefinition(indexDefinition, definitionState);
		return indexDefinition;
	}

	/**
	 * Parses every CTS in the stream first and then creates them one by one. A failure does not
	 * stop the remaining creations: its message is appended with no separator. Any failure ends in
	 * one TypeException, so the list is returned only when all succeeded. CTSs created before or
	 * after a failed one stay created.
	 */
	public List<CTS> createCTS(InputStream is)
			throws NameSpaceNotFoundException, CTSExistsException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, FileNotFoundException, FeatureTypeExistsException, PrimitiveValueTypeNotFoundException, IllegalNameException, FeatureNameExistsException, DocumentException, CTSException, FeatureNameNotFoundException {
		List<CTS> cts = CTSImpl.getCTSFromXML(typeManager, is);
		String exception = "";
		for (CTS i : cts) {
			try {
				typeManager.createCTS(i);
			} catch (Exception e) {
				exception += e.getMessage();
			}
		}
		if (!exception.equals("")) {
			throw new TypeException(exception);
		}
		return cts;
	}

	/**
	 * Uses the same collect-then-throw pattern as the CTS import. Feature types created before the
	 * final TypeException remain in the type manager.
	 */
	public List<FeatureType> createFeatureType(InputStream is) throws FileNotFoundException, PrimitiveValueTypeNotFoundException, IllegalNameException, DocumentException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException {
		List<FeatureType> fTypes = FeatureTypeImpl.getFeatureTypeFromXML(typeManager, is);
		String exception = "";
		for (FeatureType i : fTypes) {
			try {
				typeManager.createFeatureType(i);
			} catch (Exception e) {
				exception += e.getMessage();
			}
		}
		if (!exception.equals("")) {
			throw new TypeException(exception);
		}
		return fTypes;
	}

	/**
	 * Reads the name attribute of each direct namespace child of the root element and creates that
	 * namespace. Each name is added to the returned list before its creation. If a creation
	 * throws, the exception propagates and the namespaces already created stay in place.
	 */
	public List<String> createNameSpace(InputStream is) throws DocumentException, NameSpaceExistsException, TypeException, IllegalNameException {
		List<String> namespace = new ArrayList<String>();
		SAXReader reader = new SAXReader();
		// keep external entities and DTDs out of the parsed document
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn(e.getMessage());
		}

		Document document = reader.read(is);
		Element elemRT = document.getRootElement();
		List<Element> elemDTs = elemRT.elements("namespace");

		Element elemDT;

		for (Iterator<Element> iterDT = elemDTs.iterator(); iterDT.hasNext(); ) {
			elemDT = iterDT.next();
			// dom4j reports text-only for an element with no child elements, so namespace elements
			// that contain nested elements are skipped.
			if (elemDT.isTextOnly()) {
				String namespaceString = elemDT.attributeValue("name");
				namespace.add(namespaceString);
				typeManager.createNameSpace(namespaceString);
			}
		}

		return namespace;
	}

	/**
	 * The permission check runs before the namespace exists. The updater is told about the new
	 * namespace only after creation succeeded, so a failed creation leaves access control
	 * unchanged.
	 */
	public void createNamespace(String name) throws NameSpaceExistsException, TypeException, IllegalNameException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		accessControlManager.canCreateNamespace(sessionId);
		typeManager.createNameSpace(name);
		accessControlManager.getUpdater().addNamespace(sessionId, name);
	}

	/**
	 * getNameSpaceByName throws for unknown names, so the field only ever takes a value the type
	 * manager returned, not the raw argument.
	 */
	public void useNamespace(String name) throws NameSpaceNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		String namespace = typeManager.getNameSpaceByName(name);
		currentNamespace = namespace;
	}

	/**
	 * The privilege check comes first. "CASCADE" in any letter case selects dropNameSpace. Null or
	 * any other word selects deleteNamaSpace. The current namespace is cleared when it is the one
	 * removed, so later bare names fail instead of pointing at a deleted namespace.
	 */
	public void deleteNamespace(String name, String type) throws NameSpaceNotFoundException, NameSpaceRelianceException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException, FeatureTypeNotFoundException, FeatureTypeRelianceException {
		accessControlManager.hasNamespacePrivilege(sessionId, name, OperationTypes.NamespaceOp.DELETENAMESPACE);

		if (type != null && type.equalsIgnoreCase("CASCADE")) {
			typeManager.dropNameSpace(name);
		} else {
			typeManager.deleteNamaSpace(name);
		}
		if (name.equals(currentNamespace)) {
			currentNamespace = null;
		}
		accessControlManager.getUpdater().removeNamespace(sessionId, name);
	}

	public List<String> listNamespaces() {
		return typeManager.listAllNameSpace();
	}

	/**
	 * Builds the value type from the primitive name and the multi-value and hierarchical flags. A
	 * link type gets its target CTS only when ctsName is non-empty. The element type is
	 * upper-cased for MathType.valueOf, which throws IllegalArgumentException on an unknown name.
	 * A one-entry dimension list sets the dimension. A two-entry list such as [3, 4] sets num to 3
	 * and dimension to 4. Any other size is ignored.
	 */
	public void createFeatureType(String featureTypeName, String primitiveValueTypeName, boolean isMultiValue, boolean isHierarchical, String ctsName, String elememtType, List<Integer> dimension) throws NotSetNameSpaceException, PrimitiveValueTypeNotFoundException, IllegalNameException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, ArgumentException {
		QName featureTypeQName = stringToQName(featureTypeName);
		ValueType valueType = this.typeManager.getValueType(primitiveValueTypeName, isMultiValue, isHierarchical);
		if (valueType.isLink()) {
			if (ctsName != null && !ctsName.equals("")) {
				QName ctsQName = stringToQName(ctsName);
				valueType.setCTSName(ctsQName);
			}
		}
		FeatureType featureType = this.typeManager.newFeatureType(featureTypeQName, valueType);
		if (elememtType != null) {
			MathType type = MathType.valueOf(elememtType.toUpperCase());
			featureType.setType(type);
		}
		if (dimension != null && dimension.size() == 1) {
			featureType.setDimension(dimension.get(0));
		} else if (dimension != null && dimension.size() == 2) {
			featureType.setNum(dimension.get(0));
			featureType.setDimension(dimension.get(1));
		}
		featureType = this.typeManager.createFeatureType(featureType);
	}

	public String getCurrentNamespace() {
		return this.currentNamespace;
	}

	/**
	 * Qualifies the name through the current namespace and delegates to the QName overload.
	 */
	public void deleteFeatureType(String featureTypeName, String type) throws NotSetNameSpaceException, NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException, CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException {
		QName featureTypeQName = stringToQName(featureTypeName);
		deleteFeatureType(featureTypeQName, type);
	}

	/**
	 * "CASCADE" in any case selects dropFeatureType. Null or anything else selects
	 * deleteFeatureTypeByName.
	 */
	public void deleteFeatureType(QName featureTypeName, String type) throws NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException, CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException {
		if (type != null && type.equalsIgnoreCase("CASCADE")) {
			typeManager.dropFeatureType(featureTypeName);
		} else {
			typeManager.deleteFeatureTypeByName(featureTypeName);
		}
	}

	/**
	 * featureNames and featureTypes are parallel lists matched by index, and mixins and
	 * mixinsWithDefinition are parallel the same way. A shorter second list throws
	 * IndexOutOfBoundsException. The CREATE privilege is checked on the CTS's own namespace.
	 * Primary key and encrypt lists apply only when non-empty. The new CTS is registered with the
	 * access-control updater only after creation succeeds.
	 */
	public void createCTS(String ctsName, List<String> primaryKey, List<String> encrypt, List<String> featureNames, List<String> featureTypes, List<String> mixins, List<Boolean> mixinsWithDefinition, String accessType) throws NotSetNameSpaceException, IllegalNameException, NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, CTSExistsException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, CTSNotFoundException, TypeException, CTSException, FeatureTypeExistsException {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.CREATE);
		CTS cts = typeManager.newCTS(ctsQName);
		for (int i = 0; i < featureNames.size(); i++) {
			QName featureTypeQName = stringToQName(featureTypes.get(i));
			FeatureType featureType = typeManager.getFeatureTypeByName(featureTypeQName);
			cts.addFeature(featureNames.get(i), featureType);
		}
		for (int i = 0; i < mixins.size(); i++) {
			QName mixinQName = stringToQName(mixins.get(i));
			boolean flag = mixinsWithDefinition.get(i);
			cts.addMixin(mixinQName, flag);
		}
		if (primaryKey != null && primaryKey.size() != 0) {
			cts.setPrimaryKey(primaryKey);
		}
		if (encrypt != null && encrypt.size() != 0) {
			cts.setEncrypt(encrypt);
		}
		StoreAccessType access = null;
		// "FOR ROWACCESS" maps to MYSQL and "FOR COLUMNACCESS" to HBASE, ignoring case. Any other
		// text leaves access null, so the CTS keeps whatever access type newCTS gave it. A null
		// accessType throws NullPointerException here.
		if (accessType.equalsIgnoreCase("FOR ROWACCESS")) {
			access = StoreAccessType.MYSQL;
		} else if (accessType.equalsIgnoreCase("FOR COLUMNACCESS")) {
			access = StoreAccessType.HBASE;
		}
		if (access != null) {
			cts.setAcessType(access);
		}
		typeManager.createCTS(cts);
		accessControlManager.getUpdater().addCts(sessionId, ctsQName.toString());
	}

	/**
	 * Qualifies the name and delegates to the QName overload, which performs the privilege check.
	 */
	public void deleteCTS(String ctsName, String type) throws NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, FeatureTypeNotFoundException, FeatureTypeRelianceException {
		QName ctsQName = stringToQName(ctsName);
		deleteCTS(ctsQName, type);
	}

	/**
	 * Requires the DELETE privilege on the CTS's namespace. "CASCADE" selects dropCTS and anything
	 * else selects deleteCTSByName. After removal, the CTS is dropped from access control and its
	 * cached queries are invalidated.
	 */
	public void deleteCTS(QName ctsQName, String type) throws CTSNotFoundException, CTSRelianceException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, NameSpaceNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, FeatureTypeNotFoundException, FeatureTypeRelianceException {
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.DELETE);

		if (type != null && type.equalsIgnoreCase("CASCADE")) {
			typeManager.dropCTS(ctsQName);
		} else {
			typeManager.deleteCTSByName(ctsQName);
		}
		accessControlManager.getUpdater().removeCts(sessionId, ctsQName.toString());
		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
	}

	/**
	 * Lists by the session's current namespace, which is null until useNamespace has run.
	 */
	public List<QName> listCTSs() throws NameSpaceNotFoundException {
		return typeManager.listAllCTSNameByNamespace(currentNamespace);
	}

	public List<QName> listCTSs(String namespace) throws NameSpaceNotFoundException {
		return typeManager.listAllCTSNameByNamespace(namespace);
	}

	public List<QName> listFeatureTypes() throws NameSpaceNotFoundException {
		return typeManager.listAllFeatureTypeNameByNamespace(currentNamespace);
	}

	public List<QName> listFeatureTypes(String namespace) throws NameSpaceNotFoundException {
		return typeManager.listAllFeatureTypeNameByNamespace(namespace);
	}

	public FeatureType getFeatureTypeByName(String featureTypeName) throws NotSetNameSpaceException, NameSpaceNotFoundException, FeatureTypeNotFoundException {
		QName featureTypeQName = stringToQName(featureTypeName);
		return typeManager.getFeatureTypeByName(featureTypeQName);
	}

	public FeatureType getFeatureTypeByName(QName featureTypeName) throws NameSpaceNotFoundException, FeatureTypeNotFoundException {
		return typeManager.getFeatureTypeByName(featureTypeName);
	}

	public CTS getCTSByName(String ctsName) throws NameSpaceNotFoundException, CTSNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, NotSetNameSpaceException {
		QName ctsQName = stringToQName(ctsName);
		return getCTSByName(ctsQName);
	}

	/**
	 * Requires the SHOW privilege on the CTS's namespace before the lookup. The String overload
	 * reaches this check only after stringToQName succeeds.
	 */
	public CTS getCTSByName(QName ctsName) throws NameSpaceNotFoundException, CTSNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		accessControlManager.hasNamespacePrivilege(sessionId, ctsName.getNamespace(), OperationTypes.NamespaceOp.SHOW);
		CTS cts = typeManager.getCTSByName(ctsName);
		return cts;
	}

	/**
	 * Looks up definitions by the qualified CTS name in its string form, the same key used by
	 * exportXML.
	 */
	public List<String> getDefinitionIdByCTSName(QName ctsName) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		return taskModel.getDefinitionIdByCTSName(ctsName.toString());
	}

	/**
	 * The type string selects which kind of stored definitions the task model returns. The index
	 * variant below passes "IndexDefinition".
	 */
	public List<Definition> listAnalysisDefinitions() throws TaskModelException, DefinitionException {
		return taskModel.getDefinitions("AnalysisDefinition");
	}

	public List<Definition> listIndexDefinitions() throws TaskModelException, DefinitionException {
		return taskModel.getDefinitions("IndexDefinition");
	}

	/**
	 * Definition ids carry a type prefix: "foo" becomes "Analysis_foo", while "Analysis_foo" is
	 * used unchanged. The getIndexDefinition, createAnalysis, deleteAnalysis and updateAnalysis
	 * methods apply the same rule with their own prefix.
	 */
	Definition getAnalysisDefinition(String analysisDefinitionName) throws DefinitionNotFoundException, DefinitionException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!analysisDefinitionName.startsWith("Analysis_")) {
			analysisDefinitionName = "Analysis_" + analysisDefinitionName;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		return taskModel.getDefinition(analysisDefinitionName);
	}

	Definition getIndexDefinition(String indexDefinitonName) throws DefinitionNotFoundException, DefinitionException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!indexDefinitonName.startsWith("Index_")) {
			indexDefinitonName = "Index_" + indexDefinitonName;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		return taskModel.getDefinition(indexDefinitonName);
	}

	/**
	 * No prefix is added here, so the caller must pass the full definition id. The result is the
	 * string form of the task definition.
	 */
	String getDefinitionState(String definitionId) throws DefinitionNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		accessControlManager.hasDefinitionPrivilege(sessionId);
		return taskModel.getTaskDefinition(definitionId).toString();
	}

	/**
	 * The record has to be read first, inside the current transaction, because its CTS is only
	 * known from the record. The SHOW privilege on that CTS is then checked. When audit is enabled
	 * for the CTS, user and operation, an entry is appended with the current time in milliseconds
	 * and the CDS id.
	 */
	CDS getCDSById(String cdsId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		CDSId id = idGenerator.fromString(cdsId);
		CDS cds = repository.read(id, transactionId);
		accessControlManager.hasCTSPrivilege(sessionId, cds.getCTS().getCTSName().toString(), CtsOp.SHOW);
		String user = sessionManager.getSession(sessionId).getUserName();
		if (auditManager.auditOrNot(cds.getCTS().getCTSName().toString(), user, AuditOperationType.SHOW)) {
			auditManager.append(cds.getCTS().getCTSName().toString(), System.currentTimeMillis(), user, cdsId, AuditOperationType.SHOW);
		}
		return cds;
	}

	/**
	 * The type name is upper-cased for PluginType.valueOf, so an unknown name throws
	 * IllegalArgumentException before the pool is asked.
	 */
	List<PluginInfo> listPlugin(String pluginTypeString) {
		PluginType pluginType = PluginType.valueOf(pluginTypeString.toUpperCase());
		return pluginPool.getPlugins(pluginType);
	}

	PluginInfo getPlugin(String pluginTypeString, String pluginName) throws PluginPoolException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		PluginType pluginType = PluginType.valueOf(pluginTypeString.toUpperCase());
		return getPlugin(pluginType, pluginName);
	}

	/**
	 * Checks the plugin privilege, then looks the plugin up by type and name.
	 */
	PluginInfo getPlugin(PluginType pluginType, String pluginName) throws PluginPoolException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		accessControlManager.hasPluginPrivilege(sessionId);
		return pluginPool.getPlugin(pluginType, pluginName);
	}

	/**
	 * After prefixing the id and checking the definition privilege, the plugin's declared
	 * properties are loaded. Every key in pluginProperty must be declared there and marked
	 * modifiable, otherwise ArgumentException is thrown before anything is stored. ctsName and the
	 * feature maps are stored as given, without namespace qualification. The run method is fixed
	 * to LOCAL, and the definition is validated before it is added to the task model.
	 */
	public AnalysisDefinition createAnalysis(String analysisName, String ctsName, String pluginName, Map<String, String> inputFeatureMap, Map<String, String> outputFeaureMap, Map<String, String> pluginProperty) throws PluginPoolException, TaskModelException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, DefinitionNotFoundException, DefinitionException, ArgumentException {
		if (!analysisName.startsWith("Analysis_")) {
			analysisName = "Analysis_" + analysisName;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		AnalysisDefinition definition = new AnalysisDefinition();

		definition.setDefinitionID(analysisName);
		definition.setCTSName(ctsName);
		definition.setPluginName(pluginName);

		definition.setInputFeatureNameMap(inputFeatureMap);
		definition.setOutputFeatureNameMap(outputFeaureMap);

		PluginInfo pluginInfo = pluginPool.getPlugin(PluginType.ANALYSIS, pluginName);
		Map<String, PropertyValue> pluginProperties = pluginInfo.getPluginProperties();
		List<String> names = new ArrayList<String>();
		names.addAll(pluginProperty.keySet());
		// Keys are checked one at a time. The first undeclared or read-only key aborts, and values
		// already set on earlier keys stay on the property objects taken from the plugin info.
		for (String s : names) {
			if (!pluginProperties.keySet().contains(s)) {
				throw new ArgumentException(s);
			} else if (pluginProperties.get(s).isModify() == false) {
				throw new ArgumentException(s + " is not allowed to modify.");
			} else {
				pluginProperties.get(s).setValue(pluginProperty.get(s));
			}
		}
		definition.setPluginProp(pluginProperties);

		DefinitionState definitionState = new DefinitionState();
		definition.setRunMethod(RunMethod.LOCAL);

		taskManager.checkDefinitionValid(definition);
		taskModel.addDefinition(definition, definitionState);

		return definition;
	}

	/**
	 * Follows the analysis path with an INDEX plugin and an input feature list, but sets no run
	 * method. Property overrides obey the same declared-and-modifiable rule.
	 */
	public IndexDefinition createIndex(String indexName, String ctsName, String pluginName, List<String> indexFeatures, Map<String, String> pluginProperty) throws PluginPoolException, TaskModelException, ArgumentException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, DefinitionNotFoundException, DefinitionException {
		if (!indexName.startsWith("Index_")) {
			indexName = "Index_" + indexName;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		IndexDefinition definition = new IndexDefinition();
		definition.setDefinitionID(indexName);
		definition.setCTSName(ctsName);
		definition.setPluginName(pluginName);
		definition.setInputFeatures(indexFeatures);

		PluginInfo pluginInfo = pluginPool.getPlugin(PluginType.INDEX, pluginName);
		Map<String, PropertyValue> pluginProperties = pluginInfo.getPluginProperties();
		List<String> names = new ArrayList<String>();
		names.addAll(pluginProperty.keySet());
		for (String s : names) {
			if (!pluginProperties.keySet().contains(s)) {
				throw new ArgumentException(s);
			} else if (pluginProperties.get(s).isModify() == false) {
				throw new ArgumentException(s + " is not allowed to modify.");
			} else {
				pluginProperties.get(s).setValue(pluginProperty.get(s));
			}
		}
		definition.setPluginProp(pluginProperties);

		DefinitionState definitionState = new DefinitionState();
		taskManager.checkDefinitionValid(definition);
		taskModel.addDefinition(definition, definitionState);

		return definition;
	}

	/**
	 * Prefixes the id, checks the definition privilege, then asks the task model to delete it with
	 * state DELETE_REQUESTED.
	 */
	public void deleteAnalysis(String definitionId) throws DefinitionNotFoundException, DefinitionDeleteFailException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!definitionId.startsWith("Analysis_")) {
			definitionId = "Analysis_" + definitionId;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		taskModel.deleteDefinition(definitionId, DefinitionGeneralState.DELETE_REQUESTED);
	}

	public void deleteIndex(String definitionId) throws DefinitionNotFoundException, DefinitionDeleteFailException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!definitionId.startsWith("Index_")) {
			definitionId = "Index_" + definitionId;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		taskModel.deleteDefinition(definitionId, DefinitionGeneralState.DELETE_REQUESTED);
	}

	/**
	 * Both names are qualified through the current namespace, and the CREATE privilege is checked
	 * on the view's namespace. The view is registered with access control only after createView
	 * succeeds, and the returned view is the one the type manager produced.
	 */
	public View createView(String viewName, String ctsName, String condition) throws NotSetNameSpaceException, IllegalNameException, IOTypeException, NameSpaceNotFoundException, CTSExistsException, ViewExistsException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName viewQName = stringToQName(viewName);
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, viewQName.getNamespace(), OperationTypes.NamespaceOp.CREATE);

		View view = typeManager.newView(viewQName, ctsQName, condition);

		view = typeManager.createView(view);
		accessControlManager.getUpdater().addView(sessionId, viewQName.toString());
		return view;
	}

	/**
	 * The privilege check and the deletion both happen before the view is removed from access
	 * control. If deleteViewByName throws, the access-control entry stays.
	 */
	public void deleteView(String viewName) throws NotSetNameSpaceException, NameSpaceNotFoundException, ViewNotFoundException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName viewQName = stringToQName(viewName);
		accessControlManager.hasNamespacePrivilege(sessionId, viewQName.getNamespace(), OperationTypes.NamespaceOp.DELETE);
		accessControlManager.hasNamespacePrivilege(sessionId, viewQName.getNamespace(), OperationTypes.NamespaceOp.DELETE);

		typeManager.deleteViewByName(viewQName);
		accessControlManager.getUpdater().removeView(sessionId, viewQName.toString());
	}

	/**
	 * The record is read inside the transaction to find its CTS for the DELETE privilege check,
	 * then deleted under the same transaction id. Audit is written only after the delete
	 * succeeded. The CTS's cached queries are invalidated last.
	 */
	public void deleteCDS(String cdsId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		CDSId id = idGenerator.fromString(cdsId);
		CTS cts = repository.read(id, transactionId).getCTS();
		accessControlManager.hasCTSPrivilege(sessionId, cts.getCTSName().toString(), CtsOp.DELETE);
		repository.delete(id, transactionId);
		String user = sessionManager.getSession(sessionId).getUserName();
		if (auditManager.auditOrNot(cts.getCTSName().toString(), user, AuditOperationType.DELETE)) {
			auditManager.append(cts.getCTSName().toString(), System.currentTimeMillis(), user, cdsId, AuditOperationType.DELETE);
		}
		if (querycache.isEnable()) {
			updateQueryCache(cts.getCTSName().toString());
		}
	}

	/**
	 * stateType is matched case-insensitively against GeneralState, BatchState and UpdateState.
	 * Only the matching state slot is non-null in the update call, and the other two are passed as
	 * null. The state text is upper-cased for valueOf, so ("x", "batchstate", "done") updates
	 * "Analysis_x" with DefinitionBatchBuildState.valueOf("DONE"). An unknown constant throws
	 * IllegalArgumentException, and an unknown stateType throws ArgumentException.
	 */
	public void updateAnalysis(String definitionId, String stateType, String state) throws DefinitionNotFoundException, ArgumentException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!definitionId.startsWith("Analysis_")) {
			definitionId = "Analysis_" + definitionId;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		if (stateType.toUpperCase().equals("GeneralState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, DefinitionGeneralState.valueOf(state.toUpperCase()), null, null);
		} else if (stateType.toUpperCase().equals("BatchState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, null, DefinitionBatchBuildState.valueOf(state.toUpperCase()), null);
		} else if (stateType.toUpperCase().equals("UpdateState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, null, null, DefinitionUpdateState.valueOf(state.toUpperCase()));
		} else {
			throw new ArgumentException("Type " + stateType + " does not exist.");
		}
	}

	/**
	 * Same dispatch as updateAnalysis, applied to ids with the Index_ prefix.
	 */
	public void updateIndex(String definitionId, String stateType, String state) throws DefinitionNotFoundException, ArgumentException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		if (!definitionId.startsWith("Index_")) {
			definitionId = "Index_" + definitionId;
		}
		accessControlManager.hasDefinitionPrivilege(sessionId);
		if (stateType.toUpperCase().equals("GeneralState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, DefinitionGeneralState.valueOf(state.toUpperCase()), null, null);
		} else if (stateType.toUpperCase().equals("BatchState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, null, DefinitionBatchBuildState.valueOf(state.toUpperCase()), null);
		} else if (stateType.toUpperCase().equals("UpdateState".toUpperCase())) {
			taskModel.updateDefinition(definitionId, null, null, DefinitionUpdateState.valueOf(state.toUpperCase()));
		} else {
			throw new ArgumentException("Type " + stateType + " does not exist.");
		}
	}

	/**
	 * Converts the type name with an upper-cased PluginType.valueOf and delegates to the enum
	 * overload.
	 */
	public void deletePlugin(String type, String pluginName) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, PluginPoolException {
		accessControlManager.hasPluginPrivilege(sessionId);
		PluginType typeValue = PluginType.valueOf(type.toUpperCase());
		deletePlugin(typeValue, pluginName);
	}

	public void deletePlugin(PluginType type, String pluginName) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException, PluginPoolException {
		accessControlManager.hasPluginPrivilege(sessionId);
		pluginPool.deletePlugin(type, pluginName);
	}

	/**
	 * Requires the INSERT privilege on the qualified CTS. Values are matched to keys by position.
	 * With no keys, the CTS's feature names are used in the order its feature map yields them, and
	 * more values than features is rejected. For features {a, b, c} and values ["1", "2"], the
	 * first two names in that order receive 1 and 2. The record is created in the current
	 * transaction. Cache invalidation and audit follow, and the generated id is returned.
	 */
	public CDSId insertInto(String ctsName, List<String> keys, List<String> values, Map<Integer, List<Blob>> files) throws Exception {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasCTSPrivilege(sessionId, ctsQName.toString(), CtsOp.INSERT);
		CTS cts = typeManager.getCTSByName(ctsQName);
		if (keys == null || keys.size() == 0) {
			keys = new ArrayList<String>();
			Set<String> set = cts.getFeatures().keySet();
			if (set.size() < values.size()) {
				throw new ArgumentException("parameter list does not match value parameters");
			}
			for (String q : set) {
				keys.add(q.toString());
			}
		}
		CDS cds = repository.newCDS();
		cds.setCTS(cts);
		for (int i = 0; i < values.size(); i++) {
			FeatureType ft = cts.getFeatureTypeByName(keys.get(i));
			List<Blob> blobList = null;
			// For a BLOB feature, the uploaded files for value position i must include at least
			// one blob. Otherwise the value is reported as wrongly formatted before any parsing.
			if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
				blobList = files.get(i);
				if (blobList == null || blobList.size() == 0) {
					throw new ArgumentException("The type of " + keys.get(i) + " is " + ft.getValueType().getPrimitiveValueType().getName() + ", " + values.get(i) + " is in a wrong format");
				}
			}
			Object value = null;
			// Any parse failure is rethrown as ArgumentException naming the feature, its primitive
			// type and the offending text.
			try {
				value = stringToFeatureValue(values.get(i), ft, blobList);
			} catch (Exception e) {
				throw new ArgumentException("The type of " + keys.get(i) + " is " + ft.getValueType().getPrimitiveValueType().getName() + ", " + values.get(i) + " is in a wrong format");
			}
			cds.setFeature(keys.get(i), value);
		}
		// The repository returns the stored record. Its generated id is what the audit entry and
		// the return value use.
		cds = repository.create(cds, this.transactionId, null);

		if (querycache.isEnable()) {

			updateQueryCache(cts.getCTSName().toString());
		}
		String user = sessionManager.getSession(sessionId).getUserName();
		if (auditManager.auditOrNot(ctsQName.toString(), user, AuditOperationType.INSERT)) {
			auditManager.append(ctsQName.toString(), System.currentTimeMillis(), user, cds.getId().toString(), AuditOperationType.INSERT);
		}
		return cds.getId();
	}

	/**
	 * With no blob list, the value type parses the text itself. With blobs, the text only supplies
	 * the structure, and blobs are taken from the front of the list and removed as they are used.
	 * The list passed in therefore shrinks; updateCDS passes a copy, insertInto the uploaded list
	 * itself. When blobs run out, null entries are added. With blobs given but a type that is
	 * neither primitive, multi-value nor hierarchical, null is returned.
	 */
	private Object stringToFeatureValue(String featureString, FeatureType featureType, List<Blob> blobs) throws Exception {
		ValueType valueType = featureType.getValueType();
		Object value = null;

		// vector and matrix values are prefixed with the name of their element type, e.g. INT(1,2)
		if (valueType.getPrimitiveValueType().getName().equals("VECTOR") || valueType.getPrimitiveValueType().getName().equals("MATRIX")) {
			featureString = featureType.getType().name() + featureString;
		}
		if (blobs == null) {
			value = valueType.fromString(featureString);
		} else {
			if (valueType.isPrimitive()) {
				// A single blob value is the first blob. It is not removed, since no further
				// values follow.
				value = blobs.size() == 0 ? null : blobs.get(0);
			} else if (valueType.isMultiValue()) {
				// Each ';' segment consumes one blob. "a;b" with blobs [x, y] gives [x, y] and
				// empties the list. String.split drops trailing empty segments, so "a;;" counts
				// one segment, while "" still counts one.
				String[] split = featureString.split(";");
				MultiValue multiValue = new MultiValue();
				if (valueType.isHierarchical()) {
					for (String s : split) {
						// A hierarchical multi-value splits each segment again on '|'. "a|b;c"
						// consumes three blobs, giving paths [x, y] and [z].
						String[] subSplit = s.split("\\|");
						HierarchyPath hp = new HierarchyPath();
						int j = 0;
						for (String subPart : subSplit) {
							hp.add(blobs.size() == 0 ? null : blobs.get(0));
							if (blobs.size() != 0) {
								blobs.remove(0);
							}
						}
						multiValue.add(hp);
					}
				} else {
					for (String s : split) {
						Object v = blobs.size() == 0 ? null : blobs.get(0);
						if (blobs.size() != 0) {
							blobs.remove(0);
						}
						multiValue.add(v);
					}
				}
				value = multiValue;
			} else if (valueType.isHierarchical()) {
				// A plain hierarchical value takes one blob per '|' part, so "a|b|c" consumes
				// three blobs into one path.
				String[] split = featureString.split("\\|");
				HierarchyPath hp = new HierarchyPath();
				int j = 0;
				for (String s : split) {
					hp.add(blobs.size() == 0 ? null : blobs.get(0));
					if (blobs.size() != 0) {
						blobs.remove(0);
					}
				}
				value = hp;
			}
		}
		return value;
	}

	/**
	 * The SELECT privilege is checked on the named CTS, while the query itself is read from the
	 * stream by the search engine. On NameSpaceNotFoundException, the group mapping stored under
	 * the name exactly as passed is removed before the exception is rethrown.
	 */
	public ResultList search(String ctsName, InputStream is) throws Exception {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasCTSPrivilege(sessionId, ctsQName.toString(), CtsOp.SELECT);
		ResultList list = null;
		try {
			list = searchEngine.service(is);
		} catch (NameSpaceNotFoundException e) {
			ctsMapper.delete(ctsName);
			throw e;
		}
		return list;
	}

	/**
	 * Matching ids are fetched in pages of 10000 using the last id seen and an offset. The loop
	 * stops on a null result or a short page. With 25000 matches, pages start at 0, 10000 and
	 * 20000, and the last one, holding 5000 ids, ends it. With exactly 10000 matches, a second
	 * fetch at 10000 is needed to see the end. Each delete runs in the current transaction and is
	 * audited. Cached queries are invalidated once, after all pages.
	 */
	public int deleteFrom(String ctsName, InputStream is) throws Exception {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasCTSPrivilege(sessionId, ctsQName.toString(), CtsOp.DELETE);
		final int fetchSize = 10000;
		CDSId lastCDSId = null;
		int numDeleted = 0;
		String user = sessionManager.getSession(sessionId).getUserName();
		int begin = 0;
		while (true) {
			ResultList rl = searchEngine.service(is, lastCDSId, begin, fetchSize);
			if (rl == null) {
				break;
			}
			List<CDSId> list = rl.getIdList();
			if (list != null && list.size() != 0) {
				lastCDSId = list.get(list.size() - 1);
			}

			for (CDSId id : list) {
				try {
					repository.delete(id, transactionId);
					numDeleted++;
					if (auditManager.auditOrNot(ctsQName.toString(), user, AuditOperationType.DELETE)) {
						auditManager.append(ctsQName.toString(), System.currentTimeMillis(), user, id.toString(), AuditOperationType.DELETE);
					}
				} catch (CDSNotFoundException e) {
					logger.warn(e.getMessage());
				}
			}
			if (list.size() < fetchSize) {
				break;
			}
			begin += fetchSize;
		}

		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
		return numDeleted;
	}

	/**
	 * Uses the same paging as deleteFrom. keys, op and values are parallel arrays, and files is
	 * keyed by the same assignment index. Each matching record is loaded with fastRead, every
	 * assignment is applied in order, and the record is written back in the current transaction
	 * and audited. The return value counts records, not assignments. An ArgumentException partway
	 * stops the run, and records already written stay written unless a surrounding transaction is
	 * rolled back.
	 */
	public int updateCDS(String ctsName, String[] keys, String[] op, String[] values, Map<Integer, List<Blob>> files, InputStream is) throws Exception {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasCTSPrivilege(sessionId, ctsQName.toString(), CtsOp.UPDATE);
		final int fetchSize = 10000;
		CDSId lastCDSId = null;
		int numChanged = 0;
		String user = sessionManager.getSession(sessionId).getUserName();
		int begin = 0;
		while (true) {
			ResultList rl = searchEngine.service(is, lastCDSId, begin, fetchSize);
			if (rl == null) {
				break;
			}
			List<CDSId> list = rl.getIdList();
			if (list != null && list.size() != 0) {
				lastCDSId = list.get(list.size() - 1);
			}
			for (CDSId cdsid : list) {
				CDS cds = repository.fastRead(cdsid);
				CTS cts = cds.getCTS();
				for (int i = 0; i < keys.length; i++) {

					FeatureType ft = cts.getFeatureTypeByName(keys[i]);
					List<Blob> blobList = null;
					if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
						// The blob list is copied for every record and assignment, so each record
						// starts from the full upload and consumption in one record does not
						// affect the next.
						blobList = files.get(i) == null ? null : new ArrayList<Blob>(files.get(i));
					}
					Object value = null;
					// "=" must match exactly and replaces the whole value through
					// stringToFeatureValue. The other operators are matched ignoring case and
					// first parse the text as one primitive element.
					if (op[i].equals("=")) {
						try {
							value = stringToFeatureValue(values[i], ft, blobList);
						} catch (Exception e) {
							throw new ArgumentException("The type of " + keys[i] + " is " + ft.getValueType().getPrimitiveValueType().getName() + ", " + values[i] + " is in a wrong format");
						}
					} else {
						Object valueObject = null;
						try {
							valueObject = ft.getValueType().getPrimitiveValueType().fromString(values[i]);
						} catch (Exception e) {
							throw new ArgumentException("The type of " + keys[i] + " is " + ft.getValueType().getPrimitiveValueType().getName() + ", " + values[i] + " is in a wrong format");
						}
						// ADD needs a multi-value feature and appends one element. For BLOB
						// features, that element is the first blob of the copy instead of the
						// parsed text.
						if (op[i].toUpperCase().equals("ADD")) {
							if (!ft.getValueType().isMultiValue()) {
								throw new ArgumentException("ADD is not allowed on " + keys[i] + ".");
							}
							MultiValue multiValue = (MultiValue) cds.getFeature(keys[i]);
							Blob blob = null;
							if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
								blob = blobList.get(0);
								multiValue.add(blob);
								if (blob != null) {
									blobList.remove(0);
								}
							} else {
								multiValue.add(valueObject);
							}
							value = multiValue;
						} else if (op[i].toUpperCase().equals("ADDHEAD")) {
							if (!ft.getValueType().isHierarchical()) {
								throw new ArgumentException("ADDHEAD is not allowed on " + keys[i] + ".");
							}
							HierarchyPath heHierarchyPath = (HierarchyPath) cds.getFeature(keys[i]);
							Blob blob = null;
							if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
								blob = blobList.get(0);
								heHierarchyPath.addhead(blob);
								if (blob != null) {
									blobList.remove(0);
								}
							} else {
								heHierarchyPath.addhead(valueObject);
							}
							value = heHierarchyPath;
						} else if (op[i].toUpperCase().equals("ADDTAIL")) {
							if (!ft.getValueType().isHierarchical()) {
								throw new ArgumentException("ADDTAIL is not allowed on " + keys[i] + ".");
							}
							HierarchyPath heHierarchyPath = (HierarchyPath) cds.getFeature(keys[i]);
							Blob blob = null;
							if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
								blob = blobList.get(0);
								heHierarchyPath.add(blob);
								if (blob != null) {
									blobList.remove(0);
								}
							} else {
								heHierarchyPath.add(valueObject);
							}
							value = heHierarchyPath;
						} else if (op[i].toUpperCase().equals("REMOVE")) {
							if (ft.getValueType().isMultiValue()) {
								MultiValue multiValue = (MultiValue) cds.getFeature(keys[i]);
								Blob blob = null;
								if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
									blob = blobList.get(0);
									multiValue.remove(blob);
									if (blob != null) {
										blobList.remove(0);
									}
								} else {
									multiValue.remove(valueObject);
								}
								value = multiValue;
							} else if (ft.getValueType().isHierarchical()) {
								HierarchyPath heHierarchyPath = (HierarchyPath) cds.getFeature(keys[i]);
								Blob blob = null;
								if (ft.getValueType().getPrimitiveValueType().getName().equals("BLOB")) {
									blob = blobList.get(0);
									heHierarchyPath.remove(blob);
									if (blob != null) {
										blobList.remove(0);
									}
								}
								heHierarchyPath.remove(valueObject);
								value = heHierarchyPath;
							} else {
								throw new ArgumentException("REMOVE is not allowed on " + keys[i] + ".");
							}
						}
					}
					// The path or list just modified is set back as the feature, so the repository
					// update below carries the change.
					cds.setFeature(keys[i], value);
				}
				repository.update(cds, transactionId);
				if (auditManager.auditOrNot(ctsQName.toString(), user, AuditOperationType.UPDATE)) {
					auditManager.append(ctsQName.toString(), System.currentTimeMillis(), user, cds.getId().toString(), AuditOperationType.UPDATE);
				}
				numChanged++;
			}
			if (list.size() < fetchSize) {
				break;
			}
			begin += fetchSize;
		}
		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
		return numChanged;
	}

	/**
	 * Checks the plugin privilege, then stores the plugin bytes under the type its own info
	 * declares.
	 */
	public void addPlugin(PluginInfo pluginInfo, byte[] buffer) throws PluginPoolException, PluginInfoException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		accessControlManager.hasPluginPrivilege(sessionId);
		pluginPool.addPlugin(pluginInfo.getPluginType(), pluginInfo, buffer);
	}

	/**
	 * The namespace name is resolved first, so an unknown one throws NameSpaceNotFoundException.
	 * Then all its CTSs, all its feature types, and every definition attached to one of its CTSs
	 * are loaded. All three lists are bundled into a new model definition.
	 */
	public UDBCModelDefinition exportXML(String namespace) throws NameSpaceNotFoundException, CTSNotFoundException, DefinitionNotFoundException, DefinitionException, FeatureTypeNotFoundException {
		UDBCModelDefinition modelDefinition = new UDBCModelDefinition();
		String nameSpace = typeManager.getNameSpaceByName(namespace);
		List<QName> ctsList = typeManager.listAllCTSNameByNamespace(nameSpace);
		List<CTS> cts = new ArrayList<CTS>();
		for (QName qname : ctsList) {
			cts.add(typeManager.getCTSByName(qname));
		}
		List<QName> featureTypeList = typeManager.listAllFeatureTypeNameByNamespace(nameSpace);
		List<FeatureType> featureType = new ArrayList<FeatureType>();
		for (QName qname : featureTypeList) {
			featureType.add(typeManager.getFeatureTypeByName(qname));
		}
		List<Definition> list = new ArrayList<Definition>();
		for (QName qn : ctsList) {
			List<String> definitions = taskModel.getDefinitionIdByCTSName(qn.toString());
			for (String s : definitions) {
				Definition definition = taskModel.getDefinition(s);
				list.add(definition);
			}
		}

		modelDefinition = new UDBCModelDefinition(cts, featureType, list);
		return modelDefinition;
	}

	/**
	 * Streams are sorted by key prefix, ignoring case. A key matching no prefix aborts with an
	 * exception before anything is created. Creation then runs group by group: whole-namespace
	 * files, namespace lists, feature types, CTSs, analyses and indexes. Feature types therefore
	 * exist before the CTSs that use them, and CTSs before the definitions that name them. Within
	 * a group, order follows the map's key order. A failure leaves earlier groups created.
	 */
	public void importXML(Map<String, InputStream> inputStreams) throws Exception {
		List<String> tags = new ArrayList<String>();
		tags.addAll(inputStreams.keySet());
		List<InputStream> namespaceList = new ArrayList<InputStream>();
		List<InputStream> ctsList = new ArrayList<InputStream>();
		List<InputStream> featureTypeList = new ArrayList<InputStream>();
		List<InputStream> analysis = new ArrayList<InputStream>();
		List<InputStream> index = new ArrayList<InputStream>();
		List<InputStream> wholeNameSpaceList = new ArrayList<InputStream>();
		for (String name : tags) {
			InputStream in = inputStreams.get(name);
			// NAMESPACES must be tested before NAMESPACE, because every key starting with the
			// former also starts with the latter. "namespaces1" goes to the namespace lists, and
			// "namespace_a" to the whole-namespace files.
			if (name.toUpperCase().startsWith("NAMESPACES")) {
				namespaceList.add(in);
			} else if (name.toUpperCase().startsWith("NAMESPACE")) {
				wholeNameSpaceList.add(in);
			} else if (name.toUpperCase().startsWith("FEATURETYPE")) {
				featureTypeList.add(in);
			} else if (name.toUpperCase().startsWith("CTS")) {
				ctsList.add(in);
			} else if (name.toUpperCase().startsWith("ANALYSIS")) {
				analysis.add(in);
			} else if (name.toUpperCase().startsWith("INDEX")) {
				index.add(in);
			} else {
				throw new Exception("XML file error");
			}
		}
		NameSpaceConverter nc = new NameSpaceConverter();
		nc.NameSpaceFromXML(wholeNameSpaceList);
		for (InputStream in : namespaceList) {
			createNameSpace(in);
		}
		for (InputStream in : featureTypeList) {
			createFeatureType(in);
		}
		for (InputStream in : ctsList) {
			createCTS(in);
		}
		for (InputStream in : analysis) {
			createAnalysis(in);
		}
		for (InputStream in : index) {
			createIndex(in);
		}
	}

	/**
	 * The record is read without the transaction id, and the SELECT privilege is checked on its
	 * CTS. The named feature must have the BLOB primitive type, otherwise ArgumentException.
	 * getValues collects the feature's blobs into a set, so blobs equal to one another appear
	 * once. The list follows the set's iteration order.
	 */
	public List<Blob> getBlob(String id, String featurename) throws NotSetNameSpaceException, NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException, BlobNotFoundException, CDSNotFoundException, CDSLockedException, CTSNotFoundException, TypeException, CDSException, FeatureNameNotFoundException, IllegalFeatureValueException, ArgumentException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		List<Blob> result = new ArrayList<Blob>();
		CDSId cdsId = idGenerator.fromString(id);
		CDS cds = repository.read(cdsId);
		CTS cts = cds.getCTS();
		accessControlManager.hasCTSPrivilege(sessionId, cts.getCTSName().toString(), CtsOp.SELECT);
		ValueType vt = cts.getFeatureTypeByName(featurename).getValueType();
		if (vt.getPrimitiveValueType().getName().equals("BLOB")) {
			Set<Object> blobSet = vt.getValues(cds.getFeature(featurename));
			Blob[] blobArray = new Blob[blobSet.size()];
			blobSet.toArray(blobArray);
			for (int i = 0; i < blobArray.length; i++) {
				Blob blob = blobArray[i];
				result.add(blob);
			}
		} else {
			throw new ArgumentException(featurename + " is not a blob featuretype.");
		}
		return result;
	}


	/**
	 * One job configuration is built for the CTS, holding a task for each definition's
	 * subscription. One job per CDS id then shares that configuration and is submitted. Jobs
	 * submitted before a failure stay submitted. Every failure is logged. The three declared
	 * checked types are rethrown unchanged, and anything else is wrapped in RuntimeException.
	 */
	public void createJob(String ctsName, List<CDSId> CDSIds, List<String> definitionIds) throws DefinitionNotFoundException, DefinitionException, TaskDependencyException, InvalidDefinitionException {
		try {
			CdsJobConfig jobConfig = jobProducer.createJobConfig(ctsName);
			for (String definitionId : definitionIds) {
				jobConfig.addTaskConfig(jobProducer.createTask(taskModel.getTaskDefinition(definitionId).getSubscriptionId()));
			}
			for (CDSId cdsId : CDSIds) {
				CdsJob job = jobProducer.createJob(cdsId, false);
				job.setJobConfig(jobConfig);
				job.submit(jobProducer);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if (e instanceof DefinitionException) {
				throw (DefinitionException) e;
			}
			if (e instanceof TaskDependencyException) {
				throw (TaskDependencyException) e;
			}
			if (e instanceof InvalidDefinitionException) {
				throw (InvalidDefinitionException) e;
			}
			throw new RuntimeException(e);
		}

	}

	public List<String> listJobs() {
		return null;
	}

	public String showJob(String jobName) {
		return null;
	}

	/**
	 * Options are applied in order, so a later option overrides an earlier one: ["SUPERUSER",
	 * "NOSUPERUSER"] leaves superuser false. Unrecognised options are ignored, users can always
	 * log in, and the password is encrypted before it reaches access control. The constructor
	 * takes its flags in the order superuser, createRole, createNamespace, definitionManager,
	 * pluginManager, login, followed by the password.
	 */
	public void createUser(String userName, String password, List<String> option) throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException {
		boolean superuser = false;
		boolean createRole = false;
		boolean login = true;
		boolean createNamespace = false;
		boolean pluginManager = false;
		boolean definitionManager = false;
		for (String s : option) {
			if (s.toUpperCase().equals("SUPERUSER")) {
				superuser = true;
			} else if (s.toUpperCase().equals("CREATEROLE")) {
				createRole = true;
			} else if (s.toUpperCase().equals("CREATENAMESPACE")) {
				createNamespace = true;
			} else if (s.toUpperCase().equals("PLUGINMANAGER")) {
				pluginManager = true;
			} else if (s.toUpperCase().equals("DEFINITIONMANAGER")) {
				definitionManager = true;
			} else if (s.toUpperCase().equals("NOSUPERUSER")) {
				superuser = false;
			} else if (s.toUpperCase().equals("NOCREATEROLE")) {
				createRole = false;
			} else if (s.toUpperCase().equals("NOCREATENAMESPACE")) {
				createNamespace = false;
			} else if (s.toUpperCase().equals("NOPLUGINMANAGER")) {
				pluginManager = false;
			} else if (s.toUpperCase().equals("NODEFINITIONMANAGER")) {
				definitionManager = false;
			}
		}
		RoleAttributes roleAttributes = new RoleAttributes(superuser, createRole, createNamespace, definitionManager, pluginManager, login, EncryptUtils.encryptPwd(password));
		accessControlManager.createUser(sessionId, userName, roleAttributes);
	}

	/**
	 * Starts from the user's current attributes. Only the flags named in the options change, with
	 * later options overriding earlier ones, and the whole attribute set is written back.
	 */
	public void alterUser(String userName, List<String> option) throws RoleNotExistException, IOException, NoPermissionException, SessionExpiredException, SessionNotFoundException {
		RoleAttributes roleAttributes = accessControlManager.getRoleAttributesForUser(sessionId, userName);
		for (String s : option) {
			if (s.toUpperCase().equals("SUPERUSER")) {
				roleAttributes.setSuperuser(true);
			}
			if (s.toUpperCase().equals("CREATEROLE")) {
				roleAttributes.setCreateRole(true);
			}
			if (s.toUpperCase().equals("CREATENAMESPACE")) {
				roleAttributes.setCreateNamespace(true);
			}
			if (s.toUpperCase().equals("PLUGINMANAGER")) {
				roleAttributes.setPluginManager(true);
			}
			if (s.toUpperCase().equals("DEFINITIONMANAGER")) {
				roleAttributes.setDefinitionManager(true);
			}
			if (s.toUpperCase().equals("NOSUPERUSER")) {
				roleAttributes.setSuperuser(false);
			}
			if (s.toUpperCase().equals("NOCREATEROLE")) {
				roleAttributes.setCreateRole(false);
			}
			if (s.toUpperCase().equals("NOCREATENAMESPACE")) {
				roleAttributes.setCreateNamespace(false);
			}
			if (s.toUpperCase().equals("NOPLUGINMANAGER")) {
				roleAttributes.setPluginManager(false);
			}
			if (s.toUpperCase().equals("NODEFINITIONMANAGER")) {
				roleAttributes.setDefinitionManager(false);
			}
		}
		accessControlManager.updateUser(sessionId, userName, roleAttributes);
	}

	/**
	 * The new password is encrypted here, so access control only receives the encrypted form.
	 */
	public void setPassword(String userName, String newPassword) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException {
		accessControlManager.changePassword(sessionId, userName, EncryptUtils.encryptPwd(newPassword));
	}

	public void dropUser(String userName) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, DropFailedException {
		accessControlManager.dropUser(sessionId, userName);
	}

	/**
	 * Each user receives each listed privilege separately, so two users and two privileges on a
	 * CTS make four grant calls and return 4. A type other than NAMESPACE, CTS or VIEW grants
	 * nothing and returns 0. The target must exist, since the lookup throws otherwise. CTS and
	 * view names are qualified, while namespace names are used as given. A failure partway leaves
	 * earlier grants in place.
	 */
	public int grant(List<String> userNames, String type, String object, List<String> privs) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException, NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, TypeException, ViewNotFoundException {
		int count = 0;
		for (String userName : userNames) {
			Privilege privilege = null;
			if (type.toUpperCase().equals("NAMESPACE")) {
				for (String priv : privs) {
					// "ALL PRIVILEGES" is turned into ALL so valueOf finds a constant. Other
					// privilege names are upper-cased, and an unknown name throws
					// IllegalArgumentException.
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getNameSpaceByName(object);
					privilege = Privilege.getNamespacePriv(object, NamespaceOp.valueOf(priv.toUpperCase()));
					accessControlManager.grant(sessionId, userName, privilege);
					count++;
				}
			}
			if (type.toUpperCase().equals("CTS")) {
				for (String priv : privs) {
					QName CTSQName = stringToQName(object);
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getCTSByName(CTSQName);
					privilege = Privilege.getCtsPriv(CTSQName.toString(), CtsOp.valueOf(priv.toUpperCase()));
					accessControlManager.grant(sessionId, userName, privilege);
					count++;
				}
			}
			if (type.toUpperCase().equals("VIEW")) {
				for (String priv : privs) {
					QName viewQName = stringToQName(object);
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getViewByName(viewQName);
					privilege = Privilege.getViewPriv(viewQName.toString(), ViewOp.valueOf(priv.toUpperCase()));
					accessControlManager.grant(sessionId, userName, privilege);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the string form of the read-only privilege cache for the user. No session id is
	 * passed.
	 */
	public String showGrant(String userName) throws IOException, RoleNotExistException {
		ReadOnlyCache cache = accessControlManager.showGrant(userName);
		return cache.toString();
	}

	/**
	 * Mirrors grant with revoke calls, using the same ALL PRIVILEGES mapping, existence checks and
	 * per-user, per-privilege count.
	 */
	public int revoke(List<String> userNames, String type, String object, List<String> privs) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, ViewNotFoundException {
		int count = 0;
		for (String userName : userNames) {
			Privilege privilege = null;
			if (type.toUpperCase().equals("NAMESPACE")) {
				for (String priv : privs) {
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getNameSpaceByName(object);
					privilege = Privilege.getNamespacePriv(object, NamespaceOp.valueOf(priv.toUpperCase()));
					accessControlManager.revoke(sessionId, userName, privilege);
					count++;
				}
			}
			if (type.toUpperCase().equals("CTS")) {
				for (String priv : privs) {
					QName CTSQNmae = stringToQName(object);
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getCTSByName(CTSQNmae);
					privilege = Privilege.getCtsPriv(CTSQNmae.toString(), CtsOp.valueOf(priv.toUpperCase()));
					accessControlManager.revoke(sessionId, userName, privilege);
					count++;
				}
			}
			if (type.toUpperCase().equals("VIEW")) {
				for (String priv : privs) {
					QName viewQName = stringToQName(object);
					if (priv.toUpperCase().equals("ALL PRIVILEGES")) {
						priv = "ALL";
					}
					typeManager.getViewByName(viewQName);
					privilege = Privilege.getViewPriv(viewQName.toString(), ViewOp.valueOf(priv.toUpperCase()));
					accessControlManager.revoke(sessionId, userName, privilege);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Uses the same option parsing as createUser, but roles cannot log in and carry no password.
	 * Attributes are set through setters on an empty RoleAttributes.
	 */
	public void createRole(String roleName, List<String> option) throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException {
		boolean superuser = false;
		boolean createRole = false;
		boolean login = false;
		boolean createNamespace = false;
		boolean pluginManager = false;
		boolean definitionManager = false;
		for (String s : option) {
			if (s.toUpperCase().equals("SUPERUSER")) {
				superuser = true;
			} else if (s.toUpperCase().equals("CREATEROLE")) {
				createRole = true;
			} else if (s.toUpperCase().equals("CREATENAMESPACE")) {
				createNamespace = true;
			} else if (s.toUpperCase().equals("PLUGINMANAGER")) {
				pluginManager = true;
			} else if (s.toUpperCase().equals("DEFINITIONMANAGER")) {
				definitionManager = true;
			} else if (s.toUpperCase().equals("NOSUPERUSER")) {
				superuser = false;
			} else if (s.toUpperCase().equals("NOCREATEROLE")) {
				createRole = false;
			} else if (s.toUpperCase().equals("NOCREATENAMESPACE")) {
				createNamespace = false;
			} else if (s.toUpperCase().equals("NOPLUGINMANAGER")) {
				pluginManager = false;
			} else if (s.toUpperCase().equals("NODEFINITIONMANAGER")) {
				definitionManager = false;
			}
		}
		RoleAttributes roleAttributes = new RoleAttributes();
		roleAttributes.setCreateNamespace(createNamespace);
		roleAttributes.setCreateRole(createRole);
		roleAttributes.setDefinitionManager(definitionManager);
		roleAttributes.setLogin(login);
		roleAttributes.setPluginManager(pluginManager);
		roleAttributes.setSuperuser(superuser);
		accessControlManager.createRole(sessionId, roleName, roleAttributes);
	}

	/**
	 * Loads the role's current attributes through the user lookup. Only the named flags are
	 * overridden before the full set is written back.
	 */
	public void alterRole(String roleName, List<String> option) throws RoleNotExistException, IOException, NoPermissionException, SessionExpiredException, SessionNotFoundException {
		RoleAttributes roleAttributes = accessControlManager.getRoleAttributesForUser(sessionId, roleName);
		for (String s : option) {
			if (s.toUpperCase().equals("SUPERUSER")) {
				roleAttributes.setSuperuser(true);
			} else if (s.toUpperCase().equals("CREATEROLE")) {
				roleAttributes.setCreateRole(true);
			} else if (s.toUpperCase().equals("CREATENAMESPACE")) {
				roleAttributes.setCreateNamespace(true);
			} else if (s.toUpperCase().equals("PLUGINMANAGER")) {
				roleAttributes.setPluginManager(true);
			} else if (s.toUpperCase().equals("DEFINITIONMANAGER")) {
				roleAttributes.setDefinitionManager(true);
			} else if (s.toUpperCase().equals("NOSUPERUSER")) {
				roleAttributes.setSuperuser(false);
			} else if (s.toUpperCase().equals("NOCREATEROLE")) {
				roleAttributes.setCreateRole(false);
			} else if (s.toUpperCase().equals("NOCREATENAMESPACE")) {
				roleAttributes.setCreateNamespace(false);
			} else if (s.toUpperCase().equals("NOPLUGINMANAGER")) {
				roleAttributes.setPluginManager(false);
			} else if (s.toUpperCase().equals("NODEFINITIONMANAGER")) {
				roleAttributes.setDefinitionManager(false);
			}
		}
		accessControlManager.updateRole(sessionId, roleName, roleAttributes);
	}

	/**
	 * Grantor and grantee are passed unchanged. The access-control manager reports cycles through
	 * LoopDetectedException.
	 */
	public void grantRoleTo(String grantor, String grantee) throws IOException, RoleNotExistException, NoPermissionException, LoopDetectedException, SessionExpiredException, SessionNotFoundException {
		accessControlManager.grantRole(sessionId, grantor, grantee);
	}

	public void dropRole(String role) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, DropFailedException {
		accessControlManager.dropRole(sessionId, role);
	}

	/**
	 * Only one transaction may be open per wrapper, so a second begin throws TransactionException
	 * carrying the open id. The new id is copied into the session as well.
	 */
	public void beginTransaction() throws TransactionIdAssignException, TransactionException, SessionExpiredException, SessionNotFoundException {
		if (this.transactionId == null) {
			this.transactionId = repository.beginTransaction();
			sessionManager.getSession(sessionId).setTransactionId(transactionId);
		} else {
			throw new TransactionException(transactionId);
		}
	}

	/**
	 * Throws without touching the repository when nothing is open. If the commit throws, the id
	 * stays set and the transaction can still be rolled back. After success, the id, the recorded
	 * CTS set and the session's copy are all cleared.
	 */
	public void commit() throws TransactionCommitFailException, NullTransactionException, SessionExpiredException, SessionNotFoundException {
		if (transactionId == null) {
			throw new NullTransactionException();
		}
		repository.commit(transactionId);
		transactionId = null;
		transactionCTSs.clear();
		sessionManager.getSession(sessionId).setTransactionId(transactionId);
	}

	/**
	 * The id is cleared before the cache loop. That way updateQueryCache does not add to
	 * transactionCTSs while it is being iterated. Every CTS written during the transaction then
	 * has its cached queries dropped again, whether or not the query cache reports itself enabled.
	 */
	public void rollback() throws TransactionRollbackFailException, NullTransactionException, SessionExpiredException, SessionNotFoundException {
		if (transactionId == null) {
			throw new NullTransactionException();
		}
		repository.rollBack(transactionId);
		this.transactionId = null;
		for (String cts : transactionCTSs) {
			updateQueryCache(cts);
		}
		transactionCTSs.clear();
		sessionManager.getSession(sessionId).setTransactionId(transactionId);
	}

	public List<String> listUser() throws IOException {
		return accessControlManager.listUsers();
	}

	public List<String> listRole() throws IOException {
		return accessControlManager.listRoles();
	}

	/**
	 * Access control receives the role before the user name, the reverse of this method's
	 * parameter order.
	 */
	public void revokeRole(String userName, String role) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException {
		accessControlManager.revokeRole(sessionId, role, userName);
	}

	/**
	 * Reads the counters for the qualified CTS and skips the entry keyed by the CTS name itself.
	 * Each other counter becomes one line after a leading newline. With counters {ns:c -> X, d1 ->
	 * Y}, the result is "\n" + Y + "\n".
	 */
	public String taskCounter(String ctsName) throws NotSetNameSpaceException, IOException {
		QName ctsQName = stringToQName(ctsName);
		Map<String, CollectionCounter> taskCounter = jobCounter.readCounter(ctsQName.toString());
		String result = "\n";
		for (Entry<String, CollectionCounter> entry : taskCounter.entrySet()) {
			if (entry.getKey().equals(ctsQName.toString())) {
				continue;
			}
			result += entry.getValue() + "\n";
		}
		return result;
	}

	/**
	 * Returns the counter map for the CTS directly, without filtering the CTS's own entry.
	 */
	public Map<String, CollectionCounter> getTaskCounter(QName ctsName) throws IOException {
		return jobCounter.readCounter(ctsName.toString());
	}

	/**
	 * Map keys are the new feature names and values are type names, qualified through the current
	 * namespace. Both lists are filled in the same iteration, so index i of each refers to the
	 * same feature. The CREATE privilege is required on the CTS's namespace.
	 */
	public void updateCTSAddFeatures(String ctsName, Map<String, String> featuresMap) throws NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException, TypeException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.CREATE);
		List<String> features = new ArrayList<String>();
		List<QName> featureTypes = new ArrayList<QName>();
		for (String s : featuresMap.keySet()) {
			features.add(s);
			featureTypes.add(stringToQName(featuresMap.get(s)));
		}
		typeManager.updateCTSAddFeature(ctsQName, features, featureTypes);
		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
	}

	/**
	 * Requires the CREATE privilege on the CTS's namespace. The CTS's cached queries are
	 * invalidated after the primary key change.
	 */
	public void updateCTSAddPrimaryKey(String ctsName, List<String> primaryKey) throws NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, CTSException, TypeException, FeatureNameNotFoundException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.CREATE);
		typeManager.updateCTSAddPrimaryKey(ctsQName, primaryKey);

		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
	}

	/**
	 * The steps run in order: deletion is requested for every definition using the features, the
	 * feature data is removed from stored records in the current transaction, and then the
	 * features are removed from the CTS itself. Cached queries are invalidated last. The DELETE
	 * privilege on the namespace is required.
	 */
	public void updateCTSDeleteFeatures(String ctsName, List<String> features) throws NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, TypeException, CDSException, IllegalFeatureValueException, CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.DELETE);
		CTS cts = typeManager.getCTSByName(ctsQName);

		Set<String> definitions = taskModel.getDefinitionIdByFeatureName(ctsQName.toString(), features);
		for (String definition : definitions) {
			taskModel.deleteDefinition(definition, DefinitionGeneralState.DELETE_REQUESTED);
		}
		repository.deleteFeaturesOnCTS(cts, features, transactionId);
		typeManager.updateCTSDeleteFeature(ctsQName, features);
		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
	}

	/**
	 * The new feature names, the map keys, are used to find affected definitions and to delete
	 * stored data. oldFeatures is passed only to the type manager along with the new names and
	 * their qualified types. The DELETE privilege is required.
	 */
	public void updateCTSUpdateFeature(String ctsName, List<String> oldFeatures, Map<String, String> featuresMap) throws NotSetNameSpaceException, NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException, TypeException, CDSException, IllegalFeatureValueException, CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		QName ctsQName = stringToQName(ctsName);
		accessControlManager.hasNamespacePrivilege(sessionId, ctsQName.getNamespace(), OperationTypes.NamespaceOp.DELETE);
		CTS cts = typeManager.getCTSByName(ctsQName);
		List<String> features = new ArrayList<String>();
		List<QName> featureTypes = new ArrayList<QName>();
		for (String s : featuresMap.keySet()) {
			features.add(s);
			featureTypes.add(stringToQName(featuresMap.get(s)));
		}

		Set<String> definitions = taskModel.getDefinitionIdByFeatureName(ctsQName.toString(), features);
		for (String definition : definitions) {
			taskModel.deleteDefinition(definition, DefinitionGeneralState.DELETE_REQUESTED);
		}
		repository.deleteFeaturesOnCTS(cts, features, transactionId);
		typeManager.updateCTSUpdateFeature(ctsQName, oldFeatures, features, featureTypes);
		if (querycache.isEnable()) {
			updateQueryCache(ctsQName.toString());
		}
	}

	/**
	 * Sets the CTS's audit flag. When turning it on, the current session user is also registered
	 * for every operation type on that CTS.
	 */
	public void auditSwitch(String ctsName, boolean isOn) throws NotSetNameSpaceException, SessionExpiredException, SessionNotFoundException, AuditNotOnException, IOException {
		QName ctsQName = stringToQName(ctsName);
		String user = sessionManager.getSession(sessionId).getUserName();
		auditManager.setAuditOn(ctsQName.toString(), isOn);
		if (isOn) {
			auditManager.audit(user, ctsQName.toString(), AuditOperationType.ALL);
		}
	}

	/**
	 * Returns the string form of the audit results for this CTS, limited to the current session
	 * user.
	 */
	String showAudit(String ctsName) throws NotSetNameSpaceException, SessionExpiredException, SessionNotFoundException, IOException {
		QName ctsQName = stringToQName(ctsName);
		String user = sessionManager.getSession(sessionId).getUserName();
		return auditManager.auditResultByUser(ctsQName.toString(), user).toString();
	}

	/**
	 * ctsMapper gives the set of CTS names grouped with this one. For each member, every SQL
	 * string tqMapper lists is removed from the query cache, and then that member's tqMapper entry
	 * is removed, followed by this CTS's group entry. For the group {A, B} with A -> {q1} and B ->
	 * {q2, q3}, q1, q2 and q3 are deleted. Inside a transaction, the CTS is recorded first so that
	 * rollback can repeat this.
	 */
	private void updateQueryCache(String CTSName) {
		if (transactionId != null) {
			transactionCTSs.add(CTSName);
		}
		Set<String> CTSGroup = ctsMapper.search(CTSName);
		if (CTSGroup != null) {
			for (String cts : CTSGroup) {
				Set<String> sqls = tqMapper.search(cts);
				if (sqls != null) {
					for (String sql : sqls) {
						querycache.delete(sql);
					}
					tqMapper.delete(cts);
				}
			}
			ctsMapper.delete(CTSName);
		}
	}
}
