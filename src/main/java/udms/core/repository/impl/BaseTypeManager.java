package udms.core.repository.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.meta.MetaData;
import udms.core.meta.MetaManager;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.MathType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.ValueType;
import udms.core.repository.api.View;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSOnCDSException;
import udms.core.repository.exception.CTSOnCTSException;
import udms.core.repository.exception.CTSOnDefinitionException;
import udms.core.repository.exception.CTSOnFeatureTypeException;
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
import udms.core.repository.exception.NullTypeException;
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
import udms.core.store.api.StoreAccessType;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Builds on AbstractTypeManager, which supplies the fields and methods used here but not declared
 * in this class: the zooKeeper handle, idGenerator, the cache getters and updaters, getValueType
 * and registerPrimitiveValueType.
 */
public class BaseTypeManager extends AbstractTypeManager {

    static Logger logger = Logger.getLogger(BaseTypeManager.class);

    /**
     * Persistent store behind every type. Each create, update and delete here writes to it first
     * and changes the local cache only after that write returns without an exception.
     */
    private MetaManager metaManager;

    /**
     * Name of the shared namespace. createFeatureType compares it ignoring case, and
     * mixinWithLinkCTS upper-cases the namespace before comparing, so "global" and "Global" also
     * match.
     */
    private static String GLOBAL = "GLOBAL";

    /**
     * Looks up process definitions by CTS name string. deleteCTSByName uses it to refuse a delete,
     * and dropCTS uses it to delete those definitions.
     */
    private BaseTaskModel baseTaskModel;

    /**
     * Set after construction. While it is null, deleteCTSByName skips its CDS usage check, but
     * dropCTS calls it directly, so it must be set before any drop method runs.
     */
    private Repository repository;

    /**
     * The primitive value types are registered and metaManager is assigned before setupCaches
     * runs. The loaders in this class need both the metaManager reference and the registered value
     * types.
     */
    public BaseTypeManager(ZooKeeperItf zookeeper, MetaManager metaManager, BaseTaskModel baseTaskModel) throws InterruptedException, KeeperException {
        super(zookeeper);

        registerDefaultValueTypes();

        this.metaManager = metaManager;
        this.baseTaskModel = baseTaskModel;
        this.setupCaches();
    }

    /**
     * Injected separately rather than through the constructor; the field stays null until this is
     * called.
     */
    @Override
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * The written data is empty because the write itself is the signal. Version -1 follows the
     * ZooKeeper convention of matching any version, so concurrent signals from several writers do
     * not conflict over versions.
     */
    private void notifyCacheInvalidate() throws KeeperException, InterruptedException {
        zooKeeper.setData("/UDMS/TypeManager/cache", null, -1);
    }

    /**
     * Sends a fresh invalidation after the superclass reconnection handling. A KeeperException is
     * logged at info level and swallowed, while an InterruptedException reaches the caller.
     */
    @Override
    protected void cacheInvalidationReconnected() throws InterruptedException {
        super.cacheInvalidationReconnected();

        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.info("Exception occurred while sending a cache invalidation notification after reconnecting to zookeeper");
        }
    }

    // helper method for getCTSWithoutCAche()
    private Map<String, FeatureType> getFeaturesOfMixin(QName CTSName, Map<String, FeatureType> tempFeatures, Map<String, MetaData> CTSMap, Map<QName, FeatureType> featureTypeMap) {
        // Reads the raw stored structure of CTSName from the DataType listing, not from the cache.
        // The value maps each section name, such as FeatureType or Mixin, to a flat list of
        // strings. A mixin name that is absent from CTSMap makes get return null, and the getValue
        // call then throws a NullPointerException.
        Map<String, List<String>> CTSStructure = (Map<String, List<String>>) CTSMap.get(CTSName.toString()).getValue();

        List<String> featureTypes = CTSStructure.get("FeatureType");
        List<String> temp = new ArrayList<String>();
        Map<QName, Map<String, FeatureType>> tempMixin = new HashMap<QName, Map<String, FeatureType>>();

        // The FeatureType list alternates feature name and feature type name, for example [name1,
        // type1, name2, type2]. Index j is read as the name and ++j as its type, so each pass
        // consumes two entries. Unlike getCTSWithoutCache, this method keeps any namespace prefix
        // on the feature name.
        for (int j = 0; j < featureTypes.size()-1; j++) {
            String qNameFeatureName = featureTypes.get(j);
            QName qNameFeatureTypeName = new QName();
            qNameFeatureTypeName.fromString(featureTypes.get(++j));
            // A type name that is missing from featureTypeMap gives null here, and that null is
            // stored under the feature name.
            FeatureType featureType = featureTypeMap.get(qNameFeatureTypeName);
            tempFeatures.put(qNameFeatureName, featureType);
            // temp records this CTS's own feature names so the renaming step below can detect
            // mixin features that clash with them.
            temp.add(qNameFeatureName);
        }

        // Mixin entries are a mixin name, normally followed by its with-definition flag. This loop
        // takes the name at j and steps over the following entry with j++ without reading it.
        List<String> mixins = CTSStructure.get("Mixin");
        // Counts, for each feature name, how many of the direct mixins supply it. A count above
        // one marks a clash between mixins.
        Map<String, Integer> mFeatures = new HashMap<String, Integer>();
        for (int j = 0; j < mixins.size(); j++) {
            QName qNameCTSName = new QName();
            qNameCTSName.fromString(mixins.get(j));
            j++;

            Map<String, FeatureType> tempFeature = new HashMap<String, FeatureType>();
            // Each mixin is flattened by recursion, so a mixin's own nested mixins are folded into
            // its map with the same renaming rules before the counting below.
            tempFeature = getFeaturesOfMixin(qNameCTSName, tempFeature, CTSMap, featureTypeMap);

            tempMixin.put(qNameCTSName, tempFeature);

            List<String> tempFeatureNames = new ArrayList<String>();
            tempFeatureNames.addAll(tempFeature.keySet());
            for (String s : tempFeatureNames) {
                if (s.contains(":"))
                    s = s.substring(s.indexOf(":") + 1);
            }
            for (int k = 0; k < tempFeatureNames.size(); k++) {
                if (mFeatures.containsKey(tempFeatureNames.get(k))) {
                    int n = mFeatures.get(tempFeatureNames.get(k));
                    mFeatures.put(tempFeatureNames.get(k), n + 1);
                } else {
                    mFeatures.put(tempFeatureNames.get(k), 1);
                }
            }
        }

        // Collects the names supplied by two or more mixins. Example: M1 gives {a, b} and M2 gives
        // {b, c}, so the counts are a=1, b=2, c=1 and allMixinFeature is [b].
        List<String> allMixinFeature = new ArrayList<String>();
        for (String s : mFeatures.keySet()) {
            if (mFeatures.get(s) > 1) {
                allMixinFeature.add(s);
            }
        }

        // rename mixins
        for (QName q : tempMixin.keySet()) {
            // Each mixin feature keeps its plain name unless it clashes with an own feature or is
            // shared by several mixins; in those cases it is stored as the mixin's QName string
            // plus "." plus the name. Continuing the example with own features [a]: M1's a becomes
            // "M1.a", b becomes "M1.b" and "M2.b", and c stays "c".
            for (String s : tempMixin.get(q).keySet()) {
                String tempQName = s;

                if (temp.contains(tempQName)) {
                    tempQName = q.toString() + "." + tempQName;
                    tempFeatures.put(tempQName, tempMixin.get(q).get(s));
                } else {
                    if (!allMixinFeature.contains(tempQName)) {
                        tempFeatures.put(tempQName, tempMixin.get(q).get(s));
                    } else {
                        tempQName = q.toString() + "." + tempQName;
                        tempFeatures.put(tempQName, tempMixin.get(q).get(s));
                    }
                }
            }
        }

        // Returns the same map that was passed in, now holding the own features and the renamed
        // mixin features.
        return tempFeatures;

    }

    /**
     * Rebuilds every CTS from the DataType listing. Feature types are loaded fresh first, so each
     * feature resolves to the stored definition rather than to a cached one. For each CTS, the own
     * features are added with their namespace prefix removed, then the optional PrimaryKey,
     * Encrypt and AccessType sections are applied, then the mixins are attached together with
     * their flattened feature maps.
     */
    @Override
    protected Map<QName, CTS> getCTSWithoutCache() throws TypeException, PrimitiveValueTypeNotFoundException,
            CTSException {

        Map<QName, CTS> tempResult = new HashMap<QName, CTS>();

        Map<String, MetaData> CTSMap = null;
        try {
            // Any failure while listing, whatever its type, is turned into an IOTypeException with
            // a fixed message, and the original exception is not kept.
            CTSMap = metaManager.list("DataType");
        } catch (Exception e) {
            throw new IOTypeException("During reading a CTS, an IO exception happens");
        }
        Map<QName, FeatureType> featureTypeMap = getFeatureTypeWithoutCache();

        for (String s : CTSMap.keySet()) {
            QName qNameCTS = new QName();

            try {
                // Keys that do not parse as a QName are skipped, so one malformed entry does not
                // stop the whole load.
                qNameCTS.fromString(s);
            } catch (IllegalArgumentException e) {
                continue;
            }

            CTSImpl cts = null;
            try {
                cts = new CTSImpl(qNameCTS);
            } catch (IllegalNameException e1) {
                logger.warn(e1.getMessage());
            }

            Map<String, List<String>> CTSStructure = new HashMap<String, List<String>>();

            MetaData metaData = CTSMap.get(s);
            // The stored value is cast unchecked, so it must be a map from section name to a list
            // of strings, as CTSToMap lays it out.
            CTSStructure = (Map<String, List<String>>) metaData.getValue();
            List<String> featureTypes = CTSStructure.get("FeatureType");

            // Uses the same alternating name and type layout as getFeaturesOfMixin, but removes
            // everything up to and including the first colon from the feature name, so "x:title"
            // becomes "title". Any exception from addFeature is logged and that feature is left
            // out of the CTS.
            for (int j = 0; j < featureTypes.size()-1; j++) {
                String qNameFeatureName = featureTypes.get(j);
                if(qNameFeatureName.contains(":"))
                    qNameFeatureName = qNameFeatureName.substring(qNameFeatureName.indexOf(":")+1);
                QName qNameFeatureTypeName = new QName();
                qNameFeatureTypeName.fromString(featureTypes.get(++j));

                FeatureType featureType = featureTypeMap.get(qNameFeatureTypeName);

                try {
                    cts.addFeature(qNameFeatureName, featureType);
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                }
            }

            // The PrimaryKey, Encrypt and AccessType sections are optional. A missing or empty
            // list leaves the CTS's own default for that setting untouched.
            List<String> primaryKeys = CTSStructure.get("PrimaryKey");
            if (primaryKeys != null && primaryKeys.size() != 0){
                cts.setPrimaryKey(primaryKeys);
            }

            List<String> encrypt = CTSStructure.get("Encrypt");
            if (encrypt != null && encrypt.size() != 0){
                cts.setEncrypt(encrypt);
            }

            List<String> accessType = CTSStructure.get("AccessType");
            if (accessType != null && accessType.size() != 0){
                // Only the first AccessType entry is used. It is upper-cased to match the
                // StoreAccessType constant names, and a value that matches no constant throws an
                // IllegalArgumentException from valueOf.
                cts.setAcessType(StoreAccessType.valueOf(accessType.get(0).toUpperCase()));
            }

            List<String> mixins = CTSStructure.get("Mixin");


            Map<QName, Map<String, FeatureType>> tempFeatures = new HashMap<QName, Map<String, FeatureType>>();
            // Each mixin name is optionally followed by a "true" or "false" with-definition flag.
            // When the next entry is neither, j is stepped back so that entry is read as the next
            // mixin name, and the flag defaults to false. Example: [A, true, B, C, false] gives
            // A=true, B=false and C=false.
            for (int j = 0; j < mixins.size(); j++) {
                QName qNameCTSName = new QName();
                qNameCTSName.fromString(mixins.get(j));

                j++;

                boolean mixinWithDefinition = true;
                if (mixins.get(j).equals("false")) {
                    mixinWithDefinition = false;
                } else if (mixins.get(j).equals("true")) {
                    mixinWithDefinition = true;
                } else {
                    j--;
                    mixinWithDefinition = false;
                }

                try {
                    // A duplicate mixin is logged and does not stop the load; its features are
                    // still gathered below.
                    cts.addMixin(qNameCTSName, mixinWithDefinition);
                } catch (CTSExistsException e) {
                    logger.warn(e.getMessage());
                }

                Map<String, FeatureType> tempFeature = new HashMap<String, FeatureType>();
                // The mixin's features come from the raw listing through getFeaturesOfMixin, so
                // they include the mixin's own nested mixins, renamed where they clash.
                tempFeature = getFeaturesOfMixin(qNameCTSName, tempFeature, CTSMap, featureTypeMap);

                tempFeatures.put(qNameCTSName, tempFeature);

                try {
                    // tempFeatures keeps growing across passes, and the whole map is handed to
                    // addFeatures on each pass. A FeatureNameExistsException is only logged.
                    cts.addFeatures(tempFeatures);
                } catch (FeatureNameExistsException e) {
                    logger.warn(e.getMessage());
                }

            }
            // Each key that parsed as a QName yields an entry, even when some of its features or
            // mixins could not be attached.
            tempResult.put(qNameCTS, cts);
        }

        return tempResult;
    }

    @Override
    protected List<String> getNameSpaceWithoutCache() throws TypeException {

        List<String> tempResult = new ArrayList<String>();

        Map<String, MetaData> nameSpaceMap;
        try {
            nameSpaceMap = metaManager.list("NameSpace");
            tempResult.addAll(nameSpaceMap.keySet());
        } catch (Exception e) {
            throw new IOTypeException("During creating a namespace, an IOException hanppens");
        }

        return tempResult;
    }

    /**
     * Decodes each stored FeatureType entry, a string map in the layout written by
     * featureTypeToMap, into a FeatureTypeImpl keyed by its QName.
     */
    @Override
    protected Map<QName, FeatureType> getFeatureTypeWithoutCache() throws TypeException,
            PrimitiveValueTypeNotFoundException {

        Map<QName, FeatureType> tempResult = new HashMap<QName, FeatureType>();

        Map<String, MetaData> featureTypeMap = null;
        try {
            featureTypeMap = metaManager.list("FeatureType");
        } catch (Exception e) {
            throw new IOTypeException("During reading a featuretype, an IO exception happens");
        }
        for (String s : featureTypeMap.keySet()) {
            QName qNameFeature = new QName();

            try {
                qNameFeature.fromString(s);
            } catch (IllegalArgumentException e) {
                continue;
            }

            MetaData metaData = featureTypeMap.get(s);
            Map<String, String> valueTypes = (Map<String, String>) metaData.getValue();

            String primitiveValueType = valueTypes.get("PrimitiveValueType");
            // The isMultiValue and isHierarchical keys must be present, because equals is called
            // on the looked-up value. Only the exact lowercase string "true" counts as true.
            boolean isMultiValue = valueTypes.get("isMultiValue").equals("true");
            boolean isHierarchical = valueTypes.get("isHierarchical").equals("true");
            // Resolves the stored primitive type name against the types registered in
            // registerDefaultValueTypes.
            ValueType valueType = getValueType(primitiveValueType, isMultiValue, isHierarchical);
            // For a LINK type, DataTypeName names the target CTS. When the key is absent, the link
            // has no target CTS.
            if (primitiveValueType.equals("LINK")) {
                if (valueTypes.get("DataTypeName") != null) {

                    QName qNameCTS = new QName();

                    qNameCTS.fromString(valueTypes.get("DataTypeName"));

                    valueType.setCTSName(qNameCTS);
                }
            }

            // featureTypeToMap writes Dimension, Num and Type only for VECTOR and MATRIX types.
            // When they are present, Num and Dimension are parsed with Integer.valueOf, so a
            // non-numeric value throws NumberFormatException, and Type must name a MathType
            // constant.
            String column = valueTypes.get("Dimension");
            String row = valueTypes.get("Num");
            String type = valueTypes.get("Type");

            FeatureType featureType = null;
            try {
                featureType = new FeatureTypeImpl(qNameFeature, valueType);
                if (row != null) {
                    featureType.setNum(Integer.valueOf(row));
                }
                if (column != null) {
                    featureType.setDimension(Integer.valueOf(column));
                }
                if (type != null) {
                    featureType.setType(MathType.valueOf(type));
                }

            } catch (IllegalNameException e) {
                logger.warn(e.getMessage());
            }

            tempResult.put(qNameFeature, featureType);
        }

        return tempResult;
    }

    /**
     * Lists views straight from MetaManager on every call. createView, deleteViewByName,
     * getViewByName, hasViewName and both list methods each cause a full listing.
     */
    protected Map<QName, View> getViewWithoutCache() throws TypeException {

        Map<QName, View> tempResult = new HashMap<QName, View>();
        Map<String, MetaData> viewMap = null;
        try {
            viewMap = metaManager.list("View");
        } catch (Exception e) {
            throw new IOTypeException("During reading a view, an IO exception happens");
        }
        viewMap.keySet().toArray();
        viewMap.values().toArray();
        for (String s : viewMap.keySet()) {

            QName qNameView = new QName();

            try {
                qNameView.fromString(s);
            } catch (IllegalArgumentException e) {
                continue;
            }

            MetaData metaData = viewMap.get(s);
            Map<String, String> elements = (Map<String, String>) metaData.getValue();
            // CtsName is parsed with the QName string constructor. Condition is passed to the view
            // unchanged and may be null if the key is absent.
            QName CTSName = new QName(elements.get("CtsName"));
            String condition = elements.get("Condition");

            View view = null;
            try {
                view = new ViewImpl(qNameView, CTSName, condition);
            } catch (IllegalNameException e) {
                logger.warn(e.getMessage());
            }

            tempResult.put(qNameView, view);
        }

        return tempResult;
    }

    /**
     * Builds a section map in the layout that getCTSWithoutCache parses. FeatureType alternates
     * feature name and type name for the CTS's own features only, which is the entry stored under
     * its own name in getFeaturesMap. Mixin alternates mixin name and flag. Example: own feature f
     * of type T and mixin M with definition give FeatureType [f, T] and Mixin [M, true].
     */
    private Map<String, List<String>> CTSToMap(CTS cts) {
        Map<String, List<String>> resultCTS = new HashMap<String, List<String>>();

        List<String> resultFeatureType = new ArrayList<String>();
        for (String s : cts.getFeaturesMap().get(cts.getCTSName()).keySet()) {

            resultFeatureType.add(s);
            resultFeatureType
                    .add(cts.getFeaturesMap().get(cts.getCTSName()).get(s).getFeatureTypeName().toString());
        }

        List<String> resultMixin = new ArrayList<String>();
        List<QName> mixins = cts.listMixins();
        // listMixins and getWithDefinitionBoolean are read as parallel lists through one index, so
        // they must have the same length and order.
        List<Boolean> mixinWithDefinition = cts.getWithDefinitionBoolean();
        for (int i = 0; i < mixins.size(); i++) {
            resultMixin.add(mixins.get(i).toString());
            resultMixin.add(mixinWithDefinition.get(i).toString());
        }

        List<String> primaryKey = new ArrayList<String>();
        if (cts.getPrimaryKey() != null)
            primaryKey.addAll(cts.getPrimaryKey());

        List<String> encrypt = new ArrayList<String>();
        if (cts.getEncrypt() != null)
            encrypt.addAll(cts.getEncrypt());

        // Encrypt and PrimaryKey are always written, as empty lists when the CTS has none. The
        // loader treats an empty list as absent.
        resultCTS.put("Encrypt", encrypt);
        resultCTS.put("PrimaryKey", primaryKey);
        resultCTS.put("FeatureType", resultFeatureType);
        resultCTS.put("Mixin", resultMixin);

        List<String> accessType = new ArrayList<String>();
        // AccessType is always written as one entry, so getAccessType must not return null here.
        accessType.add(cts.getAccessType().toString());
        resultCTS.put("AccessType", accessType);

        return resultCTS;
    }

    /**
     * Inverse of the decoding in getFeatureTypeWithoutCache. Booleans are written as "true" or
     * "false", and DataTypeName is written only for a link type that has a target.
     */
    private Map<String, String> featureTypeToMap(FeatureType featureType) {
        Map<String, String> resultFeatureType = new HashMap<String, String>();

        ValueType valueType = featureType.getValueType();

        resultFeatureType.put("PrimitiveValueType", valueType.getPrimitiveValueType().getName());
        resultFeatureType.put("isMultiValue", valueType.isMultiValue() ? "true" : "false");
        resultFeatureType.put("isHierarchical", valueType.isHierarchical() ? "true" : "false");
        if (valueType.isLink() && valueType.getCTSName() != null) {
            resultFeatureType.put("DataTypeName", valueType.getCTSName().toString());
        }

        // Dimension, Num and Type are written only for VECTOR and MATRIX types, and getType must
        // be non-null for those. Example: a VECTOR with dimension 3 and num 1 stores Dimension "3"
        // and Num "1".
        if (valueType.getPrimitiveValueType().getName().equals("VECTOR") || valueType.getPrimitiveValueType().getName().equals("MATRIX")) {
            resultFeatureType.put("Dimension", String.valueOf(featureType.getDimension()));
            resultFeatureType.put("Num", String.valueOf(featureType.getNum()));
            resultFeatureType.put("Type", featureType.getType().name());
        }
        return resultFeatureType;
    }

    /**
     * Uses the same CtsName and Condition keys that getViewWithoutCache reads back.
     */
    private Map<String, String> viewToMap(View view) {
        Map<String, String> resultView = new HashMap<String, String>();
        resultView.put("CtsName", view.getCTSName().toString());
        resultView.put("Condition", view.getCondition());

        return resultView;
    }

    /**
     * When a new CTS mixes in a type whose feature types link to a CTS in the GLOBAL namespace,
     * this creates copies of that CTS and of the linking feature type in the new CTS's own
     * namespace. Example: creating ns1:Order with mixin ns1:Base, where Base uses GLOBAL:AddrLink
     * linking to GLOBAL:Address, creates ns1:Address and ns1:AddrLink. If a copy name already
     * exists, the call throws the matching exists exception.
     */
    private void mixinWithLinkCTS(QName mixin, CTS cts) throws NameSpaceNotFoundException,
            CTSNotFoundException, CTSExistsException, FeatureTypeNotFoundException, TypeException, FeatureTypeExistsException {
        String nameSpace = cts.getCTSName().getNamespace();
        CTS mixinCts = this.getCTSByName(mixin).clone();
        List<QName> mixins = mixinCts.listMixins();
        // Nested mixins are checked against the outer CTS's namespace, because cts is passed on
        // as the target.
        for (QName mixinName : mixins) {
            mixinWithLinkCTS(mixinName, cts);
        }

        Map<String, FeatureType> features = mixinCts.getFeatures();
        for (String s : features.keySet()) {
            FeatureType ft = features.get(s);
            // A copy is made only for a link feature type that has a target, whose target
            // namespace is GLOBAL when upper-cased, and whose target namespace differs exactly
            // from the new CTS's namespace.
            if (ft.getValueType().isLink() && ft.getValueType().getCTSName() != null
                    && ft.getValueType().getCTSName().getNamespace().toUpperCase().equals(GLOBAL)
                    && !ft.getValueType().getCTSName().getNamespace().equals(nameSpace)) {
                // The copies keep their local names and only switch namespace. The copied feature
                // type's link is repointed to the copied CTS name.
                CTS ctsCopy = this.getCTSByName(ft.getValueType().getCTSName()).clone();
                QName ctsCopyName = ctsCopy.getCTSName().clone();
                ctsCopyName.setNameSpace(nameSpace);
                FeatureType ftCopy = ft.clone();
                ftCopy.getValueType().setCTSName(ctsCopyName);
                QName featureTypeCopyName = ftCopy.getFeatureTypeName();
                featureTypeCopyName.setNameSpace(nameSpace);
                ftCopy.setFeatureTypeName(featureTypeCopyName);
                if (this.hasCTSName(ctsCopyName)) {
                    throw new CTSExistsException(ctsCopyName);
                }
                if (this.hasFeatureType(featureTypeCopyName)) {
                    throw new FeatureTypeExistsException(featureTypeCopyName);
                }
                ctsCopy.setCTSName(ctsCopyName);
                // The CTS copy goes through createCTS, so its own mixins are validated and may
                // cause further copies. The feature type is created after it because
                // createFeatureType requires its link target to be in the CTS cache already.
                ctsCopy = this.createCTS(ctsCopy);
                ft = this.createFeatureType(ftCopy);
            }
        }
    }

    /**
     * Validates the namespace, uniqueness and each mixin's existence, copying GLOBAL link targets
     * through mixinWithLinkCTS. It then checks that every own feature type is registered and that
     * the CTS is not empty, persists through metaManager.addCTS, updates the cache and signals
     * invalidation. Any copies made for mixins are already created when a later check fails.
     */
    @Override
    public CTS createCTS(CTS cts) throws NameSpaceNotFoundException,
            CTSExistsException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, FeatureTypeExistsException {


        // check nameSpace
        if (!getNameSpaceCache().contains(cts.getCTSName().getNamespace())) {
            throw new NameSpaceNotFoundException(cts.getCTSName().getNamespace());
        }
        // check CTS
        if (getCTSCache().keySet().contains(cts.getCTSName())) {
            throw new CTSExistsException(cts.getCTSName());
        }
        List<QName> mixins = cts.listMixins();
        for (int i = 0; i < mixins.size(); i++) {
            if (!getCTSCache().keySet().contains(mixins.get(i))) {
                throw new CTSNotFoundException(mixins.get(i));
            }
            // if mixins have link to global's cts, we should copy it to its own namespace
            mixinWithLinkCTS(mixins.get(i), cts);
        }
        // check featureType
        for (String s : cts.getFeaturesMap().get(cts.getCTSName()).keySet()) {
            // The check uses values().contains, so it depends on FeatureType equality against the
            // cached instances rather than only on the type name.
            if (!getFeatureTypeCache().values().contains(
                    cts.getFeaturesMap().get(cts.getCTSName()).get(s))) {
                throw new FeatureTypeNotFoundException(cts.getFeaturesMap().get(cts.getCTSName()).get(s)
                        .getFeatureTypeName());
            }
        }

        Map<String, List<String>> value = CTSToMap(cts);
        // A CTS with neither own features nor mixins is rejected with NullTypeException.
        if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0)
            throw new NullTypeException("CTS");
        MetaData metaData = new MetaData(cts.getCTSName().toString(), "DataType", value);
        try {
            metaManager.addCTS(cts);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a CTS, an IO exception happens");
        }

        // The cache is updated only after the store write succeeds. A failure to send the
        // invalidation signal is logged and does not undo the create.
        this.updateCTSCache(cts);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("create CTS " + cts.getCTSName() + " ok");
        // Returns what getCTSByName gives back from the cache rather than the argument itself.
        return this.getCTSByName(cts.getCTSName());
    }

    /**
     * When a link type names a target, that target must be a cached CTS. In addition, a feature
     * type outside GLOBAL may not link to a GLOBAL CTS, which is why mixinWithLinkCTS makes local
     * copies. Example: ns1:F linking to GLOBAL:C is rejected with a TypeException, while GLOBAL:F
     * linking to GLOBAL:C is allowed.
     */
    @Override
    public FeatureType createFeatureType(FeatureType featureType) throws NameSpaceNotFoundException,
            FeatureTypeExistsException, CTSNotFoundException, TypeException {

        // check nameSpace
        if (!getNameSpaceCache().contains(featureType.getFeatureTypeName().getNamespace())) {
            throw new NameSpaceNotFoundException(featureType.getFeatureTypeName().getNamespace());
        }
        // check featureType
        if (getFeatureTypeCache().keySet().contains(featureType.getFeatureTypeName())) {
            throw new FeatureTypeExistsException(featureType.getFeatureTypeName());
        }
        // check link Cts
        if (featureType.getValueType().isLink()) {

            if (featureType.getValueType().getCTSName() != null)
                if (!getCTSCache().keySet().contains(featureType.getValueType().getCTSName()))
                    throw new CTSNotFoundException(featureType.getValueType().getCTSName());

            if (featureType.getValueType().getCTSName() != null &&
                    !featureType.getFeatureTypeName().getNamespace().equalsIgnoreCase(GLOBAL) &&
                    featureType.getValueType().getCTSName().getNamespace().equalsIgnoreCase(GLOBAL))
                throw new TypeException("Should not link to global");
        }

        MetaData metaData = new MetaData(featureType.getFeatureTypeName().toString(), "FeatureType",
                featureTypeToMap(featureType));
        try {
            metaManager.addMetaData(metaData);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a featuretype, an IO exception happens");
        }
        this.updateFeatureTypeCache(featureType);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("create FeatureType " + featureType.getFeatureTypeName() + " ok");
        // Returns the argument itself, unlike createCTS.
        return featureType;
    }

    @Override
    public String createNameSpace(String nameSpace) throws NameSpaceExistsException, TypeException,
            IllegalNameException {

        // NameRule validates the name before any lookup, so an invalid name fails with
        // IllegalNameException even when a namespace of that name exists.
        NameRule.checkName(nameSpace);

        // check nameSpace
        if (getNameSpaceCache().contains(nameSpace)) {
            throw new NameSpaceExistsException(nameSpace);
        }

        Map<String, String> nameSpaceMap = new HashMap<String, String>();
        nameSpaceMap.put("NameSpaceValue", nameSpace);
        // The namespace name is the stored key. The NameSpaceValue entry is written, but
        // getNameSpaceWithoutCache reads back only the keys.
        MetaData metaData = new MetaData(nameSpace, "NameSpace", nameSpaceMap);
        try {
            metaManager.addMetaData(metaData);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a namespace, an IO exception happens");

        }

        this.updateNameSpaceCache(nameSpace);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("create namespace " + nameSpace + " ok");
        return nameSpace;
    }

    /**
     * Refuses the delete while anything depends on the CTS: another CTS mixing it in, a feature
     * type linking to it that is not among its own features, CDS entries in the repository, or
     * process definitions. Otherwise it removes the CTS from the store, deletes its views and
     * drops its cache entry.
     */
    @Override
    public void deleteCTSByName(QName CTSName) throws NameSpaceNotFoundException,
            CTSNotFoundException, CTSRelianceException, TypeException {
        // check nameSpace
        if (!getNameSpaceCache().contains(CTSName.getNamespace())) {
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        // check CTS
        if (!getCTSCache().keySet().contains(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        }
        for (CTS cts : getCTSCache().values()) {
            List<QName> ctsMixin = cts.listMixins();
            for (int j = 0; j < ctsMixin.size(); j++) {
                if (ctsMixin.get(j).equals(CTSName)) {
                    throw new CTSOnCTSException(CTSName);
                }
            }
        }
        CTS cts = getCTSByName(CTSName);
        // check featureType
        for (FeatureType ft : getFeatureTypeCache().values()) {
            if (ft.getValueType().isLink() && ft.getValueType().getCTSName() != null
                    && ft.getValueType().getCTSName().equals(CTSName)) {

                // A link feature type that the CTS itself uses does not block the delete, so a CTS
                // whose own feature links back to it can still be removed.
                if (!cts.getFeatures().values().contains(ft)) {

                    throw new CTSOnFeatureTypeException(CTSName);
                }
            }
        }

        List<CDSId> cds = new ArrayList<CDSId>();
        // CDS usage is checked only when a repository is set. A listing failure is logged and
        // stops the delete.
        if (repository != null) {
            try {
                // Any failure while listing CDS entries is logged and turned into an
                // IOTypeException, which stops the delete before anything is removed.
                cds = repository.listCDSbyCTS(getCTSCache().get(CTSName));
            } catch (CDSException e) {
                logger.warn(e.getMessage());
                throw new IOTypeException("During delete a CTS, an IO exception happens");
            }
            if (cds.size() > 0) {
                throw new CTSOnCDSException(CTSName);
            }
        }

        // Definitions are looked up by the CTS name's string form.
        if (baseTaskModel.getDefinitionIdByCTSName(CTSName.toString()).size() > 0) {
            throw new CTSOnDefinitionException(CTSName);
        }

        // The store removal runs before the views are deleted and the cache entry is dropped. If
        // it fails, the cache and the views stay untouched.
        try {
            metaManager.removeCTS(cts);
        } catch (Exception e) {
            throw new IOTypeException("During delete a CTS, an IO exception happens");
        }

        // delete the view of cts
        for (View view : getViewWithoutCache().values()) {

            // Each matching view is removed through deleteViewByName, which lists the views again
            // and checks the namespace. A view that is already gone is only logged.
            if (view.getCTSName().equals(CTSName)) {
                try {
                    deleteViewByName(view.getViewName());
                } catch (ViewNotFoundException e) {
                    logger.warn(e.getMessage());
                }
            }
        }

        this.deleteCTSCache(CTSName);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("delete CTS " + CTSName + " ok");
    }

    @Override
    public void deleteFeatureTypeByName(QName featureTypeName) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException {
        // check nameSpace
        if (!getNameSpaceCache().contains(featureTypeName.getNamespace())) {
            throw new NameSpaceNotFoundException(featureTypeName.getNamespace());
        }
        // check featureType
        if (!getFeatureTypeCache().keySet().contains(featureTypeName)) {
            throw new FeatureTypeNotFoundException(featureTypeName);
        }
        // check CTS
        for (CTS cts : getCTSCache().values()) {
            // Refuses to delete a feature type that any cached CTS uses. Each cached CTS is cast
            // to CTSImpl to call containFeatureType, so all of them must be CTSImpl instances.
            if (((CTSImpl) cts).containFeatureType(getFeatureTypeCache().get(featureTypeName))) {
                throw new FeatureTypeRelianceException(featureTypeName);
            }
        }

        try {
            metaManager.removeMetaData("FeatureType", featureTypeName.toString());
        } catch (Exception e) {
            throw new IOTypeException("During deleting a featuretype, an IO exception happens");
        }
        this.deleteFeatureTypeCache(featureTypeName);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("delete featureType " + featureTypeName + " ok");
    }

    /**
     * Only an empty namespace can be deleted. Any cached CTS or feature type whose QName namespace
     * equals it exactly blocks the delete with NameSpaceRelianceException.
     */
    @Override
    public void deleteNamaSpace(String nameSpace) throws NameSpaceNotFoundException,
            NameSpaceRelianceException, TypeException {

        // check whether the nameSpace exist
        if (!getNameSpaceCache().contains(nameSpace)) {
            throw new NameSpaceNotFoundException(nameSpace);
        }
        // check whether the nameSpace is reliance by CTS
        for (QName q : getCTSCache().keySet()) {
            if (q.getNamespace().equals(nameSpace)) {
                throw new NameSpaceRelianceException(nameSpace);
            }
        }
        // check whether the nameSpace is reliance by FeatureType
        for (QName q : getFeatureTypeCache().keySet()) {
            if (q.getNamespace().equals(nameSpace)) {
                throw new NameSpaceRelianceException(nameSpace);
            }
        }

        try {
            metaManager.removeMetaData("NameSpace", nameSpace);
        } catch (Exception e) {
            throw new IOTypeException("During deleting a namespace, an IO exception happens");
        }
        this.deleteNameSpaceCache(nameSpace);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("delete namespace " + nameSpace + " ok");
    }

    /**
     * Checks the namespace, then the CTS name, and returns the result of clone() on the cached
     * CTS. The updateCTS methods edit this returned object and then write it back through
     * updateCTS.
     */
    @Override
    public CTS getCTSByName(QName CTSName) throws NameSpaceNotFoundException,
            CTSNotFoundException {
        // check nameSpace
        if (!getNameSpaceCache().contains(CTSName.getNamespace())) {
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        // check CTS
        if (!getCTSCache().keySet().contains(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        }
        CTS cts = getCTSCache().get(CTSName).clone();
        cts.getFeatures();
        return cts;
    }

    @Override
    public FeatureType getFeatureTypeByName(QName featureTypeName) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException {
        // check nameSpace
        if (!(getNameSpaceCache().contains(featureTypeName.getNamespace()))) {
            throw new NameSpaceNotFoundException(featureTypeName.getNamespace());
        }
        // check featureType
        if (!getFeatureTypeCache().keySet().contains(featureTypeName)) {
            throw new FeatureTypeNotFoundException(featureTypeName);
        }
        // Returns clone() of the cached feature type.
        return getFeatureTypeCache().get(featureTypeName).clone();
    }

    @Override
    public List<QName> listAllCTSName() {
        // Builds a new ArrayList, so callers may change the returned list without changing the
        // cache's key set.
        List<QName> ctsList = new ArrayList<QName>();
        ctsList.addAll(getCTSCache().keySet());
        return ctsList;
    }

    /**
     * Filters all CTS names by exact namespace match, after checking that the namespace exists.
     */
    @Override
    public List<QName> listAllCTSNameByNamespace(String nameSpace) throws NameSpaceNotFoundException {
        // check namespace
        if (!getNameSpaceCache().contains(nameSpace)) {
            throw new NameSpaceNotFoundException(nameSpace);
        }
        List<QName> cts = this.listAllCTSName();
        List<QName> ctsList = new ArrayList<QName>();
        for (int i = 0; i < cts.size(); i++) {
            if (cts.get(i).getNamespace().equals(nameSpace)) {
                ctsList.add(cts.get(i));
            }
        }
        return ctsList;
    }

    @Override
    public List<QName> listAllFeatureTypeName() {
        List<QName> featureTypeList = new ArrayList<QName>();
        featureTypeList.addAll(getFeatureTypeCache().keySet());
        return featureTypeList;
    }

    /**
     * Same filtering as listAllCTSNameByNamespace, applied to the feature type names.
     */
    @Override
    public List<QName> listAllFeatureTypeNameByNamespace(String nameSpace)
            throws NameSpaceNotFoundException {
        // check namespace
        if (!getNameSpaceCache().contains(nameSpace)) {
            throw new NameSpaceNotFoundException(nameSpace);
        }
        List<QName> featureType = this.listAllFeatureTypeName();
        List<QName> featureTypeList = new ArrayList<QName>();
        for (int i = 0; i < featureType.size(); i++) {
            if (featureType.get(i).getNamespace().equals(nameSpace)) {
                featureTypeList.add(featureType.get(i));
            }
        }
        return featureTypeList;
    }

    @Override
    public List<String> listAllNameSpace() {
        List<String> nameSpace = new ArrayList<String>();
        nameSpace.addAll(getNameSpaceCache());
        return nameSpace;
    }

    /**
     * features and featureTypes are parallel lists: features[i] is added with the type named
     * featureTypes[i], so featureTypes must be at least as long as features. updateCTS runs only
     * after every addition succeeds, so a failing lookup or addition stores nothing.
     */
    @Override
    public CTS updateCTSAddFeature(QName CTSName, List<String> features, List<QName> featureTypes)
            throws NameSpaceNotFoundException, CTSNotFoundException,
            FeatureNameExistsException, IllegalNameException,
            TypeException, FeatureTypeNotFoundException {
        // check namespace
        if (!hasNameSpace(CTSName.getNamespace())) {
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        if (!hasCTSName(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        }
        CTS cts = this.getCTSByName(CTSName);
        for (int i = 0; i < features.size(); i++) {
            FeatureType ft = this.getFeatureTypeByName(featureTypes.get(i));
            cts.addFeature(features.get(i), ft);
        }
        this.updateCTS(cts);
        return cts;
    }

    /**
     * Removes each named feature in turn. The first name that is not found throws, and nothing is
     * stored.
     */
    @Override
    public CTS updateCTSDeleteFeature(QName CTSName, List<String> features)
            throws NameSpaceNotFoundException, CTSNotFoundException,
            FeatureNameNotFoundException, TypeException {
        // check namespace , ctsname
        if (!hasNameSpace(CTSName.getNamespace())) {
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        if (!hasCTSName(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        }
        CTS cts = this.getCTSByName(CTSName);
        for (int i = 0; i < features.size(); i++) {
            cts.deleteFeature(features.get(i));
        }
        this.updateCTS(cts);
        return cts;
    }

    /**
     * Adds each name through addPrimaryKey, which the signature shows may throw
     * FeatureNameNotFoundException. The CTS is written back only after all names have been added.
     */
    @Override
    public CTS updateCTSAddPrimaryKey(QName CTSName, List<String> primaryKeys) throws NameSpaceNotFoundException, CTSNotFoundException, CTSException, TypeException, FeatureNameNotFoundException {
        //nameSpace
        if(!hasNameSpace(CTSName.getNamespace())){
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        //cts
        if(!hasCTSName(CTSName)){
            throw new CTSNotFoundException(CTSName);
        }
        CTS cts = this.getCTSByName(CTSName);

        for(String s : primaryKeys){
            cts.addPrimaryKey(s);
        }

        this.updateCTS(cts);
        return cts;
    }

    /**
     * Replaces features pairwise: oldFeatures[i] is removed, then features[i] is added with the
     * type featureTypes[i]. The loop is driven by oldFeatures, so the other two lists must be at
     * least as long. Deleting before adding lets a feature keep its name while changing its type;
     * for example, old [price], new [price] and types [ns:Decimal] changes price's type.
     */
    @Override
    public CTS updateCTSUpdateFeature(QName CTSName, List<String> oldFeatures, List<String> features, List<QName> featureTypes)
            throws NameSpaceNotFoundException, CTSNotFoundException,
            FeatureNameNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException, TypeException {

        //nameSpace
        if(!hasNameSpace(CTSName.getNamespace())){
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        //cts
        if(!hasCTSName(CTSName)){
            throw new CTSNotFoundException(CTSName);
        }
        CTS cts = this.getCTSByName(CTSName);
        //features
        for(int i=0; i<oldFeatures.size(); i++){
            // delete
            cts.deleteFeature(oldFeatures.get(i));
            // add
            FeatureType ft = this.getFeatureTypeByName(featureTypes.get(i));
            cts.addFeature(features.get(i), ft);
        }
        this.updateCTS(cts);
        return cts;
    }

    /**
     * Shared write path for the update methods: it rejects an empty CTS, writes through
     * metaManager.updateCTS, then refreshes the cache and signals invalidation. Any failure inside
     * the try, including NullTypeException, is rethrown as a plain TypeException with a fixed
     * message.
     */
    private CTS updateCTS(CTS cts) throws TypeException {
        try {
            Map<String, List<String>> value = CTSToMap(cts);
            if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0)
                throw new NullTypeException("CTS");
            metaManager.updateCTS(cts);
        } catch (Exception e) {
            throw new TypeException("During updating a CTS, an IO exception happens");
        }
        this.updateCTSCache(cts);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("update CTS " + cts.getCTSName() + " ok");
        return cts;
    }

    // update feature type
    public FeatureType updateFeatureType(FeatureType featureType) throws NameSpaceNotFoundException, FeatureTypeNotFoundException, TypeException {
        // check namespace
        if (!getNameSpaceCache().contains(featureType.getFeatureTypeName().getNamespace())) {
            throw new NameSpaceNotFoundException(featureType.getFeatureTypeName().getNamespace());
        }
        // check featuretype
        if (!getFeatureTypeCache().keySet().contains(featureType.getFeatureTypeName())) {
            throw new FeatureTypeNotFoundException(featureType.getFeatureTypeName());
        }

        // The stored entry is replaced under the same name with a fresh featureTypeToMap encoding,
        // then the cache entry is replaced.
        try {
            metaManager.updateMetaData("FeatureType", featureType.getFeatureTypeName().toString(),
                    featureTypeToMap(featureType));
        } catch (Exception e) {
            throw new IOTypeException("During updating a featuretype, an IO exception happens");
        }
        this.updateFeatureTypeCache(featureType);

        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("update featureType " + featureType.getFeatureTypeName() + " ok");

        return featureType;
    }

    /**
     * Called from the constructor. The names these types report are the ones stored as
     * PrimitiveValueType, such as LINK, VECTOR and MATRIX, which the encoders compare against.
     * LinkValueType is given the inherited idGenerator as it stands at construction time.
     */
    protected void registerDefaultValueTypes() {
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

    //create view
    @Override
    public View createView(View view) throws NameSpaceNotFoundException, CTSExistsException, ViewExistsException, TypeException {

        // check nameSpace
        if (!getNameSpaceCache().contains(view.getViewName().getNamespace())) {
            throw new NameSpaceNotFoundException(view.getViewName().getNamespace());
        }
        // check viewName
        if (getViewWithoutCache().keySet().contains(view.getViewName())) {
            // Checks the name against a fresh view listing, because views are not cached.
            throw new ViewExistsException(view.getViewName());
        }
        // check viewName and CTS 
        if (getCTSCache().keySet().contains(view.getViewName())) {
            // A view may not take the name of an existing CTS; this throws CTSExistsException
            // rather than ViewExistsException.
            throw new CTSExistsException(view.getViewName());
        }

        // The view is only persisted. No cache is updated and no invalidation is sent, because
        // every view read lists MetaManager again.
        MetaData metaData = new MetaData(view.getViewName().toString(), "View", viewToMap(view));
        try {
            metaManager.addMetaData(metaData);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a view, an IO exception happens");
        }

        logger.info("create View " + view.getViewName().toString() + " ok");
        return view;
    }

    // delete view
    @Override
    public void deleteViewByName(QName viewName) throws NameSpaceNotFoundException, ViewNotFoundException, TypeException {

        // check nameSpace
        if (!getNameSpaceCache().contains(viewName.getNamespace())) {
            throw new NameSpaceNotFoundException(viewName.getNamespace());
        }

        // check viewName
        if (!getViewWithoutCache().keySet().contains(viewName)) {
            throw new ViewNotFoundException(viewName);
        }

        // Removes the stored entry only. Like createView, it sends no invalidation signal.
        try {
            metaManager.removeMetaData("View", viewName.toString());
        } catch (Exception e) {
            throw new IOTypeException("During delete a View, an IO exception happens");
        }
        logger.info("delete View " + viewName + " ok");
    }

    // get view 
    @Override
    public View getViewByName(QName viewName)
            throws NameSpaceNotFoundException, TypeException,
            ViewNotFoundException {
        // check nameSpace
        if (!getNameSpaceCache().contains(viewName.getNamespace())) {
            throw new NameSpaceNotFoundException(viewName.getNamespace());
        }
        // check viewName
        if (!getViewWithoutCache().keySet().contains(viewName)) {
            // A missing view fails with ViewNotFoundException after the namespace check has
            // passed.
            throw new ViewNotFoundException(viewName);
        }

        return getViewWithoutCache().get(viewName);

    }

    // get namespace
    @Override
    public String getNameSpaceByName(String nameSpace)
            throws NameSpaceNotFoundException {
        // check namspace
        if (!getNameSpaceCache().contains(nameSpace)) {
            throw new NameSpaceNotFoundException(nameSpace);
        }
        // Returns the argument unchanged once its existence is confirmed.
        return nameSpace;
    }


    /**
     * Walks breadth first from CTSName through the mixins whose with-definition flag is true and
     * collects each visited name; mixins flagged false are neither returned nor followed. The
     * start name is removed at the end. Example: A mixes B (true) and C (false), and B mixes D
     * (true), giving [B, D]. A CTS reached by two paths is listed twice.
     */
    @Override
    public List<QName> getAllMixinWithDefinition(QName CTSName) throws NameSpaceNotFoundException, CTSNotFoundException {
        List<QName> result = new ArrayList<QName>();
        Queue<QName> mixinQueue = new LinkedList<QName>();
        mixinQueue.offer(CTSName);
        while (!mixinQueue.isEmpty()) {
            QName qn = mixinQueue.poll();
            CTS cts = this.getCTSByName(qn);
            result.add(qn);
            List<QName> mixins = cts.listMixins();
            List<Boolean> withDefinition = cts.getWithDefinitionBoolean();
            for (int i = 0; i < mixins.size(); i++) {
                if (withDefinition.get(i)) {
                    mixinQueue.offer(mixins.get(i));
                }
            }
        }
        result.remove(CTSName);
        return result;
    }

    @Override
    public boolean hasCTSName(QName ctsName) {
        // Tests membership in a fresh list of the cached CTS names.
        if (this.listAllCTSName().contains(ctsName)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasNameSpace(String nameSpace) {
        if (this.listAllNameSpace().contains(nameSpace)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasFeatureType(QName featureType) {
        if (this.listAllFeatureTypeName().contains(featureType)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasViewName(QName viewName) throws TypeException {
        // Unlike the other has methods, this one lists the views from MetaManager, so it can throw
        // TypeException.
        if (this.listViewName().contains(viewName)) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public List<QName> listViewName() throws TypeException {
        List<QName> view = new ArrayList<QName>();
        view.addAll(getViewWithoutCache().keySet());
        return view;
    }

    /**
     * Filters the views by exact namespace match. An unknown namespace yields an empty list rather
     * than an exception.
     */
    @Override
    public List<QName> listViewNameByNameSpace(String nameSpace) throws TypeException {
        List<QName> view = new ArrayList<QName>();
        view.addAll(getViewWithoutCache().keySet());

        Iterator<QName> iterator = view.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getNamespace().equals(nameSpace)) {
                iterator.remove();
            }
        }
        return view;
    }

    /**
     * Collects into ctsList the CTSs that depend on CTSName, directly or transitively, by mixing
     * it in or by having an own feature that links to it. It collects into featureTypeList the
     * feature types that link to CTSName. Recursion runs before the add, so dependants of a
     * dependant are listed ahead of it. When a CTS is found already listed, the call returns at
     * once.
     */
    private void getRefCTS(QName CTSName, List<QName> ctsList, List<QName> featureTypeList) {
        // find mixins
        for (CTS cts : getCTSCache().values()) {
            for (QName mixin : cts.listMixins()) {
                if (mixin.equals(CTSName)) {
                    this.getRefCTS(cts.getCTSName(), ctsList, featureTypeList);
                    if (!ctsList.contains(cts.getCTSName())) {
                        ctsList.add(cts.getCTSName());
                    } else {
                        return;
                    }
                }
            }
        }

        // delete CTS link to CTSName
        for (CTS cts : getCTSCache().values()) {
            if (cts.getCTSName().equals(CTSName)) {
                continue;
            }
            Map<String, FeatureType> featureMap = cts.getFeaturesMap().get(cts.getCTSName());
            for (String featureName : featureMap.keySet()) {
                FeatureType featureType = featureMap.get(featureName);
                if (featureType.getValueType().isLink() && featureType.getValueType().getCTSName() != null
                        && featureType.getValueType().getCTSName().equals(CTSName)) {
                    if (this.hasCTSName(CTSName)) {
                        this.getRefCTS(cts.getCTSName(), ctsList, featureTypeList);
                        if (!featureTypeList.contains(featureType.getFeatureTypeName())) {
                            featureTypeList.add(featureType.getFeatureTypeName());
                        }
                        if (!ctsList.contains(cts.getCTSName())) {
                            ctsList.add(cts.getCTSName());
                        } else {
                            return;
                        }
                    }
                }
            }
        }

        // delete FeatureType link to CTSName
        for (FeatureType featureType : getFeatureTypeCache().values()) {
            // This also picks up linking feature types that no CTS uses, so dropCTS drops them as
            // well.
            if (featureType.getValueType().isLink() && featureType.getValueType().getCTSName() != null
                    && featureType.getValueType().getCTSName().equals(CTSName)) {
                if (!featureTypeList.contains(featureType.getFeatureTypeName())) {
                    featureTypeList.add(featureType.getFeatureTypeName());
                }

            }
        }
    }

    /**
     * For each listed CTS that mixes in CTSName, this first places the CTSs that mix in that one,
     * then the CTS itself, into tempCTS and flags its position in ctsFlag. The tempCTS check keeps
     * a name from being placed twice. Only names in ctsList are considered.
     */
    private void getMixin(QName CTSName, List<QName> ctsList, List<Boolean> ctsFlag, List<QName> tempCTS) throws NameSpaceNotFoundException, CTSNotFoundException {
        for (QName ctsName : ctsList) {
            CTS cts = this.getCTSByName(ctsName);
            for (QName mixin : cts.listMixins()) {
                if (mixin.equals(CTSName)) {
                    if (!tempCTS.contains(cts.getCTSName())) {
                        this.getMixin(cts.getCTSName(), ctsList, ctsFlag, tempCTS);
                        tempCTS.add(cts.getCTSName());
                        ctsFlag.set(ctsList.indexOf(cts.getCTSName()), true);
                    }
                }
            }
        }
    }

    /**
     * Rewrites ctsList into deletion order: flagged CTSs, those that mix in another listed CTS,
     * come first with the outermost first, followed by the unflagged ones in their original order.
     * Example: ctsList [B, C, A], where C mixes in B and B mixes in A, becomes [C, B, A].
     */
    private void getCTSOrder(List<QName> ctsList, List<Boolean> ctsFlag, List<QName> tempCTS) throws NameSpaceNotFoundException, CTSNotFoundException {
        for (int i = 0; i < ctsList.size(); i++) {
            this.getMixin(ctsList.get(i), ctsList, ctsFlag, tempCTS);
        }
        for (int i = 0; i < ctsList.size(); i++) {
            if (!ctsFlag.get(i)) {
                tempCTS.add(ctsList.get(i));
            }
        }
        ctsList.clear();
        ctsList.addAll(tempCTS);
    }

    @Override
    public void dropCTS(QName CTSName) throws NameSpaceNotFoundException, CTSNotFoundException, CDSException,
            IllegalFeatureValueException, CDSLockedException,
            CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException {

        // ctsFlag runs parallel to ctsList, and getMixin finds positions in it with
        // ctsList.indexOf. tempCTS collects the new order.
        List<QName> ctsList = new ArrayList<QName>();
        List<Boolean> ctsFlag = new ArrayList<Boolean>();
        List<QName> tempCTS = new ArrayList<QName>();
        List<QName> featureTypeList = new ArrayList<QName>();

        // Cascading delete: it gathers the dependants and the linking feature types, appends the
        // target, orders the CTSs, and deletes each one's data, definitions and type. After that
        // it drops the collected feature types. Type-level failures for a single item are logged
        // at info level and the loop goes on. CDS and definition exceptions are not caught and
        // stop the cascade.
        this.getRefCTS(CTSName, ctsList, featureTypeList);


        // The target is appended last, so after ordering it stays behind every CTS that mixes it
        // in.
        ctsList.add(CTSName);
        ctsFlag.clear();
        for (int i = 0; i < ctsList.size(); i++) {
            ctsFlag.add(false);
        }

        // get the delete order
        this.getCTSOrder(ctsList, ctsFlag, tempCTS);

        for (QName ctsName : ctsList) {
            try {
                // Names that are no longer registered are skipped, so an entry already removed
                // earlier in the cascade causes no error.
                if (this.hasCTSName(ctsName)) {
                    List<CDSId> cdss = repository.listCDSbyCTS(this.getCTSByName(ctsName));
                    for (CDSId cds : cdss) {
                        repository.delete(cds);
                    }
                    List<String> definitions = baseTaskModel.getDefinitionIdByCTSName(ctsName.toString());
                    for (String definition : definitions) {
                        // Definitions are deleted with the DELETE_REQUESTED state.
                        baseTaskModel.deleteDefinition(definition, DefinitionGeneralState.DELETE_REQUESTED);
                    }
                    if (ctsName.toString().equals("crossmedia_test2:Weibo")) {
                        System.out.println(ctsName.toString());
                    }
                    // deleteCTSFast skips the reliance checks of deleteCTSByName, which would
                    // otherwise refuse because of the dependants this loop has only just removed.
                    this.deleteCTSFast(ctsName);
                }
            } catch (NameSpaceNotFoundException e) {
                logger.info(e.getMessage());
            } catch (CTSNotFoundException e) {
                logger.info(e.getMessage());
            } catch (CTSRelianceException e) {
                logger.info(e.getMessage());
            } catch (TypeException e) {
                logger.info(e.getMessage());
            }

        }

        // Feature types are dropped after all collected CTSs are gone. dropFeatureType can in turn
        // call dropCTS for a CTS that a feature type links to or that still uses it.
        for (QName featuretypeName : featureTypeList) {
            try {
                if (this.hasFeatureType(featuretypeName)) {
                    this.dropFeatureType(featuretypeName);
                }
            } catch (NameSpaceNotFoundException e) {
                logger.info(e.getMessage());
            } catch (FeatureTypeNotFoundException e) {
                logger.info(e.getMessage());
            } catch (FeatureTypeRelianceException e) {
                logger.info(e.getMessage());
            } catch (TypeException e) {
                logger.info(e.getMessage());
            }catch (CTSRelianceException e) {
                logger.info(e.getMessage());
            }
        }
        ctsList.clear();
        featureTypeList.clear();
    }

    /**
     * Drops the CTS this feature type links to, together with its dependants, then every CTS whose
     * features contain this type, and finally the type itself through deleteFeatureTypeFast. The
     * hasCTSName and hasFeatureType checks skip items removed earlier in the cascade.
     */
    @Override
    public void dropFeatureType(QName featureTypeName) throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
            CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException,
            CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException,
            CTSRelianceException, TypeException,
            FeatureTypeRelianceException {

        // This copy is also what the containment test below compares against, so that test depends
        // on FeatureType equality.
        FeatureType featureType = this.getFeatureTypeByName(featureTypeName);
        if (featureType.getValueType().isLink() && featureType.getValueType().getCTSName() != null) {
            if (this.hasCTSName(featureType.getValueType().getCTSName())) {
                this.dropCTS(featureType.getValueType().getCTSName());
            }
        }

        // delete ctses which link to featuretype
        List<QName> deCTS = new ArrayList<QName>();
        // Names are collected before any drop, so the cache is not being iterated while dropCTS
        // removes entries from it.
        for (CTS cts : getCTSCache().values()) {
            if (cts.getFeatures().values().contains(featureType)) {
                deCTS.add(cts.getCTSName());
            }
        }
        for (QName q : deCTS) {
            if (this.hasCTSName(q))
                this.dropCTS(q);
        }
        try {
            if (this.hasFeatureType(featureTypeName)) {
                // By this point the CTSs using the type have been dropped, so the fast delete
                // without a usage check matches the state left above. Type-level failures are only
                // logged.
                this.deleteFeatureTypeFast(featureTypeName);
            }
        } catch (NameSpaceNotFoundException e) {
            logger.info(e.getMessage());
        } catch (FeatureTypeNotFoundException e) {
            logger.info(e.getMessage());
        } catch (FeatureTypeRelianceException e) {
            logger.info(e.getMessage());
        } catch (TypeException e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * Drops every CTS and then every feature type of the namespace, each with its full cascade.
     * The cascade can also remove types in other namespaces that mix in or link to them. Finally
     * the namespace itself is deleted, and a failure of that last step is only logged.
     */
    @Override
    public void dropNameSpace(String nameSpace) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException, CTSNotFoundException, CDSException,
            IllegalFeatureValueException, CDSLockedException,
            CDSNotFoundException, DefinitionNotFoundException,
            DefinitionDeleteFailException, CTSRelianceException,
            TypeException, FeatureTypeRelianceException {
        // The name lists are snapshots taken before any drop. hasCTSName and hasFeatureType skip
        // entries that an earlier cascade has already removed.
        List<QName> ctsList = this.listAllCTSNameByNamespace(nameSpace);
        for (QName cts : ctsList) {
            if (this.hasCTSName(cts)) {
                this.dropCTS(cts);
            }
        }

        List<QName> featureTypeList = this.listAllFeatureTypeNameByNamespace(nameSpace);
        for (QName featureType : featureTypeList) {
            if (this.hasFeatureType(featureType)) {
                this.dropFeatureType(featureType);
            }
        }
        try {
            if (this.hasNameSpace(nameSpace)) {
                this.deleteNamaSpace(nameSpace);
            }
        } catch (NameSpaceNotFoundException e) {
            logger.warn(e.getMessage());
        } catch (NameSpaceRelianceException e) {
            logger.warn(e.getMessage());
        } catch (TypeException e) {
            logger.warn(e.getMessage());
        }
    }


    /**
     * Follows createCTS, including the GLOBAL link copies for mixins, but does not check that the
     * own feature types are registered and returns nothing.
     */
    public void createCTSFast(CTS cts) throws NameSpaceNotFoundException,
            CTSExistsException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, FeatureTypeExistsException {


        // check nameSpace
        if (!getNameSpaceCache().contains(cts.getCTSName().getNamespace())) {
            throw new NameSpaceNotFoundException(cts.getCTSName().getNamespace());
        }
        // check CTS
        if (getCTSCache().keySet().contains(cts.getCTSName())) {
            throw new CTSExistsException(cts.getCTSName());
        }
        List<QName> mixins = cts.listMixins();
        for (int i = 0; i < mixins.size(); i++) {
            if (!getCTSCache().keySet().contains(mixins.get(i))) {
                throw new CTSNotFoundException(mixins.get(i));
            }
            // if mixins have link to global's cts, we should copy it to its own namespace
            mixinWithLinkCTS(mixins.get(i), cts);
        }

        Map<String, List<String>> value = CTSToMap(cts);
        if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0)
            throw new NullTypeException("CTS");
        MetaData metaData = new MetaData(cts.getCTSName().toString(), "DataType", value);
        try {
            metaManager.addCTS(cts);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a CTS, an IO exception happens");
        }
        this.updateCTSCache(cts);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("create CTS " + cts.getCTSName() + " ok");

    }

    /**
     * Follows createFeatureType without the link-target and GLOBAL checks, so it can store a link
     * whose target CTS is not in the cache.
     */
    public FeatureType createFeatureTypeFast(FeatureType featureType) throws NameSpaceNotFoundException,
            FeatureTypeExistsException, CTSNotFoundException, TypeException {

        // check nameSpace
        if (!getNameSpaceCache().contains(featureType.getFeatureTypeName().getNamespace())) {
            throw new NameSpaceNotFoundException(featureType.getFeatureTypeName().getNamespace());
        }
        // check featureType
        if (getFeatureTypeCache().keySet().contains(featureType.getFeatureTypeName())) {
            throw new FeatureTypeExistsException(featureType.getFeatureTypeName());
        }

        MetaData metaData = new MetaData(featureType.getFeatureTypeName().toString(), "FeatureType",
                featureTypeToMap(featureType));
        try {
            metaManager.addMetaData(metaData);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IOTypeException("During creating a featuretype, an IO exception happens");
        }
        this.updateFeatureTypeCache(featureType);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("create FeatureType " + featureType.getFeatureTypeName() + " ok");
        return featureType;
    }


    /**
     * Removes the CTS, its views and its cache entry with none of the reliance checks of
     * deleteCTSByName; dropCTS calls it after clearing the dependants itself. The cached CTS
     * object is what is passed to metaManager.removeCTS.
     */
    public void deleteCTSFast(QName CTSName) throws NameSpaceNotFoundException,
            CTSNotFoundException, CTSRelianceException, TypeException {
        // check nameSpace
        if (!getNameSpaceCache().contains(CTSName.getNamespace())) {
            throw new NameSpaceNotFoundException(CTSName.getNamespace());
        }
        // check CTS
        if (!getCTSCache().keySet().contains(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        }

        try {
            metaManager.removeCTS(getCTSCache().get(CTSName));
        } catch (Exception e) {
            throw new IOTypeException("During delete a CTS, an IO exception happens");
        }

        // delete the view of cts
        for (View view : getViewWithoutCache().values()) {

            if (view.getCTSName().equals(CTSName)) {
                try {
                    deleteViewByName(view.getViewName());
                } catch (ViewNotFoundException e) {
                    logger.warn(e.getMessage());
                }
            }
        }

        this.deleteCTSCache(CTSName);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("delete CTS " + CTSName + " ok");
    }

    /**
     * Follows deleteFeatureTypeByName without checking whether any CTS still uses the type.
     */
    public void deleteFeatureTypeFast(QName featureTypeName) throws NameSpaceNotFoundException,
            FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException {
        // check nameSpace
        if (!getNameSpaceCache().contains(featureTypeName.getNamespace())) {
            throw new NameSpaceNotFoundException(featureTypeName.getNamespace());
        }
        // check featureType
        if (!getFeatureTypeCache().keySet().contains(featureTypeName)) {
            throw new FeatureTypeNotFoundException(featureTypeName);
        }

        try {
            metaManager.removeMetaData("FeatureType", featureTypeName.toString());
        } catch (Exception e) {
            throw new IOTypeException("During deleting a featuretype, an IO exception happens");
        }
        this.deleteFeatureTypeCache(featureTypeName);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("delete featureType " + featureTypeName + " ok");
    }


    /**
     * Writes a CTS built by the caller directly. Only the namespace and the CTS's existence are
     * checked, not its features or mixins, before it follows the same write path as updateCTS.
     */
    public CTS updateCTSFast(CTS cts) throws NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException {
        // check namespace , ctsname
        if (!getNameSpaceCache().contains(cts.getCTSName().getNamespace())) {
            throw new NameSpaceNotFoundException(cts.getCTSName().getNamespace());
        }
        if (!getCTSCache().keySet().contains(cts.getCTSName())) {
            throw new CTSNotFoundException(cts.getCTSName());
        }
        try {
            Map<String, List<String>> value = CTSToMap(cts);
            if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0)
                throw new NullTypeException("CTS");
            metaManager.updateCTS(cts);
        } catch (Exception e) {
            throw new TypeException("During updating a CTS, an IO exception happens");
        }
        this.updateCTSCache(cts);
        try {
            notifyCacheInvalidate();
        } catch (KeeperException e) {
            logger.warn(e.getMessage());
        } catch (InterruptedException e) {
            logger.warn(e.getMessage());
        }
        logger.info("update CTS " + cts.getCTSName() + " ok");
        return cts;

    }
}
