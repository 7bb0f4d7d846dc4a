/*
 * Converts repository objects (CDS, CTS, feature types, value types, qualified names and CDS ids)
 * to and from their Avro records, and turns each repository and store exception into its Avro
 * record and back. setRepositiry must run before any CDS, value type or id conversion, because
 * those steps create objects and decode ids through the repository and its type manager. A CDS
 * conversion first converts the CTS, then encodes or decodes each feature value with the value
 * type that CTS gives for the feature's name. Outgoing exceptions flatten their cause chain into a
 * list of class name, message and stack trace. Incoming ones rebuild that list as a chain of
 * RestoredException and attach it as the cause of the new exception.
 */
package udms.core.store.avro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.RemoteException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.store.api.StoreAccessType;
import udms.core.store.avro.impl.AvroBlobException;
import udms.core.store.avro.impl.AvroCDS;
import udms.core.store.avro.impl.AvroCDSException;
import udms.core.store.avro.impl.AvroCDSExistsException;
import udms.core.store.avro.impl.AvroCDSLockedException;
import udms.core.store.avro.impl.AvroCDSNotFoundException;
import udms.core.store.avro.impl.AvroCDSTaskLockedException;
import udms.core.store.avro.impl.AvroCTS;
import udms.core.store.avro.impl.AvroCTSExistsException;
import udms.core.store.avro.impl.AvroCTSNotFoundException;
import udms.core.store.avro.impl.AvroCTSRelianceException;
import udms.core.store.avro.impl.AvroExceptionCause;
import udms.core.store.avro.impl.AvroFeature;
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
import udms.core.store.avro.impl.AvroPrimitiveValueTypeNotFoundException;
import udms.core.store.avro.impl.AvroQName;
import udms.core.store.avro.impl.AvroStackTraceElement;
import udms.core.store.avro.impl.AvroTypeException;
import udms.core.store.avro.impl.AvroValueType;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSExistsException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

/**
 * Nearly every public method is an overload of convert, picked by the argument's static type, so
 * the caller's declared type decides which direction and which mapping runs.
 */
public class AvroConverter {

    /**
     * Taken from the repository in setRepositiry and used only to look up value types when
     * decoding an AvroValueType.
     */
    private TypeManager typeManager;
    /**
     * Creates new CDS instances and supplies the id generator that turns id bytes back into CDSId
     * objects.
     */
    private Repository repository;
    private Logger log = Logger.getLogger(AvroConverter.class);

    /**
     * Calls getTypeManager at once, so a null repository throws NullPointerException here rather
     * than on a later conversion.
     */
    public void setRepositiry(Repository repository) {
        this.repository = repository;
        typeManager = repository.getTypeManager();
    }

    /**
     * The id is optional, but deLinkMap is read without a null check and must be present. A
     * feature whose name is not in the CTS, or whose bytes its value type rejects, is logged and
     * dropped, so the result can hold fewer features than the record.
     */
    public CDS convert(AvroCDS avroCDS) {
        CDS cds = repository.newCDS();
        if (avroCDS.id != null) {
            cds.setId(convertAvroCDSId(avroCDS.id));
        }
        // The CTS is converted before the features because each feature's value type is looked up
        // in it by name.
        CTS cts = convert(avroCDS.cts);
        cds.setCTS(cts);

        if (avroCDS.features != null) {
            for (AvroFeature avroFeature : avroCDS.features) {
                String qName = convert(avroFeature.name);
                try {
                    ValueType valueType = cts.getFeatureTypeByName(qName).getValueType();
                    // array() returns the whole backing array, so the buffer must be array-backed
                    // and its value must fill that array from index zero.
                    Object value = valueType.fromBytes(avroFeature.value.array());
                    cds.setFeature(qName, value);
                } catch (FeatureNameNotFoundException e) {
                    log.warn(e.getMessage());
                } catch (IllegalFeatureValueException e) {
                    log.warn(e.getMessage());
                }
            }
        }

        // Each link name keeps its ids in list order. Each id is decoded by convertAvroCDSId,
        // which reads the buffer up to its limit and leaves the buffer's position there.
        Map<String, List<CDSId>> deLink = new HashMap<String, List<CDSId>>(avroCDS.deLinkMap.size());
        for (Entry<CharSequence, List<ByteBuffer>> link : avroCDS.deLinkMap.entrySet()) {
            List<CDSId> ids = new ArrayList<CDSId>(link.getValue().size());
            for (ByteBuffer cds_id : link.getValue()) {
                ids.add(convertAvroCDSId(cds_id));
            }
            deLink.put(convert(link.getKey()), ids);
        }
        cds.setdeLinkMap(deLink);

        return cds;
    }

    /**
     * Mirrors convert(AvroCDS). A feature whose name the CTS does not know is logged and left out.
     * Value encoding errors are not caught here.
     */
    public AvroCDS convert(CDS cds) {
        AvroCDS avroCDS = new AvroCDS();

        CDSId id = cds.getId();
        if (id != null) {
            avroCDS.id = this.convert(id);
        }
        avroCDS.cts = this.convert(cds.getCTS());
        avroCDS.features = new ArrayList<AvroFeature>(cds.getFeatures().size());
        for (Entry<String, Object> feature : cds.getFeatures().entrySet()) {
            AvroFeature avroFeature = new AvroFeature();
            avroFeature.name = convert(feature.getKey());

            try {
                ValueType valueType = cds.getCTS().getFeatureTypeByName(feature.getKey()).getValueType();
                byte[] value = valueType.toBytes(feature.getValue());

                // The buffer is exactly as long as the encoded value. For example, an 8-byte value
                // gives capacity 8 and position 8 after put. reset returns the position to 0, so
                // remaining() is 8 again for the reader.
                ByteBuffer byteBuffer = ByteBuffer.allocate(value.length);
                byteBuffer.mark();  // position is moved back to the start after writing
                byteBuffer.put(value);
                byteBuffer.reset();
                avroFeature.value = byteBuffer;

                avroCDS.features.add(avroFeature);
            } catch (FeatureNameNotFoundException e) {
                log.warn(e.getMessage());
            }
        }

        // Link names go in unchanged, since a String is already a CharSequence. Each id becomes a
        // buffer that wraps its bytes.
        avroCDS.deLinkMap = new HashMap<CharSequence, List<ByteBuffer>>(cds.getdeLinkMap().size());
        for (Entry<String, List<CDSId>> deLink : cds.getdeLinkMap().entrySet()) {
            List<ByteBuffer> ids = new ArrayList<ByteBuffer>();
            for (CDSId cds_id : deLink.getValue()) {
                ids.add(convert(cds_id));
            }
            avroCDS.deLinkMap.put(deLink.getKey(), ids);
        }

        return avroCDS;
    }

    /**
     * Feature types are grouped under the QName of the type that declares them. Mixins and their
     * flags are written as two lists matched by position, which convert(AvroCTS) relies on.
     */
    public AvroCTS convert(CTS cts) {
        AvroCTS avroCTS = new AvroCTS();

        avroCTS.ctsName = this.convert(cts.getCTSName());
        //features
        avroCTS.featureTypes = new HashMap<CharSequence, List<AvroFeatureType>>(cts.getFeaturesMap().size());
        for (Entry<QName, Map<String, FeatureType>> ctsFeatureType : cts.getFeaturesMap().entrySet()) {
            List<AvroFeatureType> avroFeatureTypes = new ArrayList<AvroFeatureType>();
            for (Entry<String, FeatureType> featureType : ctsFeatureType.getValue().entrySet()) {
                AvroFeatureType avroFeatureType = new AvroFeatureType();
                avroFeatureType.featureName = convert(featureType.getKey());
                avroFeatureType.featureTypeName = convert(featureType.getValue().getFeatureTypeName());
                avroFeatureType.valueType = convert(featureType.getValue().getValueType());
                avroFeatureTypes.add(avroFeatureType);
            }
            // The group key is stored as QName.toString(). decodeQName splits it again at the
            // first colon, so the two must agree on that form.
            avroCTS.featureTypes.put(ctsFeatureType.getKey().toString(), avroFeatureTypes);
        }
        //mixins
        avroCTS.mixins = new ArrayList<AvroQName>(cts.listMixins().size());
        // Mixin i belongs with flag i in mixinsWithDefinition. The lists keep the iteration order
        // of listMixins and getWithDefinitionBoolean.
        for (QName mixin : cts.listMixins()) {
            avroCTS.mixins.add(this.convert(mixin));
        }
        //mixins type
        avroCTS.mixinsWithDefinition = new ArrayList<Boolean>(cts.getWithDefinitionBoolean().size());
        for (Boolean mixin : cts.getWithDefinitionBoolean()) {
            avroCTS.mixinsWithDefinition.add(mixin);
        }
        // primary key, encrypted features and access type, which ids, encryption and the MySQL
        // mirror of a CDS sent over Avro depend on
        avroCTS.primaryKey = new ArrayList<CharSequence>(cts.getPrimaryKey());
        avroCTS.encrypt = new ArrayList<CharSequence>(cts.getEncrypt());
        // The access type is stored by enum constant name and read back with valueOf, so renaming
        // a StoreAccessType constant makes existing records unreadable.
        avroCTS.accessType = cts.getAccessType().name();
        return avroCTS;
    }

    /**
     * An illegal CTS name is the only problem that stops this conversion: it is rethrown as
     * IllegalArgumentException. Illegal feature names, name clashes, duplicate mixins and
     * primary-key errors are logged, and the CTS is still returned.
     */
    public CTS convert(AvroCTS avroCTS) {
        CTSImpl cts = null;
        try {
            cts = new CTSImpl(this.convert(avroCTS.ctsName));
        } catch (IllegalNameException e1) {
            log.warn(e1.getMessage());
            throw new IllegalArgumentException(e1.getMessage(), e1);
        }
        //features
        Map<QName, Map<String, FeatureType>> ctsFeatures = new HashMap<QName, Map<String, FeatureType>>();
        for (Entry<CharSequence, List<AvroFeatureType>> avroCTSFeatureType : avroCTS.featureTypes.entrySet()) {
            Map<String, FeatureType> features = new HashMap<String, FeatureType>();
            for (AvroFeatureType avroFeatureType : avroCTSFeatureType.getValue()) {
                try {
                    // A feature type with an illegal name is dropped. Its group is still added,
                    // even when every entry was dropped and the group is empty.
                    FeatureType featureType = new FeatureTypeImpl(convert(avroFeatureType.featureTypeName),
                            convert(avroFeatureType.valueType));
                    features.put(convert(avroFeatureType.featureName), featureType);
                } catch (IllegalNameException e) {
                    log.warn(e.getMessage());
                }
            }
            // The key must contain a colon. See decodeQName for how "ns:Name" and ":Name" are
            // split.
            ctsFeatures.put(this.decodeQName(avroCTSFeatureType.getKey().toString()), features);
        }
        try {
            // All groups are added in one call. A name clash is logged rather than thrown, so the
            // caller still gets the CTS.
            cts.addFeatures(ctsFeatures);
        } catch (FeatureNameExistsException e) {
            log.warn(e.getMessage());
        }

        //mixins
        for (int i = 0; i < avroCTS.mixins.size(); i++) {
            try {
                cts.addMixin(this.convert(avroCTS.mixins.get(i)), avroCTS.mixinsWithDefinition.get(i).booleanValue());
            } catch (CTSExistsException e) {
                log.warn(e.getMessage());
            }
        }
        try {
            cts.setPrimaryKey(convert(avroCTS.primaryKey));
        } catch (CTSException e) {
            log.warn(e.getMessage());
        }
        cts.setEncrypt(convert(avroCTS.encrypt));
        // valueOf throws IllegalArgumentException for a name that is not a StoreAccessType
        // constant.
        cts.setAcessType(StoreAccessType.valueOf(avroCTS.accessType.toString()));

        return cts;
    }

    /**
     * Turns each element into a String with toString, in the same order. A null list or null
     * element throws NullPointerException.
     */
    private List<String> convert(List<CharSequence> strings) {
        List<String> result = new ArrayList<String>(strings.size());
        for (CharSequence string : strings) {
            result.add(string.toString());
        }
        return result;
    }

    /**
     * Only the type name and value type are filled in. The featureName field is left unset, and
     * convert(CTS) fills in its own records rather than calling this method.
     */
    public AvroFeatureType convert(FeatureType featureType) {
        AvroFeatureType avroFeatureType = new AvroFeatureType();
        avroFeatureType.featureTypeName = convert(featureType.getFeatureTypeName());
        avroFeatureType.valueType = convert(featureType.getValueType());

        return avroFeatureType;
    }

    /**
     * Returns null when the type name is illegal, so callers must check for null.
     */
    public FeatureType convert(AvroFeatureType avroFeatureType) {
        FeatureType featureType = null;
        try {
            featureType = new FeatureTypeImpl(convert(avroFeatureType.featureTypeName), convert(avroFeatureType.valueType));
        } catch (IllegalNameException e) {
            log.warn(e.getMessage());
            return null;
        }

        return featureType;
    }

    /**
     * Only a LINK value type carries the name of the target CTS. For every other primitive type,
     * ctsName is left unset.
     */
    public AvroValueType convert(ValueType valueType) {
        AvroValueType avroValueType = new AvroValueType();

        avroValueType.primitiveValueType = valueType.getPrimitiveValueType().getName();
        avroValueType.isMultiValue = valueType.isMultiValue();
        avroValueType.isHierarchical = valueType.isHierarchical();
        if (avroValueType.primitiveValueType.toString().equals("LINK"))
            avroValueType.ctsName = convert(valueType.getCTSName());

        return avroValueType;
    }

    /**
     * Uses the value type the type manager returns for the primitive name and the multi-value and
     * hierarchical flags. If the primitive name is unknown, the warning is logged and a non-LINK
     * type comes back as null.
     */
    public ValueType convert(AvroValueType avroValueType) {
        ValueType valueType = null;
        try {
            valueType = typeManager.getValueType(convert(avroValueType.primitiveValueType),
                    avroValueType.isMultiValue, avroValueType.isHierarchical);
        } catch (PrimitiveValueTypeNotFoundException e) {
            log.warn(e.getMessage());
        }

        if (avroValueType.primitiveValueType.toString().equals("LINK"))
            valueType.setCTSName(convert(avroValueType.ctsName));

        return valueType;
    }

    /**
     * A null id becomes a null buffer, which the exception converters rely on when an exception
     * has no id.
     */
    public ByteBuffer convert(CDSId cdsId) {
        if (cdsId == null)
            return null;
        return ByteBuffer.wrap(cdsId.toBytes());
    }

    /**
     * Copies the bytes from position to limit and leaves the position at the limit. For example, a
     * buffer at position 0 with limit 16 yields 16 bytes and then has 0 remaining, so a second
     * decode needs a rewind. The buffer must not be null.
     */
    public CDSId convertAvroCDSId(ByteBuffer cdsId) {
        byte[] bytes = new byte[cdsId.remaining()];
        cdsId.get(bytes);
        return repository.getIdGenerator().fromBytes(bytes);
    }

    /**
     * Splits at the first colon: "ns:Person" gives namespace "ns" and name "Person", and ":Person"
     * gives a null namespace. With no colon, indexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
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
     * Null maps to null. Otherwise the namespace and name are copied field for field.
     */
    public AvroQName convert(QName name) {
        if (name == null)
            return null;

        AvroQName avroQName = new AvroQName();
        avroQName.namespace = name.getNamespace();
        avroQName.name = name.getName();
        return avroQName;
    }

    /**
     * Null maps to null. Both fields must be non-null, because toString is called on each.
     */
    public QName convert(AvroQName avroQName) {
        if (avroQName == null)
            return null;

        return new QName(avroQName.namespace.toString(), avroQName.name.toString());
    }

    /**
     * Avro string fields arrive as CharSequence. This gives a String, or null for null.
     */
    public String convert(CharSequence message) {
        if (message == null)
            return null;
        return message.toString();
    }

    /**
     * The list starts with the throwable itself and follows getCause until null. For example, A
     * caused by B gives [A, B].
     */
    private List<AvroExceptionCause> buildCauses(Throwable throwable) {
        List<AvroExceptionCause> causes = new ArrayList<AvroExceptionCause>();

        for (Throwable cause = throwable; cause != null; cause = cause.getCause())
            causes.add(convertCause(cause));

        return causes;
    }

    /**
     * Records the concrete class name, the message (possibly null) and every stack frame in order.
     */
    private AvroExceptionCause convertCause(Throwable throwable) {
        AvroExceptionCause cause = new AvroExceptionCause();
        cause.className = convert(throwable.getClass().getName());
        cause.message = convert(throwable.getMessage());

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        cause.stackTrece = new ArrayList<AvroStackTraceElement>(stackTrace.length);

        for (StackTraceElement el : stackTrace)
            cause.stackTrece.add(convert(el));

        return cause;
    }

    /**
     * Copies the four frame fields. getFileName can be null, and getLineNumber is negative when
     * the line is unknown.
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
     * The rebuilt chain becomes the cause of the new exception. For example, [A, B] gives new
     * exception, caused by restored A, caused by restored B. initCause throws
     * IllegalStateException if a cause is already set.
     */
    private void restoreCauses(List<AvroExceptionCause> remoteCauses, Throwable throwable) {
        Throwable causes = restoreCauses(remoteCauses);

        if (causes != null)
            throwable.initCause(causes);
    }

    /**
     * Each entry becomes the cause of the entry before it, in list order, and the first entry is
     * returned as the outermost cause. An empty list yields null.
     */
    private Throwable restoreCauses(List<AvroExceptionCause> remoteCauses) {
        // result keeps the head of the chain to return. last is the tail that the next restored
        // entry is linked under.
        Throwable result = null;
        Throwable last = null;

        for (AvroExceptionCause remoteCause : remoteCauses) {
            List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>(remoteCause.stackTrece.size());

            for (AvroStackTraceElement el : remoteCause.stackTrece)
                stackTrace.add(new StackTraceElement(convert(el.className), convert(el.methodName), convert(el.fileName), el.lineNumber));

            // The remote frames are kept in the field behind getOriginalStackTrace. They are not
            // installed with setStackTrace, so getStackTrace shows where this object was created.
            RestoredException cause = new RestoredException(convert(remoteCause.message), convert(remoteCause.className), stackTrace);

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
     * A non-static inner class that stands in for an exception whose class may not exist locally.
     * The message is prefixed with the remote class name, so "x.Foo" with message "bad" reads
     * "[remote exception of type x.Foo]bad".
     */
    private class RestoredException extends Exception {

        private String originalClass;
        private String originalMessage;
        private List<StackTraceElement> stackTrace;

        public RestoredException(String message, String originalClass, List<StackTraceElement> stackTrace) {
            // StringBuilder.append writes "null" for a null message or class name, so the message
            // is never null.
            super(new StringBuilder("[remote exception of type ").append(originalClass).append("]").append(message).toString());

            this.originalMessage = message;
            this.originalClass = originalClass;
            this.stackTrace = stackTrace;
        }

        @SuppressWarnings("unused")
        public String getOriginalClass() {
            return originalClass;
        }

        @SuppressWarnings("unused")
        public List<StackTraceElement> getOriginalStackTrace() {
            return stackTrace;
        }

        @SuppressWarnings("unused")
        public String getOriginalMessage() {
            return originalMessage;
        }
    }

    /**
     * Each outgoing converter copies the fields its Avro record defines, then adds the full cause
     * list, with this exception as the first entry.
     */
    public AvroTypeException convert(TypeException exception) {
        AvroTypeException avroException = new AvroTypeException();

        avroException.message = exception.getMessage();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    /**
     * Each incoming converter rebuilds the exception from the record's fields, then attaches the
     * restored causes with restoreCauses.
     */
    public TypeException convert(AvroTypeException avroException) {
        TypeException exception = new TypeException(convert(avroException.message));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * The Avro transport exception is wrapped directly as the cause. There is no cause list to
     * rebuild.
     */
    public RemoteException convert(AvroRemoteException exception) {
        return new RemoteException(exception.getMessage(), exception);
    }

    public AvroPrimitiveValueTypeNotFoundException convert(PrimitiveValueTypeNotFoundException exception) {
        AvroPrimitiveValueTypeNotFoundException avroException = new AvroPrimitiveValueTypeNotFoundException();

        avroException.name = exception.getName();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public PrimitiveValueTypeNotFoundException convert(AvroPrimitiveValueTypeNotFoundException avroException) {
        PrimitiveValueTypeNotFoundException exception = new PrimitiveValueTypeNotFoundException(convert(avroException.name));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroNameSpaceNotFoundException convert(NameSpaceNotFoundException exception) {
        AvroNameSpaceNotFoundException avroException = new AvroNameSpaceNotFoundException();

        avroException.nameSpace = exception.getNameSpace();
        avroException.remoteCauses = buildCauses(exception);
        log.debug("namespace not found... exception converting..");
        return avroException;
    }

    public NameSpaceNotFoundException convert(AvroNameSpaceNotFoundException avroException) {
        NameSpaceNotFoundException exception = new NameSpaceNotFoundException(convert(avroException.nameSpace));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroNameSpaceExistsException convert(NameSpaceExistsException exception) {
        AvroNameSpaceExistsException avroException = new AvroNameSpaceExistsException();

        avroException.nameSpace = exception.getNameSpace();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public NameSpaceExistsException convert(AvroNameSpaceExistsException avroException) {
        NameSpaceExistsException exception = new NameSpaceExistsException(convert(avroException.nameSpace));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroNameSpaceRelianceException convert(NameSpaceRelianceException exception) {
        AvroNameSpaceRelianceException avroException = new AvroNameSpaceRelianceException();

        avroException.nameSpace = exception.getNameSpace();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public NameSpaceRelianceException convert(AvroNameSpaceRelianceException avroException) {
        NameSpaceRelianceException exception = new NameSpaceRelianceException(convert(avroException.nameSpace));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroIllegalNameException convert(IllegalNameException exception) {
        AvroIllegalNameException avroException = new AvroIllegalNameException();

        avroException.name = exception.getName();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public IllegalNameException convert(AvroIllegalNameException avroException) {
        IllegalNameException exception = new IllegalNameException(convert(avroException.name));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * Carries both the original type and the target value type, and both are rebuilt on the way
     * back.
     */
    public AvroIllegalFeatureValueException convert(IllegalFeatureValueException exception) {
        AvroIllegalFeatureValueException avroException = new AvroIllegalFeatureValueException();

        avroException.originalType = exception.getOriginalType();
        avroException.valueType = exception.getValueType();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public IllegalFeatureValueException convert(AvroIllegalFeatureValueException avroException) {
        IllegalFeatureValueException exception = new IllegalFeatureValueException(convert(avroException.originalType), convert(avroException.valueType));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * The CTS name is a QName, so it goes through convert(QName) and can be null on both sides.
     */
    public AvroCTSExistsException convert(CTSExistsException exception) {
        AvroCTSExistsException avroException = new AvroCTSExistsException();

        avroException.ctsName = convert(exception.getCTSName());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CTSExistsException convert(AvroCTSExistsException avroException) {
        CTSExistsException exception = new CTSExistsException(convert(avroException.ctsName));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCTSNotFoundException convert(CTSNotFoundException exception) {
        AvroCTSNotFoundException avroException = new AvroCTSNotFoundException();

        avroException.ctsName = convert(exception.getCtsName());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CTSNotFoundException convert(AvroCTSNotFoundException avroException) {
        CTSNotFoundException exception = new CTSNotFoundException(convert(avroException.ctsName));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCTSRelianceException convert(CTSRelianceException exception) {
        AvroCTSRelianceException avroException = new AvroCTSRelianceException();

        avroException.message = exception.getMessage();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CTSRelianceException convert(AvroCTSRelianceException avroException) {
        CTSRelianceException exception = new CTSRelianceException(convert(avroException.message));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * The feature type name is taken from getFeatureType and is null-safe through
     * convert(CharSequence).
     */
    public AvroFeatureTypeExistsException convert(FeatureTypeExistsException exception) {
        AvroFeatureTypeExistsException avroException = new AvroFeatureTypeExistsException();

        avroException.featureTypeName = convert(exception.getFeatureType());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public FeatureTypeExistsException convert(AvroFeatureTypeExistsException avroException) {
        FeatureTypeExistsException exception = new FeatureTypeExistsException(convert(avroException.featureTypeName));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroFeatureTypeNotFoundException convert(FeatureTypeNotFoundException exception) {
        AvroFeatureTypeNotFoundException avroException = new AvroFeatureTypeNotFoundException();

        avroException.featureTypeName = convert(exception.getName());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public FeatureTypeNotFoundException convert(AvroFeatureTypeNotFoundException avroException) {
        FeatureTypeNotFoundException exception = new FeatureTypeNotFoundException(convert(avroException.featureTypeName));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroFeatureTypeRelianceException convert(FeatureTypeRelianceException exception) {
        AvroFeatureTypeRelianceException avroException = new AvroFeatureTypeRelianceException();

        avroException.featureTypeName = convert(exception.getFeaturetypeName());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public FeatureTypeRelianceException convert(AvroFeatureTypeRelianceException avroException) {
        FeatureTypeRelianceException exception = new FeatureTypeRelianceException(convert(avroException.featureTypeName));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * The id may be null and then stays null. The message comes from getSelfMessage rather than
     * getMessage.
     */
    public AvroInvalidCDSException convert(InvalidCDSException exception) {
        AvroInvalidCDSException avroException = new AvroInvalidCDSException();

        avroException.cdsId = convert(exception.getCDSId());
        avroException.message = exception.getSelfMessage();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public InvalidCDSException convert(AvroInvalidCDSException avroException) {
        // This converter checks for a null id before decoding. The other id-carrying converters
        // below pass cdsId straight to convertAvroCDSId, so for them it must be set.
        CDSId cdsid = (avroException.cdsId == null) ? null : convertAvroCDSId(avroException.cdsId);
        InvalidCDSException exception = new InvalidCDSException(convert(avroException.message), cdsid);

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroBlobException convert(BlobException exception) {
        AvroBlobException avroException = new AvroBlobException();

        avroException.message = exception.getMessage();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public BlobException convert(AvroBlobException avroException) {
        BlobException exception = new BlobException(convert(avroException.message));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCDSNotFoundException convert(CDSNotFoundException exception) {
        AvroCDSNotFoundException avroException = new AvroCDSNotFoundException();

        avroException.cdsId = convert(exception.getCDSId());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    /**
     * cdsId must be present, because convertAvroCDSId reads the buffer without a null check.
     */
    public CDSNotFoundException convert(AvroCDSNotFoundException avroException) {
        CDSNotFoundException exception = new CDSNotFoundException(convertAvroCDSId(avroException.cdsId));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCDSExistsException convert(CDSExistsException exception) {
        AvroCDSExistsException avroException = new AvroCDSExistsException();

        avroException.cdsId = convert(exception.getCDSId());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CDSExistsException convert(AvroCDSExistsException avroException) {
        CDSExistsException exception = new CDSExistsException(convertAvroCDSId(avroException.cdsId));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCDSLockedException convert(CDSLockedException exception) {
        AvroCDSLockedException avroException = new AvroCDSLockedException();

        avroException.cdsId = convert(exception.getCDSId());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CDSLockedException convert(AvroCDSLockedException avroException) {
        CDSLockedException exception = new CDSLockedException(convertAvroCDSId(avroException.cdsId));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    /**
     * Only the message and cause list cross the wire. Subclass fields of the exception are not
     * kept.
     */
    public AvroCDSException convert(CDSException exception) {
        AvroCDSException avroException = new AvroCDSException();

        avroException.message = exception.getMessage();
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CDSException convert(AvroCDSException avroException) {
        CDSException exception = new CDSException(convert(avroException.message));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

    public AvroCDSTaskLockedException convert(CDSTaskLockedException exception) {
        AvroCDSTaskLockedException avroException = new AvroCDSTaskLockedException();

        avroException.cdsId = convert(exception.getCDSId());
        avroException.remoteCauses = buildCauses(exception);

        return avroException;
    }

    public CDSTaskLockedException convert(AvroCDSTaskLockedException avroException) {
        // Like the locked and not-found cases, the id is decoded with no null check and the causes
        // are attached afterwards.
        CDSTaskLockedException exception = new CDSTaskLockedException(convertAvroCDSId(avroException.cdsId));

        restoreCauses(avroException.remoteCauses, exception);

        return exception;
    }

}
