/*
 * Translates between the server's domain objects and the generated Avro record classes that travel
 * over the wire, in both directions. The domain objects covered are CDS records, CTS schemas,
 * feature and value types, plugin infos, definitions, blobs, file streams, UUIDs, cursor results
 * and many checked exceptions. Most overloads come in mirrored pairs: the to-Avro side flattens
 * non-string map keys into strings and encodes values to bytes, and the from-Avro side parses them
 * back. Value bytes are written and read by PrimitiveValueType objects looked up by name in a
 * static registry filled once at class initialisation, and CDS identifiers are rebuilt by one
 * shared IdGeneratorImpl. Exception conversions ship the whole cause chain as class name, message
 * and frames and rebuild it on the receiving side as a chain of RestoredException.
 */
package udms.core.udbc.server.avro;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.Logger;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MathType;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.RemoteException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ValueTypeImpl;
import udms.core.repository.impl.primitivevaluetype.BlobValueType;
import udms.core.repository.impl.primitivevaluetype.BooleanValueType;
import udms.core.repository.impl.primitivevaluetype.DateTimeValueType;
import udms.core.repository.impl.primitivevaluetype.DateValueType;
import udms.core.repository.impl.primitivevaluetype.DecimalValueType;
import udms.core.repository.impl.primitivevaluetype.DoubleValueType;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.repository.impl.primitivevaluetype.LinkValueType;
import udms.core.repository.impl.primitivevaluetype.MatrixValueType;
import udms.core.repository.impl.primitivevaluetype.StringValueType;
import udms.core.repository.impl.primitivevaluetype.UriValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.exception.TokenMgrException;
import udms.core.udbc.client.impl.UDBCBlobName;
import udms.core.udbc.client.impl.UDBCFileStream;
import udms.core.udbc.client.impl.UDBCModelDefinition;
import udms.core.udbc.server.avro.impl.AvroBlobException;
import udms.core.udbc.server.avro.impl.AvroCDS;
import udms.core.udbc.server.avro.impl.AvroCDSException;
import udms.core.udbc.server.avro.impl.AvroCDSLockedException;
import udms.core.udbc.server.avro.impl.AvroCDSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCTS;
import udms.core.udbc.server.avro.impl.AvroCTSNotFoundException;
import udms.core.udbc.server.avro.impl.AvroCTSRelianceException;
import udms.core.udbc.server.avro.impl.AvroCursorIdOrPrimitiveValueList;
import udms.core.udbc.server.avro.impl.AvroCursorNotFoundException;
import udms.core.udbc.server.avro.impl.AvroDefinition;
import udms.core.udbc.server.avro.impl.AvroDefinitionDeleteFailException;
import udms.core.udbc.server.avro.impl.AvroDefinitionException;
import udms.core.udbc.server.avro.impl.AvroDefinitionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroException;
import udms.core.udbc.server.avro.impl.AvroExceptionCause;
import udms.core.udbc.server.avro.impl.AvroFeature;
import udms.core.udbc.server.avro.impl.AvroFeatureNameExistsException;
import udms.core.udbc.server.avro.impl.AvroFeatureNameNotFoundException;
import udms.core.udbc.server.avro.impl.AvroFeatureType;
import udms.core.udbc.server.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.udbc.server.avro.impl.AvroFeatureTypeRelianceException;
import udms.core.udbc.server.avro.impl.AvroFeatures;
import udms.core.udbc.server.avro.impl.AvroIOException;
import udms.core.udbc.server.avro.impl.AvroIllegalFeatureValueException;
import udms.core.udbc.server.avro.impl.AvroInvalidCDSException;
import udms.core.udbc.server.avro.impl.AvroLoginException;
import udms.core.udbc.server.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.udbc.server.avro.impl.AvroNameSpaceRelianceException;
import udms.core.udbc.server.avro.impl.AvroNoPermissionException;
import udms.core.udbc.server.avro.impl.AvroNullTransactionException;
import udms.core.udbc.server.avro.impl.AvroParseException;
import udms.core.udbc.server.avro.impl.AvroPluginInfo;
import udms.core.udbc.server.avro.impl.AvroPluginInfoException;
import udms.core.udbc.server.avro.impl.AvroPluginPoolException;
import udms.core.udbc.server.avro.impl.AvroPropertyValue;
import udms.core.udbc.server.avro.impl.AvroQName;
import udms.core.udbc.server.avro.impl.AvroRoleNotExistException;
import udms.core.udbc.server.avro.impl.AvroSessionExpiredException;
import udms.core.udbc.server.avro.impl.AvroSessionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroStackTraceElement;
import udms.core.udbc.server.avro.impl.AvroTaskModelException;
import udms.core.udbc.server.avro.impl.AvroTokenMgrException;
import udms.core.udbc.server.avro.impl.AvroTransactionCommitFailException;
import udms.core.udbc.server.avro.impl.AvroTransactionException;
import udms.core.udbc.server.avro.impl.AvroTransactionIdAssignException;
import udms.core.udbc.server.avro.impl.AvroTransactionRollbackFailException;
import udms.core.udbc.server.avro.impl.AvroTypeException;
import udms.core.udbc.server.avro.impl.AvroUDBCBlobName;
import udms.core.udbc.server.avro.impl.AvroUDBCFileStream;
import udms.core.udbc.server.avro.impl.AvroUDBCModelDefinition;
import udms.core.udbc.server.avro.impl.AvroUUID;
import udms.core.udbc.server.avro.impl.AvroValueType;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.impl.TokenMgrError;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

/**
 * Single-constant enum used as a singleton; callers reach every conversion through instance, and
 * the only shared data lives in the static fields below, which no method changes after class
 * initialisation.
 */
public enum UDBCConverter{
	instance;
	private static Logger log = Logger.getLogger(UDBCConverter.class);
	/**
	 * Registry of primitive value types keyed by their getName(); filled only by the static block,
	 * then read by getValueType and by the aggregate branch of the cursor decoding. A second
	 * registration under an existing name would replace the first.
	 */
	private static Map<String, PrimitiveValueType> primitiveValueTypes = new HashMap<String, PrimitiveValueType>();
	/**
	 * One generator shared by the link value type and by convertAvroCDSId, so both work with the
	 * same IdGenerator instance.
	 */
	private static final IdGenerator idGenerator = new IdGeneratorImpl();

	static {
		// Runs once when the enum class initialises, so the registry is complete before any
		// conversion can reach it.
		registerDefaultValueTypes();
	}

	/**
	 * Keys by the type's own name, which is the text that travels on the wire and that
	 * getValueType and the cursor decoder later look up.
	 */
	private static void registerPrimitiveValueType(PrimitiveValueType primitiveValueType) {
		primitiveValueTypes.put(primitiveValueType.getName(), primitiveValueType);
	}

	/**
	 * Registers the twelve built-in primitive value types; the registration order has no effect
	 * because entries are keyed by name.
	 */
	private static void registerDefaultValueTypes() {
		registerPrimitiveValueType(new StringValueType());
		registerPrimitiveValueType(new IntegerValueType());
		registerPrimitiveValueType(new VectorValueType());
		registerPrimitiveValueType(new DoubleValueType());
		registerPrimitiveValueType(new DecimalValueType());
		registerPrimitiveValueType(new BooleanValueType());
		registerPrimitiveValueType(new DateValueType());
		registerPrimitiveValueType(new DateTimeValueType());
		// The link type is the only one built with a constructor argument: the same idGenerator
		// used for CDS identifiers on the wire.
		registerPrimitiveValueType(new LinkValueType(idGenerator));
		registerPrimitiveValueType(new BlobValueType());
		registerPrimitiveValueType(new UriValueType());
		registerPrimitiveValueType(new MatrixValueType());
	}

	/**
	 * Encodes a cursor result for the wire. When isEgg is set the payload is a list of aggregate
	 * values, each turned into bytes by its own PrimitiveValueType and sent with that type's name
	 * at the same list index; otherwise only the cursor id and the feature names are sent. ctsName
	 * and isEgg travel in both cases.
	 */
	public AvroCursorIdOrPrimitiveValueList convert(CursorIdOrPrimitiveValueList cursorIdOrPrimitiveValueList){
		AvroCursorIdOrPrimitiveValueList avroCursorIdOrPrimitiveValueList = new AvroCursorIdOrPrimitiveValueList();
		avroCursorIdOrPrimitiveValueList.ctsName = this.convert(cursorIdOrPrimitiveValueList.ctsName);
		avroCursorIdOrPrimitiveValueList.isEgg = cursorIdOrPrimitiveValueList.isEgg;
		if(avroCursorIdOrPrimitiveValueList.isEgg){
			avroCursorIdOrPrimitiveValueList.aggResults = new ArrayList<ByteBuffer>();
			avroCursorIdOrPrimitiveValueList.aggTypes = new ArrayList<CharSequence>();
			// aggTypes and aggResults are walked with one index, so the source lists must have the
			// same length; output byte entry i pairs with output name entry i, which is how the
			// decoder matches them back.
			for(int i = 0; i != cursorIdOrPrimitiveValueList.aggTypes.size(); i++){
				avroCursorIdOrPrimitiveValueList.aggResults.add(this.convert(cursorIdOrPrimitiveValueList.aggTypes.get(i).toBytes(cursorIdOrPrimitiveValueList.aggResults.get(i))));
				avroCursorIdOrPrimitiveValueList.aggTypes.add(this.convert(cursorIdOrPrimitiveValueList.aggTypes.get(i).getName()));
			}
		}else{
			avroCursorIdOrPrimitiveValueList.cursorID = this.convert(cursorIdOrPrimitiveValueList.cursorId);
			// A null feature name list passes through as null, since convertToAvroStrings keeps
			// null.
			avroCursorIdOrPrimitiveValueList.featureNames = this.convertToAvroStrings(cursorIdOrPrimitiveValueList.featureNames);
		}
		return avroCursorIdOrPrimitiveValueList;
	}
	
	/**
	 * Decodes a cursor result, mirroring the encoder: the aggregate branch first rebuilds the
	 * whole type list by looking each name up in primitiveValueTypes, then decodes every byte
	 * buffer with the type at the same position.
	 */
	public CursorIdOrPrimitiveValueList convert(AvroCursorIdOrPrimitiveValueList avroCursorIdOrPrimitiveValueList){
		CursorIdOrPrimitiveValueList cursorIdOrPrimitiveValueList = new CursorIdOrPrimitiveValueList();
		cursorIdOrPrimitiveValueList.ctsName = this.convert(avroCursorIdOrPrimitiveValueList.ctsName);
		cursorIdOrPrimitiveValueList.isEgg = avroCursorIdOrPrimitiveValueList.isEgg;
		if(cursorIdOrPrimitiveValueList.isEgg){
			cursorIdOrPrimitiveValueList.aggTypes = new ArrayList<PrimitiveValueType>();
			// Each name must be one of the registered types; an unknown name leaves a null entry
			// in aggTypes.
			for(CharSequence charSequence : avroCursorIdOrPrimitiveValueList.aggTypes){
				cursorIdOrPrimitiveValueList.aggTypes.add(primitiveValueTypes.get(this.convert(charSequence)));
			}
			cursorIdOrPrimitiveValueList.aggResults = new ArrayList<Object>();
			for(int i = 0; i != cursorIdOrPrimitiveValueList.aggTypes.size(); i++){
				// convert(ByteBuffer) drains the buffer's remaining bytes, so each aggregate
				// buffer can be decoded only once without rewinding it.
				cursorIdOrPrimitiveValueList.aggResults.add(cursorIdOrPrimitiveValueList.aggTypes.get(i).fromBytes(this.convert(avroCursorIdOrPrimitiveValueList.aggResults.get(i))));
			}
		}else{
			cursorIdOrPrimitiveValueList.cursorId = this.convert(avroCursorIdOrPrimitiveValueList.cursorID);
			// Uses convert(List<CharSequence>), so a null feature name list stays null.
			cursorIdOrPrimitiveValueList.featureNames = this.convert(avroCursorIdOrPrimitiveValueList.featureNames);
		}
		return cursorIdOrPrimitiveValueList;
	}
	
	/**
	 * Zips two parallel lists, avroStrings as keys and avroFeatureTypes as values, into a map that
	 * keeps wire order. A repeated key keeps the feature type of its last occurrence, and a
	 * feature type whose name is rejected is stored as null because convert(AvroFeatureType)
	 * returns null in that case.
	 */
	public Map<String, FeatureType> convert(AvroFeatures avroFeatures){
		Map<String, FeatureType> featureTypes = new LinkedHashMap<String, FeatureType>();
		// The loop runs over avroStrings, so avroFeatureTypes must be at least as long.
		for(int i = 0; i != avroFeatures.avroStrings.size(); i++){
			featureTypes.put(this.convert(avroFeatures.avroStrings.get(i)), this.convert(avroFeatures.avroFeatureTypes.get(i)));
		}
		return featureTypes;
	}
	
	/**
	 * Converts element by element in list order; the input list must not be null because it is
	 * iterated directly.
	 */
	public List<AvroPluginInfo> convertToAvroPluginInfos(List<PluginInfo> pluginInfos){
		List<AvroPluginInfo> avroPluginInfos = new ArrayList<AvroPluginInfo>();
		for(PluginInfo pluginInfo : pluginInfos){
			avroPluginInfos.add(this.convert(pluginInfo));
		}
		return avroPluginInfos;
	}
	
	/**
	 * Mirror of convertToAvroPluginInfos; an entry with an unknown pluginInfoType becomes a null
	 * element rather than being skipped.
	 */
	public List<PluginInfo> convertToPluginInfos(List<AvroPluginInfo> avroPluginInfos){
		List<PluginInfo> pluginInfos = new ArrayList<PluginInfo>();
		for(AvroPluginInfo avroPluginInfo : avroPluginInfos){
			pluginInfos.add(this.convert(avroPluginInfo));
		}
		return pluginInfos;
	}
	
	/**
	 * Unlike the other list helpers this one passes null through, and it can add each String
	 * directly because String already implements CharSequence.
	 */
	public List<CharSequence> convertToAvroStrings(List<String> strings) {
		if(strings == null){
			return null;
		}else{
			List<CharSequence> charSequences = new ArrayList<CharSequence>();
			for(String s : strings){
				charSequences.add(s);
			}
			return charSequences;
		}
	}
	/**
	 * Turns Avro strings, which Avro may deliver as Utf8 rather than String, into plain Strings in
	 * the same order; a null list is not accepted.
	 */
	public List<String> convertToStrings(List<CharSequence> charSequences) {
		List<String> strings = new ArrayList<String>();
		for (CharSequence charSequence : charSequences) {
			strings.add(this.convert(charSequence));
		}
		return strings;
	}	
	/**
	 * Converts each QName in order; a null element becomes a null QName because convert(AvroQName)
	 * passes null through.
	 */
	public List<QName> convertToQNames(List<AvroQName> avroQNames) {
		List<QName> qNames = new ArrayList<QName>();
		for (AvroQName avroQName : avroQNames) {
			qNames.add(this.convert(avroQName));
		}
		return qNames;
	}
	/**
	 * Converts each QName in order; null elements stay null through convert(QName).
	 */
	public List<AvroQName> convertToAvroQNames(List<QName> qNames) {
		List<AvroQName> avroQNames = new ArrayList<AvroQName>();
		for (QName qName : qNames) {
			avroQNames.add(this.convert(qName));
		}
		return avroQNames;
	}
	/**
	 * Rebuilds a model definition by converting the CTS, feature type and definition lists
	 * independently and passing them to the UDBCModelDefinition constructor in that order.
	 */
	public UDBCModelDefinition convert(AvroUDBCModelDefinition avroUDBCModelDefinition) throws FeatureNameExistsException {
		return new UDBCModelDefinition(this.convertToCTSs(avroUDBCModelDefinition.ctss), this.convertToFeatureTypes(avroUDBCModelDefinition.featureTypes), this.convertToDefinitions(avroUDBCModelDefinition.definitions));
	}
	/**
	 * Encodes the three lists of a model definition; each list is converted element by element and
	 * must not be null.
	 */
	public AvroUDBCModelDefinition convert(UDBCModelDefinition udbcModelDefinition) {
		AvroUDBCModelDefinition avroUDBCModelDefinition = new AvroUDBCModelDefinition();
		avroUDBCModelDefinition.ctss = this.convertToAvroCTSs(udbcModelDefinition.ctss);
		avroUDBCModelDefinition.featureTypes = this.convertToAvroFeatureTypes(udbcModelDefinition.featureTypes);
		avroUDBCModelDefinition.definitions = this.convertToAvroDefinitions(udbcModelDefinition.definitions);
		return avroUDBCModelDefinition;
	}
	/**
	 * Keeps list order; a CTS whose name is rejected still produces an element, since
	 * convert(AvroCTS) logs errors instead of throwing.
	 */
	public List<CTS> convertToCTSs(List<AvroCTS> avroCTSs) throws FeatureNameExistsException {
		List<CTS> ctss = new ArrayList<CTS>();
		for(AvroCTS avroCTS : avroCTSs){
			ctss.add(this.convert(avroCTS));
		}
		return ctss;
	}
	/**
	 * Keeps list order so the receiver rebuilds the CTS list in the same sequence.
	 */
	public List<AvroCTS> convertToAvroCTSs(List<CTS> ctss) {
		List<AvroCTS> avroCTSs = new ArrayList<AvroCTS>();
		for(CTS cts : ctss){
			avroCTSs.add(this.convert(cts));
		}
		return avroCTSs;
	}
	/**
	 * A feature type that fails name validation becomes a null element in the result.
	 */
	public List<FeatureType> convertToFeatureTypes(List<AvroFeatureType> avroFeatureTypes) {
		List<FeatureType> featureTypes = new ArrayList<FeatureType>();
		for(AvroFeatureType avroFeatureType : avroFeatureTypes){
			featureTypes.add(this.convert(avroFeatureType));
		}
		return featureTypes;
	}
	/**
	 * Each element is encoded with dimension, num and MathType as well as name and value type.
	 */
	public List<AvroFeatureType> convertToAvroFeatureTypes(List<FeatureType> featureTypes) {
		List<AvroFeatureType> avroFeatureTypes = new ArrayList<AvroFeatureType>();
		for(FeatureType featureType : featureTypes){
			avroFeatureTypes.add(this.convert(featureType));
		}
		return avroFeatureTypes;
	}

	/**
	 * A definition with an unknown definitionType becomes a null element.
	 */
	public List<Definition> convertToDefinitions(List<AvroDefinition> avroDefinitions) {
		List<Definition> definitions = new ArrayList<Definition>();
		for(AvroDefinition avroDefinition : avroDefinitions){
			definitions.add(this.convert(avroDefinition));
		}
		return definitions;
	}
	/**
	 * A definition that is neither analysis nor index becomes a null element.
	 */
	public List<AvroDefinition> convertToAvroDefinitions(List<Definition> definitions) {
		List<AvroDefinition> avroDefinitions = new ArrayList<AvroDefinition>();
		for(Definition definition : definitions){
			avroDefinitions.add(this.convert(definition));
		}
		return avroDefinitions;
	}

	/**
	 * Each Blob is serialised with Blob.toBytes and wrapped without copying; keys are the same
	 * String objects, used as CharSequence.
	 */
	public Map<CharSequence, ByteBuffer> convertToAvroBlobMap(Map<String, Blob> blobMap) {
		Map<CharSequence, ByteBuffer> avroBlobMap = new HashMap<CharSequence, ByteBuffer>();
		for(String s : blobMap.keySet()){
			avroBlobMap.put(s, this.convert(Blob.toBytes(blobMap.get(s))));
		}
		return avroBlobMap;
	}
	
	/**
	 * Reverse of convertToAvroBlobMap: keys are turned into Strings and each buffer is drained
	 * into a byte array before Blob.fromBytes rebuilds the blob.
	 */
	public Map<String, Blob> convertToBlobMap(Map<CharSequence, ByteBuffer> avroBlobMap) {
		Map<String, Blob> blobMap = new HashMap<String, Blob>();
		for(CharSequence charSequence : avroBlobMap.keySet()){
			blobMap.put(this.convert(charSequence), Blob.fromBytes(this.convert(avroBlobMap.get(charSequence))));
		}
		return blobMap;
	}

	/**
	 * Integer keys become their decimal text because Avro map keys are strings; key 3 is sent as
	 * "3" and convertToBlobsMap parses it back with Integer.valueOf.
	 */
	public Map<CharSequence, List<ByteBuffer>> convertToAvroBlobsMap(Map<Integer, List<Blob>> blobMap) {
		Map<CharSequence, List<ByteBuffer>> avroBlobMap = new HashMap<CharSequence, List<ByteBuffer>>();
		for(Integer i : blobMap.keySet()){
			avroBlobMap.put(i.toString(), this.convertToAvroBlobs(blobMap.get(i)));
		}
		return avroBlobMap;
	}

	/**
	 * A key that is not a decimal integer makes Integer.valueOf throw NumberFormatException and
	 * aborts the whole conversion.
	 */
	public Map<Integer, List<Blob>> convertToBlobsMap(Map<CharSequence, List<ByteBuffer>> avroBlobMap) {
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		for(CharSequence charSequence : avroBlobMap.keySet()){
			blobMap.put(Integer.valueOf(this.convert(charSequence)), this.convertToBlobs(avroBlobMap.get(charSequence)));
		}
		return blobMap;
	}
	/**
	 * Encodes plugin metadata. pluginInfoType tags the concrete class, 1 for analyzer, 2 for
	 * indexer and 3 for searcher, so the receiver knows which subclass to build and which prefixed
	 * fields to read; a plugin info of any other class leaves the tag unset. Fields common to all
	 * plugin infos are copied after the branch.
	 */
	public AvroPluginInfo convert(PluginInfo pluginInfo) {
		AvroPluginInfo avroPluginInfo = new AvroPluginInfo();
		if(pluginInfo instanceof AnalyzerInfo){
			avroPluginInfo.pluginInfoType = 1;
			// Each list of feature type names is copied into a new CharSequence list, and each map
			// is presized to the source map's size.
			avroPluginInfo.analysis_inputFeature2FeatureTypeMap = new HashMap<CharSequence, List<CharSequence>>(((AnalyzerInfo) pluginInfo).getInputFeature2FeatureTypeMap().size());
			for(Map.Entry<String, List<String>> inputFeature2FeatureType : ((AnalyzerInfo) pluginInfo).getInputFeature2FeatureTypeMap().entrySet()){
				List<CharSequence> values = new ArrayList<CharSequence>(inputFeature2FeatureType.getValue().size());
				for(String value: inputFeature2FeatureType.getValue()){
					values.add(value);
				}
				avroPluginInfo.analysis_inputFeature2FeatureTypeMap.put(inputFeature2FeatureType.getKey(), values);
			}
			avroPluginInfo.analysis_outputFeature2FeatureTypeMap = new HashMap<CharSequence, List<CharSequence>>(((AnalyzerInfo) pluginInfo).getOutputFeature2FeatureTypeMap().size());
			for(Map.Entry<String, List<String>> outputFeature2FeatureType : ((AnalyzerInfo) pluginInfo).getOutputFeature2FeatureTypeMap().entrySet()){
				List<CharSequence> values = new ArrayList<CharSequence>(outputFeature2FeatureType.getValue().size());
				for(String value: outputFeature2FeatureType.getValue()){
					values.add(value);
				}
				avroPluginInfo.analysis_outputFeature2FeatureTypeMap.put(outputFeature2FeatureType.getKey(), values);
			}
			// RunMethod travels as its ordinal, which convertRunMethod turns back into a constant
			// on the other side.
			avroPluginInfo.analysis_runMethod = ((AnalyzerInfo) pluginInfo).getRunMethod().ordinal();
		}else if(pluginInfo instanceof IndexerInfo){
			// Indexer infos carry only their input feature name list besides the common fields;
			// searcher infos carry nothing extra.
			avroPluginInfo.index_inputFeatureNameList = new ArrayList<CharSequence>(((IndexerInfo) pluginInfo).getInputFeatureNameList().size());
			for(String inputFeature : ((IndexerInfo) pluginInfo).getInputFeatureNameList()){
				avroPluginInfo.index_inputFeatureNameList.add(inputFeature);
			}
			avroPluginInfo.pluginInfoType = 2;
		}else if(pluginInfo instanceof SearcherInfo){
			avroPluginInfo.pluginInfoType = 3;
		}
		avroPluginInfo.pluginName = pluginInfo.getPluginName();
		avroPluginInfo.className = pluginInfo.getClassName();
		avroPluginInfo.zkDataVersion = pluginInfo.getZkDataVersion();
		avroPluginInfo.pluginPath = pluginInfo.getPluginPath();
		// Every property value is encoded with convert(PropertyValue) under the same key.
		avroPluginInfo.pluginProperties = new HashMap<CharSequence, AvroPropertyValue>(pluginInfo.getPluginProperties().size());
		for(Map.Entry<String, PropertyValue> pluginProperty: pluginInfo.getPluginProperties().entrySet()){
			avroPluginInfo.pluginProperties.put(pluginProperty.getKey(), this.convert(pluginProperty.getValue()));
		}
		return avroPluginInfo;
	}
	/**
	 * Decodes plugin metadata by the pluginInfoType tag; a tag other than 1, 2 or 3 yields null.
	 * Each branch fills only its subclass fields, then hands the object to convert(BasePluginInfo,
	 * AvroPluginInfo) for the common ones.
	 */
	public PluginInfo convert(AvroPluginInfo avroPluginInfo) {
		if(avroPluginInfo.pluginInfoType == 1){
			AnalyzerInfo pluginInfo = new AnalyzerInfo();
			// Both analyzer maps are read without a null check, so an analyzer record must carry
			// them.
			Map<String, List<String>> inputFeature2FeatureTypeMap = new HashMap<String, List<String>>(avroPluginInfo.analysis_inputFeature2FeatureTypeMap.size());
			for(Map.Entry<CharSequence, List<CharSequence>> inputFeature2FeatureType : avroPluginInfo.analysis_inputFeature2FeatureTypeMap.entrySet()){
				List<String> values = new ArrayList<String>(inputFeature2FeatureType.getValue().size());
				for(CharSequence value: inputFeature2FeatureType.getValue()){
					values.add(this.convert(value));
				}
				inputFeature2FeatureTypeMap.put(this.convert(inputFeature2FeatureType.getKey()), values);
			}
			pluginInfo.setInputFeature2FeatureTypeMap(inputFeature2FeatureTypeMap);
			Map<String, List<String>> outputFeature2FeatureTypeMap = new HashMap<String, List<String>>(avroPluginInfo.analysis_outputFeature2FeatureTypeMap.size());
			for(Map.Entry<CharSequence, List<CharSequence>> outputFeature2FeatureType : avroPluginInfo.analysis_outputFeature2FeatureTypeMap.entrySet()){
				List<String> values = new ArrayList<String>(outputFeature2FeatureType.getValue().size());
				for(CharSequence value: outputFeature2FeatureType.getValue()){
					values.add(this.convert(value));
				}
				outputFeature2FeatureTypeMap.put(this.convert(outputFeature2FeatureType.getKey()), values);
			}
			pluginInfo.setOutputFeature2FeatureTypeMap(outputFeature2FeatureTypeMap);
			// An ordinal outside 0 to 6 makes convertRunMethod return null, so the run method is
			// then set to null.
			pluginInfo.setRunMethod(this.convertRunMethod(avroPluginInfo.analysis_runMethod));
			return this.convert(pluginInfo, avroPluginInfo);
		}else if(avroPluginInfo.pluginInfoType == 2){
			IndexerInfo pluginInfo = new IndexerInfo();
			List<String> inputFeatureName = new ArrayList<String>(avroPluginInfo.index_inputFeatureNameList.size());
			for(CharSequence inputFeature : avroPluginInfo.index_inputFeatureNameList){
				inputFeatureName.add(this.convert(inputFeature));
			}
			pluginInfo.setInputFeatureNameList(inputFeatureName);
			return this.convert(pluginInfo, avroPluginInfo);
		}else if(avroPluginInfo.pluginInfoType == 3){
			SearcherInfo pluginInfo = new SearcherInfo();
			return this.convert(pluginInfo, avroPluginInfo);
		}
		return null;
	}
	/**
	 * Null in gives null out; otherwise each element is converted in order into a new list.
	 */
	public List<String> convert(List<CharSequence> avroList){
		if(avroList == null){
			return null;
		}else{
			List<String> list = new ArrayList<String>();
			for(CharSequence cs: avroList){
				list.add(this.convert(cs));
			}
		return list;
		}
	}
	/**
	 * Same integer-key flattening as convertToAvroBlobsMap: key 7 becomes "7". Each value list is
	 * copied into a new ArrayList holding the original String objects as CharSequence.
	 */
	public Map<CharSequence, List<CharSequence>> convertToAvroStringMap(Map<Integer, List<String>> map) {
		Map<CharSequence, List<CharSequence>> avroMap = new HashMap<CharSequence, List<CharSequence>>();
		for(int i : map.keySet()){
			avroMap.put(Integer.toString(i), new ArrayList<CharSequence>(map.get(i)));
		}
		return avroMap;
		}
	/**
	 * Parses keys with Integer.parseInt, so a non-numeric key throws NumberFormatException; a null
	 * value list stays null through convert(List<CharSequence>).
	 */
	public Map<Integer, List<String>> convertToStringMap(Map<CharSequence, List<CharSequence>> avroMap)  {
		Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();
		for(CharSequence cs : avroMap.keySet()){
			map.put(Integer.parseInt(this.convert(cs)), this.convert(avroMap.get(cs)));
		}
		return map;
	}
	/**
	 * Same key parsing as convertToStringMap, with each value list rebuilt into UDBCFileStream
	 * objects in order.
	 */
	public Map<Integer, List<UDBCFileStream>> convertToUDBCFileStreamMap(Map<CharSequence, List<AvroUDBCFileStream>> avroMap) {
		Map<Integer, List<UDBCFileStream>> map = new HashMap<Integer, List<UDBCFileStream>>();
		for(CharSequence cs : avroMap.keySet()){
			map.put(Integer.parseInt(this.convert(cs)), this.convertToUDBCFileStreams(avroMap.get(cs)));
		}
		return map;
	}
	/**
	 * Integer keys are written as decimal text, the form convertToUDBCFileStreamMap parses back.
	 */
	public Map<CharSequence, List<AvroUDBCFileStream>> convertToAvroUDBCFileStreamMap(Map<Integer, List<UDBCFileStream>> map) {
		Map<CharSequence, List<AvroUDBCFileStream>> avroMap = new HashMap<CharSequence, List<AvroUDBCFileStream>>();
		for (Integer i : map.keySet()){
			avroMap.put(Integer.toString(i), this.convertToAvroUDBCFileStreams(map.get(i)));
		}
		return avroMap;
	}
	/**
	 * filePath is assigned as a String, which the Avro field accepts as a CharSequence; blobs go
	 * through convertToAvroBlobs.
	 */
	public AvroUDBCBlobName convert(UDBCBlobName udbcBlobName) {
		AvroUDBCBlobName avroUDBCBlobName = new AvroUDBCBlobName();
		avroUDBCBlobName.filePath = udbcBlobName.filePath;
		avroUDBCBlobName.blobs = this.convertToAvroBlobs(udbcBlobName.blobs);
		return avroUDBCBlobName;
	}
	/**
	 * The constructor takes the blob list first and the path second, the reverse of the field
	 * order used when encoding.
	 */
	public UDBCBlobName convert(AvroUDBCBlobName avroUDBCBlobName) {
		return new UDBCBlobName(this.convertToBlobs(avroUDBCBlobName.blobs), this.convert(avroUDBCBlobName.filePath));
	}

	/**
	 * Each buffer is drained while it is read, so the same list cannot be converted twice without
	 * rewinding the buffers.
	 */
	public List<Blob> convertToBlobs(List<ByteBuffer> byteBuffers) {
		List<Blob> blobs = new ArrayList<Blob>();
		for(ByteBuffer byteBuffer : byteBuffers){
			blobs.add(Blob.fromBytes(this.convert(byteBuffer)));
		}
		return blobs;
	}

	/**
	 * Each blob is serialised by Blob.toBytes and wrapped without copying.
	 */
	public List<ByteBuffer> convertToAvroBlobs(List<Blob> blobs) {
		List<ByteBuffer> byteBuffers = new ArrayList<ByteBuffer>();
		for(Blob blob : blobs){
			byteBuffers.add(this.convert(Blob.toBytes(blob)));
		}
		return byteBuffers;
	}
	
	/**
	 * Converts each file stream in list order.
	 */
	public List<AvroUDBCFileStream> convertToAvroUDBCFileStreams(List<UDBCFileStream> udbcFileStreams) {
		List<AvroUDBCFileStream> avroUDBCFileStreams = new ArrayList<AvroUDBCFileStream>();
		for(UDBCFileStream udbcFileStream : udbcFileStreams){
			avroUDBCFileStreams.add(this.convert(udbcFileStream));
		}
		return avroUDBCFileStreams;
	}
	/**
	 * Rebuilds each file stream in list order, draining each byte buffer.
	 */
	public List<UDBCFileStream> convertToUDBCFileStreams(List<AvroUDBCFileStream> avroUDBCFileStreams) {
		List<UDBCFileStream> udbcFileStreams = new ArrayList<UDBCFileStream>();
		for(AvroUDBCFileStream avroUDBCFileStream : avroUDBCFileStreams){
			udbcFileStreams.add(this.convert(avroUDBCFileStream));
		}
		return udbcFileStreams;
	}
	
	/**
	 * The whole stream content is carried in memory as one byte array wrapped in a ByteBuffer;
	 * fileLength is copied separately, not derived from the byte count.
	 */
	public AvroUDBCFileStream convert(UDBCFileStream udbcFileStream) {
		AvroUDBCFileStream avroUDBCFileStream = new AvroUDBCFileStream();
		avroUDBCFileStream.bytes = this.convert(udbcFileStream.getStream());
		avroUDBCFileStream.fileLength = udbcFileStream.getFileLength();
		avroUDBCFileStream.fileName = udbcFileStream.getFileName();
		return avroUDBCFileStream;
	}
	
	/**
	 * The constructor order is name, length, bytes; the byte buffer is drained by
	 * convert(ByteBuffer).
	 */
	public UDBCFileStream convert(AvroUDBCFileStream avroUDBCFileStream) {
		return new UDBCFileStream(this.convert(avroUDBCFileStream.fileName), avroUDBCFileStream.fileLength, this.convert(avroUDBCFileStream.bytes));
	}

	/**
	 * A UUID's 128 bits are split into two longs, most significant first.
	 */
	public AvroUUID convert(UUID uuId) {
		AvroUUID avroUUID = new AvroUUID();
		avroUUID.mostSigBits = uuId.getMostSignificantBits();
		avroUUID.leastSigBits = uuId.getLeastSignificantBits();
		return avroUUID;
	}

	/**
	 * Passing the two longs back to the UUID constructor gives a UUID equal to the one encoded.
	 */
	public UUID convert(AvroUUID avroUUID) {
		return new UUID(avroUUID.mostSigBits, avroUUID.leastSigBits);
	}

	/**
	 * Copies the bytes between position and limit into a new array and advances position to limit;
	 * a buffer with position 2 and limit 10 yields 8 bytes and is left with nothing remaining.
	 */
	public byte[] convert(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	/**
	 * Null passes through; otherwise the array is wrapped, not copied, so later changes to the
	 * array show through the buffer.
	 */
	public ByteBuffer convert(byte[] bytes) {
		if (bytes == null)
			return null;
		return ByteBuffer.wrap(bytes);
	}

	/**
	 * Rebuilds a data record. The CTS is converted first because each feature's bytes can only be
	 * decoded with the value type that CTS declares for the feature name. A feature whose name the
	 * CTS lacks, or whose bytes the value type rejects, is logged and dropped while the other
	 * features are still set.
	 */
	public CDS convert(AvroCDS avroCDS) {
		CDS cds = new CDSImpl();
		if (avroCDS.id != null) {
			cds.setId(this.convertAvroCDSId(avroCDS.id));
		}
		CTS cts = this.convert(avroCDS.cts);
		cds.setCTS(cts);
		if (avroCDS.features != null) {
			for (AvroFeature avroFeature : avroCDS.features) {
				String name = this.convert(avroFeature.name);
				ValueType valueType;
				try {
					valueType = cts.getFeatureTypeByName(name).getValueType();
					// array() returns the whole backing array and ignores position and limit,
					// unlike convert(ByteBuffer) used elsewhere.
					Object value = valueType.fromBytes(avroFeature.value.array());
					cds.setFeature(name, value);
				} catch (FeatureNameNotFoundException e) {
					log.error(e.getMessage());
				} catch (IllegalFeatureValueException e) {
					log.error(e.getMessage());
				}
			}
		}
		// Unlike features, deLinkMap is read without a null check, so it must be present; each id
		// list is rebuilt through convertAvroCDSId under the same name.
		Map<String, List<CDSId>> deLink = new HashMap<String, List<CDSId>>(avroCDS.deLinkMap.size());
		for (Map.Entry<CharSequence, List<ByteBuffer>> link : avroCDS.deLinkMap.entrySet()) {
			List<CDSId> ids = new ArrayList<CDSId>(link.getValue().size());
			for (ByteBuffer cds_id : link.getValue()) {
				ids.add(this.convertAvroCDSId(cds_id));
			}
			deLink.put(this.convert(link.getKey()), ids);
		}
		cds.setdeLinkMap(deLink);
		return cds;
	}

	/**
	 * Sends the primitive type by name plus the multi-value and hierarchical flags; only when that
	 * name is LINK is the target CTS name added.
	 */
	public AvroValueType convert(ValueType valueType) {
		AvroValueType avroValueType = new AvroValueType();
		avroValueType.primitiveValueType = valueType.getPrimitiveValueType().getName();
		avroValueType.isMultiValue = valueType.isMultiValue();
		avroValueType.isHierarchical = valueType.isHierarchical();
		if (avroValueType.primitiveValueType.toString().equals("LINK")) {
			avroValueType.ctsName = this.convert(valueType.getCTSName());
		}
		return avroValueType;
	}

	/**
	 * Rebuilds a value type by looking the primitive name up in the registry through getValueType;
	 * an unknown name is logged, not thrown.
	 */
	public ValueType convert(AvroValueType avroValueType) {
		ValueType valueType = null;
		try {
			valueType = this.getValueType(this.convert(avroValueType.primitiveValueType), avroValueType.isMultiValue,
					avroValueType.isHierarchical);
		} catch (PrimitiveValueTypeNotFoundException e) {
			log.error(e.getMessage());
		}
		if (avroValueType.primitiveValueType.toString().equals("LINK")) {
			valueType.setCTSName(this.convert(avroValueType.ctsName));
		}
		return valueType;
	}

	// convert between CTS <--> AvroCTS
	public CTS convert(AvroCTS avroCTS) {
		// Rebuilds a CTS from its wire form. Feature types arrive grouped under string keys, each
		// parsed back to a QName by decodeQName, and are added in one addFeatures call; mixins and
		// their withDefinition flags are parallel lists matched by index; the primary key is set
		// last. Each step catches its own exception, logs it and carries on, so a partly built CTS
		// can be returned.
		CTSImpl cts = null;
		try {
			cts = new CTSImpl(this.convert(avroCTS.ctsName));
		} catch (IllegalNameException e1) {
			log.error(e1.getMessage());
		}
		Map<QName, Map<String, FeatureType>> ctsFeatures = new HashMap<QName, Map<String, FeatureType>>();
		for (Map.Entry<CharSequence, List<AvroFeatureType>> avroCTSFeatureType : avroCTS.featureTypes.entrySet()) {
			Map<String, FeatureType> features = new HashMap<String, FeatureType>();
			for (AvroFeatureType avroFeatureType : avroCTSFeatureType.getValue()) {
				FeatureType featureType;
				try {
					// Only the feature type name and value type are read here; the dimension, num
					// and type fields that convert(AvroFeatureType) reads are not used for CTS
					// features.
					featureType = new FeatureTypeImpl(this.convert(avroFeatureType.featureTypeName),
							this.convert(avroFeatureType.valueType));
					features.put(this.convert(avroFeatureType.featureName), featureType);
				} catch (IllegalNameException e) {
					log.error(e.getMessage());
				}
			}
			// The key was written by convert(CTS) with QName.toString(); decodeQName splits it at
			// the first colon.
			ctsFeatures.put(this.decodeQName(avroCTSFeatureType.getKey().toString()), features);
		}
		try {
			// All groups are added together, after every group has been converted.
			cts.addFeatures(ctsFeatures);
		} catch (FeatureNameExistsException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < avroCTS.mixins.size(); i++) {
			try {
				// mixinsWithDefinition.get(i) belongs to mixins.get(i), so the two lists must have
				// the same length.
				cts.addMixin(this.convert(avroCTS.mixins.get(i)), avroCTS.mixinsWithDefinition.get(i));
			} catch (CTSExistsException e) {
				log.error(e.getMessage());
			}
		}
		// Primary key names keep their wire order.
		List<String> primaryKeys = new ArrayList<String>(avroCTS.primaryKey.size());
		for (CharSequence key : avroCTS.primaryKey) {
			primaryKeys.add(this.convert(key));
		}
		try {
			cts.setPrimaryKey(primaryKeys);
		} catch (CTSException e) {
			log.error(e.getMessage());
		}
		return cts;
	}

	/**
	 * Encodes a CTS. The feature map is flattened to string keys with QName.toString(), and each
	 * inner entry becomes an AvroFeatureType carrying feature name, feature type name and value
	 * type. Mixins and their withDefinition flags are written as two lists in the order the CTS
	 * returns them, which is the order convert(AvroCTS) pairs them back by index.
	 */
	public AvroCTS convert(CTS cts) {
		AvroCTS avroCTS = new AvroCTS();
		avroCTS.ctsName = this.convert(cts.getCTSName());
		avroCTS.featureTypes = new HashMap<CharSequence, List<AvroFeatureType>>(cts.getFeaturesMap().size());
		for (Map.Entry<QName, Map<String, FeatureType>> ctsFeatureType : cts.getFeaturesMap().entrySet()) {
			List<AvroFeatureType> avroFeatureTypes = new ArrayList<AvroFeatureType>();
			for (Map.Entry<String, FeatureType> featureType : ctsFeatureType.getValue().entrySet()) {
				AvroFeatureType avroFeatureType = new AvroFeatureType();
				avroFeatureType.featureName = this.convert(featureType.getKey());
				avroFeatureType.featureTypeName = this.convert(featureType.getValue().getFeatureTypeName());
				avroFeatureType.valueType = this.convert(featureType.getValue().getValueType());
				avroFeatureTypes.add(avroFeatureType);
			}
			avroCTS.featureTypes.put(ctsFeatureType.getKey().toString(), avroFeatureTypes);
		}
		avroCTS.mixins = new ArrayList<AvroQName>(cts.listMixins().size());
		for (QName mixin : cts.listMixins()) {
			avroCTS.mixins.add(this.convert(mixin));
		}
		avroCTS.mixinsWithDefinition = new ArrayList<Boolean>(cts.getWithDefinitionBoolean().size());
		for (Boolean mixin : cts.getWithDefinitionBoolean()) {
			avroCTS.mixinsWithDefinition.add(mixin);
		}
		avroCTS.primaryKey = new ArrayList<CharSequence>(cts.getPrimaryKey().size());
		for (String key : cts.getPrimaryKey()) {
			avroCTS.primaryKey.add(key);
		}
		return avroCTS;
	}

	// convert between CDS <-> AvroCDS
	public AvroCDS convert(CDS cds) {
		// Encodes a data record together with its full CTS, so the receiver can decode feature
		// bytes from the record alone. A missing id leaves the Avro id field unset, and a feature
		// name the CTS lacks is logged and left out of the list.
		AvroCDS avroCDS = new AvroCDS();
		CDSId id = cds.getId();
		if (id != null) {
			avroCDS.id = this.convert(id);
		}
		avroCDS.cts = this.convert(cds.getCTS());
		avroCDS.features = new ArrayList<AvroFeature>(cds.getFeatures().size());
		for (Map.Entry<String, Object> feature : cds.getFeatures().entrySet()) {
			AvroFeature avroFeature = new AvroFeature();
			avroFeature.name = this.convert(feature.getKey());
			ValueType valueType;
			try {
				valueType = cds.getCTS().getFeatureTypeByName(feature.getKey()).getValueType();
				byte[] value = valueType.toBytes(feature.getValue());
				// mark at position 0, put moves position to the end, reset returns it to 0;
				// without the reset a reader would see no remaining bytes. For a 5-byte value,
				// position is 5 after put and 0 after reset, with 5 remaining.
				ByteBuffer byteBuffer = ByteBuffer.allocate(value.length);
				byteBuffer.mark();
				byteBuffer.put(value);
				byteBuffer.reset();
				avroFeature.value = byteBuffer;
				avroCDS.features.add(avroFeature);
			} catch (FeatureNameNotFoundException e) {
				log.error(e.getMessage());
			}
		}
		// Each linked id list is encoded through convert(CDSId); keys are passed as the same
		// Strings.
		avroCDS.deLinkMap = new HashMap<CharSequence, List<ByteBuffer>>(cds.getdeLinkMap().size());
		for (Map.Entry<String, List<CDSId>> deLink : cds.getdeLinkMap().entrySet()) {
			List<ByteBuffer> ids = new ArrayList<ByteBuffer>();
			for (CDSId cds_id : deLink.getValue()) {
				ids.add(this.convert(cds_id));
			}
			avroCDS.deLinkMap.put(deLink.getKey(), ids);
		}
		return avroCDS;
	}

	/**
	 * Null-safe bridge from any Avro CharSequence, String or Utf8, to String, used throughout the
	 * from-Avro conversions.
	 */
	public String convert(CharSequence message) {
		if (message == null) {
			return null;
		}
		return message.toString();
	}

	// CDSId->Bytebuffer and ByteBuffer->CDSId
	public ByteBuffer convert(CDSId cdsId) {
		// Wraps the id's byte form without copying; null yields null, which lets optional id
		// fields stay empty.
		if (cdsId == null)
			return null;
		return ByteBuffer.wrap(cdsId.toBytes());
	}

	/**
	 * Reverse of convert(CDSId): drains the buffer's remaining bytes and lets the shared
	 * idGenerator rebuild the id. A null buffer is not accepted, which is why callers with
	 * optional ids check first.
	 */
	public CDSId convertAvroCDSId(ByteBuffer cdsId) {
		byte[] bytes = new byte[cdsId.remaining()];
		cdsId.get(bytes);
		return idGenerator.fromBytes(bytes);
	}
	
	/**
	 * Splits at the first colon: "ns:feat" gives namespace "ns" and name "feat", while ":feat",
	 * with the colon at index 0, gives a null namespace and name "feat". Any later colons stay in
	 * the name.
	 */
	private QName decodeQName(String string) {
		int separatorIndex = string.indexOf(":");
		String namespace = null;
		if (separatorIndex != 0) {
			namespace = string.substring(0, separatorIndex);
		}
		String name = string.substring(separatorIndex + 1);
		return new QName(namespace, name);
	}

	/**
	 * Null maps to null; namespace and name are copied as the QName returns them.
	 */
	public AvroQName convert(QName name) {
		if (name == null) {
			return null;
		}

		AvroQName avroQName = new AvroQName();
		avroQName.namespace = name.getNamespace();
		avroQName.name = name.getName();

		return avroQName;
	}

	/**
	 * A missing namespace passes through as null; the name must be present.
	 */
	public QName convert(AvroQName avroQName) {
		if (avroQName == null) {
			return null;
		}
		return new QName(this.convert(avroQName.namespace), avroQName.name.toString());
	}

	/**
	 * Walks the getCause() chain from the exception itself outward, so the first entry describes
	 * the exception being converted and each next entry its cause. An IOException caused by a
	 * SocketException gives a two-entry list in that order.
	 */
	private List<AvroExceptionCause> buildCauses(Throwable throwable) {
		List<AvroExceptionCause> causes = new ArrayList<AvroExceptionCause>();
		Throwable cause = throwable;
		while (cause != null) {
			causes.add(convertCause(cause));
			cause = cause.getCause();
		}
		return causes;
	}

	/**
	 * Records class name, message and every stack frame of one throwable, without following its
	 * cause.
	 */
	private AvroExceptionCause convertCause(Throwable throwable) {
		AvroExceptionCause cause = new AvroExceptionCause();
		cause.className = this.convert(throwable.getClass().getName());
		cause.message = this.convert(throwable.getMessage());
		StackTraceElement stackTrace[] = throwable.getStackTrace();
		cause.stackTrece = new ArrayList<AvroStackTraceElement>(stackTrace.length);
		for (StackTraceElement el : stackTrace) {
			cause.stackTrece.add(this.convert(el));
		}
		return cause;
	}

	/**
	 * Copies the four parts a StackTraceElement exposes; a null file name or a negative line
	 * number is copied unchanged.
	 */
	private AvroStackTraceElement convert(StackTraceElement el) {
		AvroStackTraceElement result = new AvroStackTraceElement();
		result.className = el.getClassName();
		result.methodName = el.getMethodName();
		result.fileName = el.getFileName();
		result.lineNumber = el.getLineNumber();
		return result;
	}

	/**
	 * Attaches the rebuilt chain as the target's cause; with an empty list nothing is attached.
	 * initCause can succeed only once per Throwable, so the target must not already have a cause.
	 */
	private void restoreCauses(List<AvroExceptionCause> remoteCauses, Throwable throwable) {
		Throwable causes = restoreCauses(remoteCauses);
		if (causes != null) {
			throwable.initCause(causes);
		}
	}

	// Rebuilds the remote cause chain; the first entry becomes the outermost cause.
	private Throwable restoreCauses(List<AvroExceptionCause> remoteCauses) {
		// result keeps the head of the chain and last the most recently linked entry, so each next
		// entry is chained under it. For entries IOException then SocketException the head is a
		// RestoredException for the IOException whose cause is a RestoredException for the
		// SocketException.
		Throwable result = null;
		Throwable last = null;

		for (AvroExceptionCause remoteCause : remoteCauses) {
			List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>(remoteCause.stackTrece.size());
			for (AvroStackTraceElement el : remoteCause.stackTrece) {
				stackTrace.add(new StackTraceElement(this.convert(el.className), this.convert(el.methodName), this
						.convert(el.fileName), el.lineNumber));
			}

			RestoredException cause = new RestoredException(this.convert(remoteCause.message),
					this.convert(remoteCause.className), stackTrace);
			if (result == null) {
				result = cause;
			} else {
				last.initCause(cause);
			}
			last = cause;
		}
		return result;
	}

	/**
	 * Carries a remote exception's class name, message and frames as plain data, so no remote
	 * exception class has to be instantiated locally.
	 */
	private class RestoredException extends Exception {
		private String originalClass;
		private String originalMessage;
		private List<StackTraceElement> stackTrace;

		public RestoredException(String message, String originalClass, List<StackTraceElement> stackTrace) {
			// The message gets a class prefix: class x.Y with message "boom" gives "[remote
			// exception of type x.Y]boom", and a null message is appended as the text null.
			super(new StringBuilder("[remote exception of type ").append(originalClass).append("]").append(message)
					.toString());
			originalMessage = message;
			this.originalClass = originalClass;
			// The remote frames are kept only in this field; getStackTrace() still reports the
			// frames captured when this object was built locally.
			this.stackTrace = stackTrace;
		}

		public String getOriginalClass() {
			return originalClass;
		}

		public List<StackTraceElement> getOriginalStackTrace() {
			return stackTrace;
		}

		public String getOriginalMessage() {
			return originalMessage;
		}
	}

	/**
	 * Wraps an Avro transport failure in the repository RemoteException, keeping the Avro
	 * exception as the cause.
	 */
	public RemoteException convert(AvroRemoteException exception) {
		return new RemoteException(exception.getMessage(), exception);
	}

	/**
	 * Generic fallback: the message travels separately, and remoteCauses holds the full chain
	 * starting with this exception.
	 */
	public AvroException convert(Exception exception) {
		AvroException avroException = new AvroException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = buildCauses(exception);
		return avroException;
	}
	/**
	 * The result is a plain Exception whatever the remote class was; the remote class survives
	 * only as text in the RestoredException cause chain.
	 */
	public Exception convert(AvroException avroException) {
		Exception exception = new Exception(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	public AvroIOException convert(IOException exception) {
		AvroIOException avroException = new AvroIOException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	public IOException convert(AvroIOException avroException) {
		IOException exception = new IOException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	/**
	 * LoginException travels as its userId and detail fields instead of a message; the reverse
	 * passes them to the constructor in the order userId, detail.
	 */
	public AvroLoginException convert(LoginException exception) {
		AvroLoginException avroException = new AvroLoginException();
		avroException.detail = this.convert(exception.getDetail());
		avroException.userId = this.convert(exception.getUserId());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	public LoginException convert(AvroLoginException avroException) {
		LoginException exception = new LoginException(this.convert(avroException.userId), this.convert(avroException.detail));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroCTSRelianceException convert(CTSRelianceException exception) {
		AvroCTSRelianceException avroException = new AvroCTSRelianceException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	public CTSRelianceException convert(AvroCTSRelianceException avroException) {
		CTSRelianceException exception = new CTSRelianceException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroPluginInfoException convert(PluginInfoException exception) {
		AvroPluginInfoException avroException = new AvroPluginInfoException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public PluginInfoException convert(AvroPluginInfoException avroException) {
		PluginInfoException exception = new PluginInfoException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroTaskModelException convert(TaskModelException exception) {
		AvroTaskModelException avroException = new AvroTaskModelException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public TaskModelException convert(AvroTaskModelException avroException) {
		TaskModelException exception = new TaskModelException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroDefinitionException convert(DefinitionException exception) {
		AvroDefinitionException avroException = new AvroDefinitionException();
		avroException.message = this.convert(exception.getMessage());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public DefinitionException convert(AvroDefinitionException avroException) {
		DefinitionException exception = new DefinitionException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	/**
	 * The transaction exceptions from here down to the generic TransactionException carry no
	 * fields and no cause chain, so only the exception type crosses the wire.
	 */
	public AvroTransactionIdAssignException convert(TransactionIdAssignException exception) {
		return new AvroTransactionIdAssignException();
	}
	
	public TransactionIdAssignException convert(AvroTransactionIdAssignException avroException) {
		return new TransactionIdAssignException();
	}
	
	public AvroNullTransactionException convert(NullTransactionException exception) {
		return new AvroNullTransactionException();
	}
	
	public NullTransactionException convert(AvroNullTransactionException avroException) {
		return new NullTransactionException();
	}
	
	public AvroTransactionCommitFailException convert(TransactionCommitFailException exception) {
		return new AvroTransactionCommitFailException();
	}
	
	public TransactionCommitFailException convert(AvroTransactionCommitFailException avroException) {
		return new TransactionCommitFailException();
	}
	
	public AvroTransactionRollbackFailException convert(TransactionRollbackFailException exception) {
		return new AvroTransactionRollbackFailException();
	}
	
	public TransactionRollbackFailException convert(AvroTransactionRollbackFailException avroException) {
		return new TransactionRollbackFailException();
	}
	
	/**
	 * Unlike the four transaction exceptions above, this one ships the transaction id and the
	 * cause chain.
	 */
	public AvroTransactionException convert(TransactionException exception) {
		AvroTransactionException avroException = new AvroTransactionException();
		avroException.transactionId = exception.getTransactionId();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public TransactionException convert(AvroTransactionException avroException) {
		TransactionException exception = new TransactionException(this.convert(avroException.transactionId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroCursorNotFoundException convert(CursorNotFoundException exception) {
		AvroCursorNotFoundException avroException = new AvroCursorNotFoundException();
		avroException.cursorID = this.convert(exception.getCursorID());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public CursorNotFoundException convert(AvroCursorNotFoundException avroException) {
		CursorNotFoundException exception = new CursorNotFoundException(this.convert(avroException.cursorID));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroDefinitionNotFoundException convert(DefinitionNotFoundException exception) {
		AvroDefinitionNotFoundException avroException = new AvroDefinitionNotFoundException();
		avroException.definitionId = exception.getDefinitionId();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public DefinitionNotFoundException convert(AvroDefinitionNotFoundException avroException) {
		DefinitionNotFoundException exception = new DefinitionNotFoundException(this.convert(avroException.definitionId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroFeatureTypeRelianceException convert(FeatureTypeRelianceException exception) {
		AvroFeatureTypeRelianceException avroException = new AvroFeatureTypeRelianceException();
		avroException.featureTypeName = this.convert(exception.getFeaturetypeName());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public FeatureTypeRelianceException convert(AvroFeatureTypeRelianceException avroException) {
		FeatureTypeRelianceException exception = new FeatureTypeRelianceException(this.convert(avroException.featureTypeName));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroNameSpaceRelianceException convert(NameSpaceRelianceException exception) {
		AvroNameSpaceRelianceException avroException = new AvroNameSpaceRelianceException();
		avroException.nameSpace = this.convert(exception.getNameSpace());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public NameSpaceRelianceException convert(AvroNameSpaceRelianceException avroException) {
		NameSpaceRelianceException exception = new NameSpaceRelianceException(this.convert(avroException.nameSpace));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	/**
	 * detail is assigned without conversion, while the session id goes through convert.
	 */
	public AvroNoPermissionException convert(NoPermissionException exception) {
		AvroNoPermissionException avroException = new AvroNoPermissionException();
		avroException.detail = exception.getDetail();
		avroException.sessionId = this.convert(exception.getSessionId());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public NoPermissionException convert(AvroNoPermissionException avroException) {
		NoPermissionException exception = new NoPermissionException(this.convert(avroException.sessionId), this.convert(avroException.detail));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	/**
	 * The CDS id is sent as its byte form; the reverse rebuilds it through convertAvroCDSId, which
	 * requires the buffer to be present.
	 */
	public AvroCDSNotFoundException convert(CDSNotFoundException exception) {
		AvroCDSNotFoundException avroException = new AvroCDSNotFoundException();
		avroException.cdsId = this.convert(exception.getCDSId());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public CDSNotFoundException convert(AvroCDSNotFoundException avroException) {
		CDSNotFoundException exception = new CDSNotFoundException(this.convertAvroCDSId(avroException.cdsId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroDefinitionDeleteFailException convert(DefinitionDeleteFailException exception) {
		AvroDefinitionDeleteFailException avroException = new AvroDefinitionDeleteFailException();
		avroException.definitionId = exception.getDefinitionId();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public DefinitionDeleteFailException convert(AvroDefinitionDeleteFailException avroException) {
		DefinitionDeleteFailException exception = new DefinitionDeleteFailException(this.convert(avroException.definitionId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroPluginPoolException convert(PluginPoolException exception) {
		AvroPluginPoolException avroException = new AvroPluginPoolException();
		avroException.message = exception.getMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public PluginPoolException convert(AvroPluginPoolException avroException) {
		PluginPoolException exception = new PluginPoolException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroRoleNotExistException convert(RoleNotExistException e) {
		AvroRoleNotExistException avroRoleNotExistException = new AvroRoleNotExistException();
		avroRoleNotExistException.roleId = this.convert(e.getRoleId());
		avroRoleNotExistException.remoteCauses = this.buildCauses(e);
		return avroRoleNotExistException;
	}
	
	public RoleNotExistException convert(AvroRoleNotExistException avroRoleNotExistException) {
		RoleNotExistException exception = new RoleNotExistException(this.convert(avroRoleNotExistException.roleId));
		this.restoreCauses(avroRoleNotExistException.remoteCauses, exception);
		return exception;
	}
	
	public AvroCDSLockedException convert(CDSLockedException exception) {
		AvroCDSLockedException avroException = new AvroCDSLockedException();
		avroException.cdsId = this.convert(exception.getCDSId());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	/**
	 * Same id handling as CDSNotFoundException: the buffer must be present.
	 */
	public CDSLockedException convert(AvroCDSLockedException avroException) {
		CDSLockedException exception = new CDSLockedException(this.convertAvroCDSId(avroException.cdsId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroSessionExpiredException convert(SessionExpiredException exception) {
		AvroSessionExpiredException avroSessionExpiredException = new AvroSessionExpiredException();
		avroSessionExpiredException.sessionId = this.convert(exception.getSessionId());
		avroSessionExpiredException.remoteCauses = this.buildCauses(exception);
		return avroSessionExpiredException;
	}
	
	public SessionExpiredException convert(AvroSessionExpiredException avroException) {
		SessionExpiredException exception = new SessionExpiredException(this.convert(avroException.sessionId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroSessionNotFoundException convert(SessionNotFoundException exception) {
		AvroSessionNotFoundException avroSessionNotFoundException = new AvroSessionNotFoundException();
		avroSessionNotFoundException.sessionId = this.convert(exception.getSessionId());
		avroSessionNotFoundException.remoteCauses = this.buildCauses(exception);
		return avroSessionNotFoundException;
	}
	
	public SessionNotFoundException convert(AvroSessionNotFoundException avroException) {
		SessionNotFoundException exception = new SessionNotFoundException(this.convert(avroException.sessionId));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	/**
	 * Also writes a debug log entry each time it runs, unlike the other exception conversions.
	 */
	public AvroNameSpaceNotFoundException convert(NameSpaceNotFoundException exception) {
		AvroNameSpaceNotFoundException avroException = new AvroNameSpaceNotFoundException();
		avroException.nameSpace = exception.getNameSpace();
		avroException.remoteCauses = this.buildCauses(exception);
		log.debug("namespace not found... exception converting..");
		return avroException;
	}
	
	public NameSpaceNotFoundException convert(AvroNameSpaceNotFoundException avroException) {
		NameSpaceNotFoundException exception = new NameSpaceNotFoundException(this.convert(avroException.nameSpace));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroCTSNotFoundException convert(CTSNotFoundException exception) {
		AvroCTSNotFoundException avroException = new AvroCTSNotFoundException();
		avroException.ctsName = this.convert(exception.getCtsName());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public CTSNotFoundException convert(AvroCTSNotFoundException avroException) {
		CTSNotFoundException exception = new CTSNotFoundException(this.convert(avroException.ctsName));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroFeatureNameExistsException convert(FeatureNameExistsException exception) {
		AvroFeatureNameExistsException avroException = new AvroFeatureNameExistsException();
		avroException.featureName = this.convert(exception.getFeatureName());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public FeatureNameExistsException convert(AvroFeatureNameExistsException avroException) {
		FeatureNameExistsException exception = new FeatureNameExistsException(this.convert(avroException.featureName));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroFeatureNameNotFoundException convert(FeatureNameNotFoundException exception) {
		AvroFeatureNameNotFoundException avroException = new AvroFeatureNameNotFoundException();
		avroException.featureName = this.convert(exception.getFeatureName());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public FeatureNameNotFoundException convert(AvroFeatureNameNotFoundException avroException) {
		FeatureNameNotFoundException exception = new FeatureNameNotFoundException(this.convert(avroException.featureName));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroBlobException convert(BlobException exception) {
		AvroBlobException avroException = new AvroBlobException();
		avroException.message = exception.getMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public BlobException convert(AvroBlobException avroException) {
		BlobException exception = new BlobException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroIllegalFeatureValueException convert(IllegalFeatureValueException exception) {
		AvroIllegalFeatureValueException avroException = new AvroIllegalFeatureValueException();
		avroException.originalType = exception.getOriginalType();
		avroException.valueType = exception.getValueType();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public IllegalFeatureValueException convert(AvroIllegalFeatureValueException avroException) {
		IllegalFeatureValueException exception = new IllegalFeatureValueException(this.convert(avroException.originalType),this.convert(avroException.valueType));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroInvalidCDSException convert(InvalidCDSException exception) {
		AvroInvalidCDSException avroException = new AvroInvalidCDSException();
		avroException.cdsId = this.convert(exception.getCDSId());
		// getSelfMessage() fills the message field, and the reverse passes it to the constructor
		// along with the id.
		avroException.message = exception.getSelfMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public InvalidCDSException convert(AvroInvalidCDSException avroException) {
		// The id is optional here, so null is checked before convertAvroCDSId, which would fail on
		// a null buffer.
		CDSId cdsid = (avroException.cdsId == null ? null : this.convertAvroCDSId(avroException.cdsId));
		InvalidCDSException exception = new InvalidCDSException(this.convert(avroException.message),cdsid);
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroFeatureTypeNotFoundException convert(FeatureTypeNotFoundException exception) {
		AvroFeatureTypeNotFoundException avroException = new AvroFeatureTypeNotFoundException();
		avroException.featureTypeName = this.convert(exception.getName());
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public FeatureTypeNotFoundException convert(AvroFeatureTypeNotFoundException avroException) {
		FeatureTypeNotFoundException exception = new FeatureTypeNotFoundException(this.convert(avroException.featureTypeName));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroTypeException convert(TypeException exception) {
		AvroTypeException avroException = new AvroTypeException();
		avroException.message = exception.getMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public TypeException convert(AvroTypeException avroException) {
		TypeException exception = new TypeException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroCDSException convert(CDSException exception) {
		AvroCDSException avroException = new AvroCDSException();
		avroException.message = exception.getMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public CDSException convert(AvroCDSException avroException) {
		CDSException exception = new CDSException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	public AvroParseException convert(ParseException exception) {
		AvroParseException avroException = new AvroParseException();
		avroException.message = exception.getMessage();
		avroException.remoteCauses = this.buildCauses(exception);
		return avroException;
	}
	
	public ParseException convert(AvroParseException avroException) {
		ParseException exception = new ParseException(this.convert(avroException.message));
		this.restoreCauses(avroException.remoteCauses, exception);
		return exception;
	}
	
	/**
	 * Only the message crosses the wire; no cause chain is built, and the reverse yields a
	 * TokenMgrException rather than the original class.
	 */
	public AvroTokenMgrException convert(TokenMgrError tokenMgrError) {
		AvroTokenMgrException avroTokenMgrException = new AvroTokenMgrException();
		avroTokenMgrException.message = tokenMgrError.getMessage();
		return avroTokenMgrException;
	}
	
	public TokenMgrException convert(AvroTokenMgrException avroTokenMgrException) {
		TokenMgrException tokenMgrException = new TokenMgrException(this.convert(avroTokenMgrException.message));
		return tokenMgrException;
	}
	
	/**
	 * Unlike the per-feature encoding inside convert(CTS), this sends dimension, num and the
	 * MathType as well.
	 */
	public AvroFeatureType convert(FeatureType featureType) {
		AvroFeatureType avroFeatureType = new AvroFeatureType();
		avroFeatureType.featureTypeName = this.convert(featureType.getFeatureTypeName());
		avroFeatureType.valueType = this.convert(featureType.getValueType());
		avroFeatureType.dimension = featureType.getDimension();
		avroFeatureType.num = featureType.getNum();
		// The enum travels by name(), so the receiver's MathType.valueOf finds it only while both
		// sides declare the same constant names.
		avroFeatureType.type = featureType.getType().name();
		return avroFeatureType;
	}
	
	/**
	 * An IllegalNameException from the FeatureTypeImpl constructor is logged and turns into a null
	 * return; an unknown MathType name makes Enum.valueOf throw IllegalArgumentException, which is
	 * not caught.
	 */
	public FeatureType convert(AvroFeatureType avroFeatureType) {
		FeatureType featureType;
		try {
			featureType = new FeatureTypeImpl(this.convert(avroFeatureType.featureTypeName), this.convert(avroFeatureType.valueType));
			featureType.setDimension(avroFeatureType.dimension);
			featureType.setNum(avroFeatureType.num);
			featureType.setType(MathType.valueOf(avroFeatureType.type.toString()));
			return featureType;
		} catch (IllegalNameException e) {
			log.error(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Decodes a definition by its definitionType tag: 1 builds an AnalysisDefinition with its
	 * input and output name maps and run method, 2 an IndexDefinition with its input feature list,
	 * anything else null. Fields shared by both go through convert(BaseDefinition,
	 * AvroDefinition).
	 */
	public Definition convert(AvroDefinition avroDefinition) {
		if (avroDefinition.definitionType == 1) {
			AnalysisDefinition definition = new AnalysisDefinition();
			Map<String, String> inputFeatureMap = new HashMap<String, String>(avroDefinition.analysis_inputFeatureNameMap.size());
			for (Map.Entry<CharSequence, CharSequence> inputFeature : avroDefinition.analysis_inputFeatureNameMap.entrySet()) {
				inputFeatureMap.put(inputFeature.getKey().toString(), inputFeature.getValue().toString());
			}
			definition.setInputFeatureNameMap(inputFeatureMap);
			Map<String, String> outputFeatureMap = new HashMap<String, String>(avroDefinition.analysis_outputFeatureNameMap.size());
			for (Map.Entry<CharSequence, CharSequence> outputFeature : avroDefinition.analysis_outputFeatureNameMap.entrySet()) {
				outputFeatureMap.put(outputFeature.getKey().toString(), outputFeature.getValue().toString());
			}
			definition.setOutputFeatureNameMap(outputFeatureMap);
			definition.setRunMethod(convertRunMethod(avroDefinition.analysis_runMethod));
			return this.convert(definition, avroDefinition);
		} else if(avroDefinition.definitionType == 2){
			IndexDefinition definition = new IndexDefinition();
			List<String> inputFeatures = new ArrayList<String>(avroDefinition.index_inputFeatures.size());
			for (CharSequence inputFeature : avroDefinition.index_inputFeatures) {
				inputFeatures.add(this.convert(inputFeature));
			}
			definition.setInputFeatures(inputFeatures);
			return this.convert(definition, avroDefinition);
		} else{
			return null;
		}
	}
	
	/**
	 * Writes the shared fields and debug logs first, then sets the tag and lets convertAnalysis or
	 * convertIndex fill the subclass fields; a definition of any other class yields null.
	 */
	public AvroDefinition convert(Definition definition) {
		AvroDefinition avroDefinition = new AvroDefinition();
		avroDefinition.pluginName = definition.getPluginName();
		log.debug("pluginName: " + definition.getPluginName());
		avroDefinition.pluginProperties = new HashMap<CharSequence, AvroPropertyValue>(
				definition.getPluginProp().size());
		for (Map.Entry<String, PropertyValue> pluginProperty : definition.getPluginProp().entrySet()) {
			avroDefinition.pluginProperties.put(pluginProperty.getKey(), this.convert(pluginProperty.getValue()));
		}
		avroDefinition.ctsName = definition.getCTSName();
		log.debug("ctsName: " + definition.getCTSName());
		avroDefinition.definitionID = definition.getDefinitionID();
		log.debug("definitionID: " + definition.getDefinitionID());
		if (definition instanceof AnalysisDefinition) {
			avroDefinition.definitionType = 1;
			return this.convertAnalysis(avroDefinition, (AnalysisDefinition)definition);
		}else if (definition instanceof IndexDefinition){
			avroDefinition.definitionType = 2;
			return this.convertIndex(avroDefinition, (IndexDefinition)definition);
		}else{
			return null;
		}
	}

	/**
	 * Fills the fields every definition shares and returns the same object it was given, typed as
	 * Definition.
	 */
	private Definition convert(BaseDefinition definition, AvroDefinition avroDefinition) {
		definition.setPluginName(this.convert(avroDefinition.pluginName));
		Map<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>(avroDefinition.pluginProperties.size());
		for(Map.Entry<CharSequence, AvroPropertyValue> pluginProperty: avroDefinition.pluginProperties.entrySet()){
			pluginProperties.put(this.convert(pluginProperty.getKey()), this.convert(pluginProperty.getValue()));
		}
		definition.setPluginProp(pluginProperties);
		definition.setCTSName(this.convert(avroDefinition.ctsName));
		definition.setDefinitionID(this.convert(avroDefinition.definitionID));
		return definition;
	}

	/**
	 * Copies both name maps entry by entry and encodes the run method as its ordinal, which
	 * convertRunMethod turns back on decode.
	 */
	private AvroDefinition convertAnalysis(AvroDefinition avroDefinition, AnalysisDefinition definition){
		avroDefinition.analysis_inputFeatureNameMap = new HashMap<CharSequence, CharSequence>(definition.getInputFeatureNameMap().size());
		for (Map.Entry<String, String> inputFeature : definition.getInputFeatureNameMap().entrySet()) {
			avroDefinition.analysis_inputFeatureNameMap.put(inputFeature.getKey(), inputFeature.getValue());
		}
		avroDefinition.analysis_outputFeatureNameMap = new HashMap<CharSequence, CharSequence>(definition.getOutputFeatureNameMap().size());
		for (Map.Entry<String, String> outputFeature : definition.getOutputFeatureNameMap().entrySet()) {
			avroDefinition.analysis_outputFeatureNameMap.put(outputFeature.getKey(), outputFeature.getValue());
		}
		avroDefinition.analysis_runMethod = definition.getRunMethod().ordinal();
		return avroDefinition;
	}
	/**
	 * The input feature list is copied in order into a new CharSequence list.
	 */
	private AvroDefinition convertIndex(AvroDefinition avroDefinition, IndexDefinition definition){
		avroDefinition.index_inputFeatures = new ArrayList<CharSequence>(definition.getInputFeatures().size());
		for (String inputFeature : definition.getInputFeatures()) {
			avroDefinition.index_inputFeatures.add(inputFeature);
		}
		return avroDefinition;
	}

	/**
	 * Looks the primitive type up by the name its getName() returned at registration, then
	 * combines it with the two flags in a new ValueTypeImpl; an unregistered name throws
	 * PrimitiveValueTypeNotFoundException.
	 */
	private ValueType getValueType(String primitiveValueTypeName, boolean multiValue, boolean hierarchical)
			throws PrimitiveValueTypeNotFoundException {
		PrimitiveValueType primitiveValueType = primitiveValueTypes.get(primitiveValueTypeName);
		if (primitiveValueType == null) {
			throw new PrimitiveValueTypeNotFoundException(primitiveValueTypeName);
		} else {
			return new ValueTypeImpl(primitiveValueType, multiValue, hierarchical);
		}
	}
	/**
	 * Inverse of RunMethod.ordinal() for the seven constants listed; any other index, negative or
	 * 7 and above, gives null. The mapping holds only while the enum declares its constants in
	 * this order.
	 */
	private RunMethod convertRunMethod(int index) {
		switch (index){
			case 0:{
				return RunMethod.LOCAL;
			}
			case 1:{
				return RunMethod.REMOTE;
			}
			case 2:{
				return RunMethod.MAP_REDUCE;
			}
			case 3:{
				return RunMethod.LOCAL_AND_REMOTE;
			}
			case 4:{
				return RunMethod.LOCAL_AND_MAP_REDUCE;
			}
			case 5:{
				return RunMethod.REMOET_AND_MAP_REDUCE;
			}
			case 6:{
				return RunMethod.LOCAL_AND_REMOTE_AND_MAP_REDUCE;
			}
		}
		return null;
	}
	/**
	 * value and description are assigned as Strings, and modify is a flag copied unchanged.
	 */
	private AvroPropertyValue convert(PropertyValue propertyValue) {
		AvroPropertyValue avroPropertyValue = new AvroPropertyValue();
		avroPropertyValue.value = propertyValue.getValue();
		avroPropertyValue.modify = propertyValue.isModify();
		avroPropertyValue.description = propertyValue.getDescription();
		return avroPropertyValue;
	}
	/**
	 * Sets the fields all plugin infos share and returns the same object; zkDataVersion is copied
	 * as a number while the text fields go through convert(CharSequence).
	 */
	private PluginInfo convert(BasePluginInfo pluginInfo, AvroPluginInfo avroPluginInfo) {
		pluginInfo.setPluginName(this.convert(avroPluginInfo.pluginName));
		pluginInfo.setClassName(this.convert(avroPluginInfo.className));
		pluginInfo.setZkDataVersion(avroPluginInfo.zkDataVersion);
		pluginInfo.setPluginPath(this.convert(avroPluginInfo.pluginPath));
		Map<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>(
				avroPluginInfo.pluginProperties.size());
		for (Map.Entry<CharSequence, AvroPropertyValue> pluginProperty : avroPluginInfo.pluginProperties
				.entrySet()) {
			pluginProperties.put(this.convert(pluginProperty.getKey()), this.convert(pluginProperty.getValue()));
		}
		pluginInfo.setPluginProperties(pluginProperties);
		return pluginInfo;
	}
	/**
	 * Rebuilds a property value from its three parts in the constructor order value, modify,
	 * description.
	 */
	private PropertyValue convert(AvroPropertyValue avroPropertyValue) {
		return new PropertyValue(this.convert(avroPropertyValue.value), avroPropertyValue.modify, this
				.convert(avroPropertyValue.description));
	}
}
