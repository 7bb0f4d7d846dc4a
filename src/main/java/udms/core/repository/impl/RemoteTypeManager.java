/*
 * Gives a client-side TypeManager that forwards type-definition work on namespaces, CTS
 * definitions and feature types to a remote AvroStore over an Avro RPC connection carried by
 * Netty. Each forwarding method converts its api-level argument into an Avro record with the
 * shared AvroConverter, calls the proxy, and converts the reply back into an api object. Avro
 * error records raised by the server are mapped back to the matching repository exceptions, and
 * transport IO failures that the proxy wraps become IOTypeException. Value types are resolved
 * locally from a map of primitive value types filled during construction, with no remote call.
 * Constructing an instance opens the connection, and close() releases it.
 */
package udms.core.repository.impl;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.log4j.Logger;

import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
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
import udms.core.store.avro.AvroConverter;
import udms.core.store.avro.impl.AvroCTSExistsException;
import udms.core.store.avro.impl.AvroCTSNotFoundException;
import udms.core.store.avro.impl.AvroCTSRelianceException;
import udms.core.store.avro.impl.AvroFeatureTypeExistsException;
import udms.core.store.avro.impl.AvroFeatureTypeNotFoundException;
import udms.core.store.avro.impl.AvroFeatureTypeRelianceException;
import udms.core.store.avro.impl.AvroIllegalNameException;
import udms.core.store.avro.impl.AvroNameSpaceExistsException;
import udms.core.store.avro.impl.AvroNameSpaceNotFoundException;
import udms.core.store.avro.impl.AvroNameSpaceRelianceException;
import udms.core.store.avro.impl.AvroQName;
import udms.core.store.avro.impl.AvroStore;
import udms.core.store.avro.impl.AvroTypeException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

public class RemoteTypeManager implements TypeManager {
    /**
     * Dynamic proxy built by SpecificRequestor that implements AvroStore; it sends every call
     * through the transceiver in client, so it depends on that transceiver staying open.
     */
    private AvroStore storeProxy;
    /**
     * Netty connection created in the constructor and released by close(); each manager owns
     * exactly one.
     */
    private Transceiver client;
    /**
     * Supplied by the caller and used in both directions: it turns api objects into Avro records
     * before a call, and turns Avro records and Avro error types back into api objects and
     * repository exceptions afterwards.
     */
    private AvroConverter avroConverter;
    /**
     * Initialised at its declaration, which Java runs before the constructor body, so it is
     * already set when registerDefaultValueTypes passes it to LinkValueType.
     */
    private IdGenerator idGenerator = new IdGeneratorImpl();
    private Logger log = Logger.getLogger(RemoteTypeManager.class);
    /**
     * Lookup table for getValueType, keyed by each primitive type's getName(); it is filled once
     * in the constructor and only read after that in this class.
     */
    private Map<String, PrimitiveValueType> primitiveValueTypes =
            new HashMap<String, PrimitiveValueType>();

    /**
     * The steps must run in this order: the transceiver has to exist before getClient can bind the
     * proxy to it, and the value types are registered last.
     */
    public RemoteTypeManager(InetSocketAddress address, AvroConverter avroConverter)
            throws IOException {
        this.avroConverter = avroConverter;
        // NettyTransceiver connects while it is constructed, so an unreachable address surfaces
        // here as an IOException and no manager is created.
        this.client = new NettyTransceiver(address);
        this.storeProxy = SpecificRequestor.getClient(AvroStore.class, client);
        registerDefaultValueTypes();
    }

    /**
     * Closes only the connection used by storeProxy; newCTS, newFeatureType and getValueType never
     * touch it.
     */
    public void close() throws IOException {
        client.close();
    }

    /**
     * create a cts
     *
     * @param cts
     * @return CTS
     * @throws NameSpaceNotFoundException
     * @throws CTSExistsException
     * @throws CTSNotFoundException
     * @throws FeatureTypeNotFoundException
     * @throws TypeException
     */
    @Override
    public CTS createCTS(CTS cts)
            throws NameSpaceNotFoundException, CTSExistsException, CTSNotFoundException,
            FeatureTypeNotFoundException, TypeException {
        // The argument is converted to its Avro form, sent, and the reply is converted back.
        // Avro-generated error types extend AvroRemoteException, so each specific catch must come
        // before the generic one or it would never be reached. For example, a server-side
        // AvroCTSExistsException is turned by the converter into a CTSExistsException.
        try {
            return avroConverter.convert(storeProxy.createCTS(avroConverter.convert(cts)));
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroCTSExistsException e) {
            throw avroConverter.convert(e);
        } catch (AvroCTSNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroFeatureTypeNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            // Any remote error that matches none of the specific types ends up here, and the
            // converter's result is thrown instead.
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    /**
     * delete cts
     *
     * @param CTSName
     * @throws NameSpaceNotFoundException
     * @throws CTSNotFoundException
     * @throws CTSRelianceException
     * @throws TypeException
     */
    @Override
    public void deleteCTSByName(QName CTSName)
            throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException,
            TypeException {
        try {
            // Follows the same mapping as createCTS, except that an AvroCTSRelianceException from
            // the server becomes a CTSRelianceException.
            storeProxy.deleteCTSByName(avroConverter.convert(CTSName));
        } catch (AvroCTSNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroCTSRelianceException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    /**
     * get CTS by name
     *
     * @param CTSName
     * @return CTS
     * @throws NameSpaceNotFoundException
     * @throws CTSNotFoundException
     */
    @Override
    public CTS getCTSByName(QName CTSName) throws NameSpaceNotFoundException, CTSNotFoundException {
        // This method has no UndeclaredThrowableException branch, so a wrapped transport failure
        // reaches the caller as that wrapper rather than as an IOTypeException.
        try {
            return avroConverter.convert(storeProxy.getCTSByName(avroConverter.convert(CTSName)));
        } catch (AvroCTSNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    /**
     * create feature type
     *
     * @param featureType
     * @return FeatureType
     * @throws NameSpaceNotFoundException
     * @throws FeatureTypeExistsException
     * @throws CTSNotFoundException
     * @throws TypeException
     */
    @Override
    public FeatureType createFeatureType(FeatureType featureType)
            throws NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException,
            TypeException {
        try {
            // The converted feature type is sent and the stored version returned by the server is
            // converted back. The catch order follows the same specific-before-generic rule as
            // createCTS.
            return avroConverter
                    .convert(storeProxy.createFeatureType(avroConverter.convert(featureType)));
        } catch (AvroCTSNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroFeatureTypeExistsException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    @Override
    public void dropCTS(QName CTSName)
            throws NameSpaceNotFoundException, CTSNotFoundException, CDSException,
            IllegalFeatureValueException, CDSLockedException, CDSNotFoundException,
            DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException,
            TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException {

    }

    @Override
    public void dropFeatureType(QName featureTypeName) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException, CTSNotFoundException, CDSException,
            IllegalFeatureValueException, CDSLockedException, CDSNotFoundException,
            DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException,
            TypeException, FeatureTypeRelianceException {

    }

    @Override
    public void dropNameSpace(String nameSpace)
            throws NameSpaceNotFoundException, CTSNotFoundException, CDSException,
            IllegalFeatureValueException, CDSLockedException, CDSNotFoundException,
            DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException,
            TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException {

    }

    @Override
    public View createView(View view) throws NameSpaceNotFoundException, CTSExistsException,
            ViewExistsException, IOTypeException, TypeException {
        return null;
    }

    @Override
    public void deleteViewByName(QName viewName)
            throws NameSpaceNotFoundException, ViewNotFoundException, TypeException {

    }

    @Override
    public View newView(QName viewName, QName CTSName, String condition) throws IllegalNameException {
        return null;
    }

    @Override
    public View getViewByName(QName viewName)
            throws NameSpaceNotFoundException, TypeException, ViewNotFoundException {
        return null;
    }

    /**
     * delete feature type by name
     *
     * @param featureTypeName
     * @throws NameSpaceNotFoundException
     * @throws FeatureTypeNotFoundException
     * @throws FeatureTypeRelianceException
     * @throws TypeException
     */
    @Override
    public void deleteFeatureTypeByName(QName featureTypeName) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException {
        try {
            // A server-side AvroFeatureTypeRelianceException becomes a
            // FeatureTypeRelianceException; the other catch branches match those in
            // createFeatureType.
            storeProxy.deleteFeatureTypeByName(avroConverter.convert(featureTypeName));
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroFeatureTypeNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroFeatureTypeRelianceException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    /**
     * get feature type by name
     *
     * @param featureTypeName
     * @return feature type
     * @throws NameSpaceNotFoundException
     * @throws FeatureTypeNotFoundException
     */
    @Override
    public FeatureType getFeatureTypeByName(QName featureTypeName)
            throws NameSpaceNotFoundException, FeatureTypeNotFoundException {
        try {
            // Like getCTSByName, this has no UndeclaredThrowableException branch, so a wrapped IO
            // failure propagates as that wrapper.
            return avroConverter
                    .convert(storeProxy.getFeatureTypeByName(avroConverter.convert(featureTypeName)));
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroFeatureTypeNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public List<QName> getAllMixinWithDefinition(QName CTSName)
            throws NameSpaceNotFoundException, CTSNotFoundException {
        return null;
    }

    @Override
    public List<QName> listAllCTSName() {
        try {
            // Each call builds a new list and converts each AvroQName one by one, so an empty
            // reply from the server yields an empty list. The method declares no checked
            // exceptions, so the converter's result for an AvroRemoteException has to be unchecked
            // for this catch to compile.
            List<QName> ctsName = new ArrayList<QName>();
            for (AvroQName avroQName : storeProxy.listAllCTSName()) {
                ctsName.add(avroConverter.convert(avroQName));
            }
            return ctsName;
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public String getNameSpaceByName(String nameSpace) throws NameSpaceNotFoundException {
        return null;
    }

    @Override
    public List<QName> listAllCTSNameByNamespace(String nameSpace) {
        try {
            List<QName> ctsName = new ArrayList<QName>();
            // The namespace string is passed to the server as given, with no local check.
            for (AvroQName avroQName : storeProxy.listAllCTSNameByNamespace(nameSpace)) {
                ctsName.add(avroConverter.convert(avroQName));
            }
            return ctsName;
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public List<QName> listAllFeatureTypeName() {
        try {
            List<QName> featureTypeName = new ArrayList<QName>();
            // Uses the same conversion loop as listAllCTSName, applied to feature type names.
            for (AvroQName avroQName : storeProxy.listAllFeatureTypeName()) {
                featureTypeName.add(avroConverter.convert(avroQName));
            }
            return featureTypeName;
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public List<QName> listAllFeatureTypeNameByNamespace(String nameSpace) {
        try {
            List<QName> featureTypeName = new ArrayList<QName>();
            // Same as listAllFeatureTypeName, but the server filters the names by the given
            // namespace.
            for (AvroQName avroQName : storeProxy.listAllFeatureTypeNameByNamespace(nameSpace)) {
                featureTypeName.add(avroConverter.convert(avroQName));
            }
            return featureTypeName;
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public List<String> listAllNameSpace() {
        try {
            List<String> namespace = new ArrayList<String>();
            // Avro can deliver strings as CharSequence implementations other than String, so
            // toString() gives the caller plain Java strings.
            for (CharSequence name : storeProxy.listAllNameSpace()) {
                namespace.add(name.toString());
            }
            return namespace;
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        }
    }

    @Override
    public List<QName> listViewName() throws TypeException {
        return null;
    }

    @Override
    public List<QName> listViewNameByNameSpace(String nameSpace) throws TypeException {
        return null;
    }

    @Override
    public String createNameSpace(String nameSpace)
            throws NameSpaceExistsException, TypeException, IllegalNameException {
        try {
            // The server returns the created namespace as a CharSequence, which toString() turns
            // into the String this method must return.
            return storeProxy.createNameSpace(nameSpace).toString();
        } catch (AvroNameSpaceExistsException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroIllegalNameException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    @Override
    public void deleteNamaSpace(String nameSpace)
            throws NameSpaceNotFoundException, NameSpaceRelianceException, TypeException {
        try {
            // Forwards under the store's deleteNameSpace name. A namespace that still has
            // dependants comes back as AvroNameSpaceRelianceException and is rethrown as
            // NameSpaceRelianceException.
            storeProxy.deleteNameSpace(nameSpace);
        } catch (AvroNameSpaceNotFoundException e) {
            throw avroConverter.convert(e);
        } catch (AvroNameSpaceRelianceException e) {
            throw avroConverter.convert(e);
        } catch (AvroTypeException e) {
            throw avroConverter.convert(e);
        } catch (AvroRemoteException e) {
            throw avroConverter.convert(e);
        } catch (UndeclaredThrowableException e) {
            throw handleUndeclaredTypeThrowable(e);
        }
    }

    // transport IO failures become IOTypeException, anything else is rethrown as is
    private RuntimeException handleUndeclaredTypeThrowable(UndeclaredThrowableException e)
            throws TypeException {
        if (e.getCause() instanceof IOException) {
            throw new IOTypeException(e.getCause());
        } else {
            throw e;
        }
    }

    @Override
    public void setRepository(Repository repository) {

    }

    @Override
    public boolean hasCTSName(QName ctsName) {
        return false;
    }

    @Override
    public boolean hasNameSpace(String nameSpace) {
        return false;
    }

    @Override
    public boolean hasFeatureType(QName featureType) {
        return false;
    }

    @Override
    public boolean hasViewName(QName viewName) throws TypeException {
        return false;
    }

    /**
     * Registration is keyed by getName(), so registering a second type under an existing name
     * replaces the first.
     */
    private void registerPrimitiveValueType(PrimitiveValueType primitiveValueType) {
        this.primitiveValueTypes.put(primitiveValueType.getName(), primitiveValueType);
    }

    @Override
    public ValueType getValueType(String primitiveValueTypeName, boolean multiValue,
            boolean hierarchical) throws PrimitiveValueTypeNotFoundException {
        // The lookup is exact on the given name, and a name that was never registered raises
        // PrimitiveValueTypeNotFoundException carrying that name. Each successful call builds a
        // new ValueTypeImpl, so the registered primitive instances are shared while the returned
        // ValueType objects are not.
        PrimitiveValueType primitiveValueType = this.primitiveValueTypes.get(primitiveValueTypeName);
        if (primitiveValueType == null) {
            throw new PrimitiveValueTypeNotFoundException(primitiveValueTypeName);
        }
        return new ValueTypeImpl(primitiveValueType, multiValue, hierarchical);
    }

    /**
     * Registers twelve primitive types. Registration order only matters if two of them report the
     * same name, in which case the later one wins. LinkValueType is the only one given a
     * collaborator, the manager's idGenerator.
     */
    private void registerDefaultValueTypes() {
        registerPrimitiveValueType(new StringValueType());
        registerPrimitiveValueType(new IntegerValueType());
        registerPrimitiveValueType(new VectorValueType());
        registerPrimitiveValueType(new DoubleValueType());
        registerPrimitiveValueType(new DecimalValueType());
        registerPrimitiveValueType(new BooleanValueType());
        registerPrimitiveValueType(new DateValueType());
        registerPrimitiveValueType(new DateTimeValueType());
        registerPrimitiveValueType(new LinkValueType(idGenerator));
        registerPrimitiveValueType(new BlobValueType());
        registerPrimitiveValueType(new UriValueType());
        registerPrimitiveValueType(new MatrixValueType());
    }

    @Override
    public CTS newCTS(QName CTSName) throws IllegalNameException {
        // Builds the CTS locally and does not send it to the store; createCTS is the method that
        // transmits a CTS.
        return new CTSImpl(CTSName);
    }

    @Override
    public FeatureType newFeatureType(QName featureTypeName, ValueType valueType)
            throws IllegalNameException {
        // Pairs the name with a value type, usually one obtained from getValueType. It is built
        // locally, and createFeatureType is what sends it to the server.
        return new FeatureTypeImpl(featureTypeName, valueType);

    }

    @Override
    public CTS updateCTSAddFeature(QName CTSName, List<String> features, List<QName> featureTypes)
            throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameExistsException,
            IllegalNameException, TypeException, FeatureTypeNotFoundException {
        return null;
    }

    @Override
    public CTS updateCTSDeleteFeature(QName CTSName, List<String> features)
            throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException,
            TypeException {
        return null;
    }

    @Override
    public CTS updateCTSUpdateFeature(QName CTSName, List<String> oldFeatures, List<String> features,
            List<QName> featureTypes)
            throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException,
            FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException,
            TypeException {
        return null;
    }

    @Override
    public CTS updateCTSAddPrimaryKey(QName CTSName, List<String> primaryKeys)
            throws NameSpaceNotFoundException, CTSNotFoundException, CTSException, TypeException {
        return null;
    }

}
