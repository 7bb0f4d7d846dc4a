/*
 * Models a named type schema, called a CTS, made of its own named features, an ordered list of
 * mixins, primary-key and encrypt feature lists and a store access type, and converts it to and
 * from XML and a flat map. All feature maps live in one map keyed by QName: the entry under
 * CTSName holds the type's own features, and any other entry holds a mixin's features. getFeatures
 * merges these into one name-to-type view, qualifying colliding mixin names, and addPrimaryKey,
 * addEncrypt and the single-argument lookup all check names against that merged view. The mixins
 * and mixinsWithDefinition lists are parallel and must always be changed together at the same
 * index.
 */
package udms.core.repository.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.api.StoreAccessType;

public class CTSImpl implements CTS {

    private static final long serialVersionUID = 1L;

    /**
     * Also the key of this type's own entry in features, so renaming must move that entry too (see
     * setCTSName).
     */
    private QName CTSName;

    /**
     * Entry under CTSName holds own features, other keys hold mixin features. addMixin adds no
     * entry here; mixin entries come in through addFeatures, for example when cloning.
     */
    private Map<QName, Map<String, FeatureType>> features = new HashMap<QName, Map<String, FeatureType>>();

    /**
     * Ordered feature names; addPrimaryKey only accepts names present in getFeatures with a
     * primitive INTEGER or STRING value type.
     */
    private List<String> primaryKey = new ArrayList<String>();

    private List<String> encrypt = new ArrayList<String>();

    /**
     * Parallel to mixinsWithDefinition: the flag at index i belongs to the mixin at index i.
     */
    private List<QName> mixins = new ArrayList<QName>();

    private List<Boolean> mixinsWithDefinition = new ArrayList<Boolean>();

    static Logger logger = Logger.getLogger(CTSImpl.class);

    private StoreAccessType accessType = StoreAccessType.HBASE;

    /**
     * Leaves CTSName null and features empty, so methods that read features.get(CTSName) have no
     * own entry to work on until one is created.
     */
    public CTSImpl() {

    }

    /**
     * Validates the name, then creates the empty own-feature entry that addFeature, updateFeature
     * and deleteFeature expect to find.
     */
    public CTSImpl(QName CTSName) throws IllegalNameException {
        if (CTSName == null) {
            throw new IllegalNameException("null");
        }
        NameRule.checkName(CTSName.getName());
        this.CTSName = CTSName;
        this.features.put(CTSName, new HashMap<String, FeatureType>());
    }

    @Override
    public void setCTSName(QName ctsName) {
        // Moves the own-feature map to the new key before updating the field; an entry already
        // stored under the new name is replaced.
        Map<String, FeatureType> entry = features.get(this.CTSName);
        this.features.remove(this.CTSName);
        this.features.put(ctsName, entry);
        this.CTSName = ctsName;
    }

    @Override
    public QName getCTSName() {
        return CTSName;
    }

    @Override
    public FeatureType getFeatureTypeByName(String featureName) throws FeatureNameNotFoundException {
        // Looks the name up in the merged view, so mixin features can be reached by plain name or
        // by a "mixin.name" qualified key.
        if (!this.getFeatures().containsKey(featureName)) {
            throw new FeatureNameNotFoundException(featureName);
        } else {
            return this.getFeatures().get(featureName);
        }
    }

    @Override
    public FeatureType getFeatureTypeByName(QName CTSName, String featureName) throws CTSNotFoundException,
            FeatureNameNotFoundException {
        // Unlike the single-argument form, this reads one raw map directly, so names are
        // unqualified and no merging or renaming happens.
        if (!this.features.containsKey(CTSName)) {
            throw new CTSNotFoundException(CTSName);
        } else if (!this.features.get(CTSName).containsKey(featureName)) {
            throw new FeatureNameNotFoundException(featureName);
        } else {
            return this.features.get(CTSName).get(featureName);
        }
    }

    @Override
    public Map<String, FeatureType> getFeatures() {
        //return the CTS's own features plus the mixins' features
        List<String> CTSFeatures = new ArrayList<String>();
        // Own feature names are kept to detect mixin features that clash with them.
        CTSFeatures.addAll(features.get(CTSName).keySet());
        Map<String, FeatureType> tempFeatures = new HashMap<String, FeatureType>();
        tempFeatures.putAll(features.get(CTSName));
        List<QName> temp = new ArrayList<QName>();
        Set<QName> t = features.keySet();
        temp.addAll(t);
        // temp ends up holding only the mixin keys; the own entry is copied into tempFeatures
        // as-is.
        temp.remove(CTSName);

        //record the number of mixin containing the same featureName
        Map<String, Integer> countFeatures = new HashMap<String, Integer>();
        for (QName q : temp) {
            for (String s : features.get(q).keySet()) {
                if (countFeatures.containsKey(s)) {
                    int n = countFeatures.get(s);
                    countFeatures.put(s, n + 1);
                } else {
                    countFeatures.put(s, 1);
                }
            }

        }

        List<String> mixinFeatures = new ArrayList<String>();
        for (String s : countFeatures.keySet()) {
            if (countFeatures.get(s) > 1) {
                mixinFeatures.add(s);
            }
        }
        for (QName q : temp) {
            for (String s : features.get(q).keySet()) {
                String tempName = s;
                FeatureType ft = features.get(q).get(s);
                // For a link-valued mixin feature whose target namespace is GLOBAL (any case) and
                // differs from this type's namespace, both the feature type name and the link
                // target are moved into this type's namespace. This changes the stored FeatureType
                // objects themselves, not copies, so every call to getFeatures has this side
                // effect.
                if (ft.getValueType().isLink()
                        && ft.getValueType().getCTSName() != null
                        && ft.getValueType().getCTSName().getNamespace().toUpperCase().equals("GLOBAL")
                        && !ft.getValueType().getCTSName().getNamespace().equals(CTSName.getNamespace())) {
                    ft.setFeatureTypeName(new QName(CTSName.getNamespace(), ft.getFeatureTypeName().getName()));
                    ft.getValueType().setCTSName(
                            new QName(CTSName.getNamespace(), ft.getValueType().getCTSName().getName()));
                }
                // Worked example: own {id}, mixin A {id, x, y}, mixin B {y} gives keys id, A.id,
                // x, A.y and B.y; id clashes with an own name and y occurs in two mixins, while x
                // is unique and stays plain.
                if (CTSFeatures.contains(tempName)) {
                    tempName = q.toString() + "." + tempName;
                    tempFeatures.put(tempName, features.get(q).get(s));
                } else {
                    if (!mixinFeatures.contains(tempName)) {
                        tempFeatures.put(tempName, features.get(q).get(s));
                    } else {
                        tempName = q.toString() + "." + tempName;
                        tempFeatures.put(tempName, features.get(q).get(s));
                    }
                }

            }
        }
        return tempFeatures;
    }

    @Override
    public Map<QName, Map<String, FeatureType>> getFeaturesMap() {
        // Returns the live internal map; callers that change it change this object.
        return features;
    }

    @Override
    public void addFeature(String featureName, FeatureType featureType) throws FeatureNameExistsException,
            IllegalNameException {
        if (featureName == null) {
            throw new IllegalNameException("null");
        } else if (featureType == null) {
            throw new NullArgumentException("FeatureType");
        } else {
            // The map stores a clone, so later changes to the caller's FeatureType do not reach
            // this CTS.
            NameRule.checkName(featureName);
            if (!this.features.get(CTSName).containsKey(featureName)) {
                this.features.get(CTSName).put(featureName, featureType.clone());
            } else {
                throw new FeatureNameExistsException(featureName);
            }
        }
    }

    public boolean containFeatureType(FeatureType featureType) {
        // Only own features are searched, and the match relies on FeatureType.equals.
        Map<String, FeatureType> features = this.features.get(CTSName);
        List<FeatureType> tempFeatureTypes = new ArrayList<FeatureType>();
        tempFeatureTypes.addAll(features.values());
        return tempFeatureTypes.contains(featureType);
    }

    @Override
    public void updateFeature(String featureName, FeatureType featureType) throws FeatureNameNotFoundException {

        // Only own features can be replaced; a mixin feature name, qualified or not, raises
        // FeatureNameNotFoundException.
        if (this.features.get(CTSName).containsKey(featureName)) {
            this.features.get(CTSName).remove(featureName);
            this.features.get(CTSName).put(featureName, featureType.clone());
        } else {
            throw new FeatureNameNotFoundException(featureName);
        }
    }

    @Override
    public void deleteFeature(String featureName) throws FeatureNameNotFoundException {
        if (this.features.get(CTSName).containsKey(featureName)) {
            this.features.get(CTSName).remove(featureName);
            // A removed feature is dropped from primaryKey too, but the encrypt list is left
            // unchanged.
            if (primaryKey.contains(featureName)) {
                primaryKey.remove(featureName);
            }
        } else {
            throw new FeatureNameNotFoundException(featureName);
        }
    }

    @Override
    public void addMixin(QName CTSName, boolean withDefinition) throws CTSExistsException {
        if (CTSName == null) {
            throw new NullArgumentException("QName");
        }
        // Rejects a duplicate mixin and the type itself; the flag is appended in the same step to
        // keep both lists aligned.
        if (!mixins.contains(CTSName) && !this.CTSName.equals(CTSName)) {
            mixins.add(CTSName);
            mixinsWithDefinition.add(withDefinition);
        } else {
            throw new CTSExistsException(CTSName);
        }
    }

    @Override
    public void deleteMixin(QName CTSName) throws CTSNotFoundException {

        if (mixins.contains(CTSName)) {

            // The index must be read before removal, and removing by int index matters because
            // remove(Object) on a List of Boolean would delete the first equal flag instead.
            int i = 0;
            i = mixins.indexOf(CTSName);
            mixins.remove(CTSName);
            // Also drops that mixin's feature map so getFeatures no longer merges it.
            features.remove(CTSName);
            mixinsWithDefinition.remove(i);
        } else {
            throw new CTSNotFoundException(CTSName);
        }

    }

    @Override
    public List<QName> listMixins() {
        // Returns the live list; adding to it directly would leave mixinsWithDefinition out of
        // step.
        return mixins;
    }

    @Override
    public CTS clone() {

        CTSImpl clone = null;
        try {
            // The constructor creates a fresh own entry, which addFeatures below then replaces
            // with the copied one.
            clone = new CTSImpl(CTSName.clone());
        } catch (IllegalNameException e) {
            logger.warn(e.getMessage());
        }

        try {
            // Deep copy: every QName key and FeatureType is cloned, so the two objects share no
            // feature state.
            Map<QName, Map<String, FeatureType>> featureCopy = new HashMap<QName, Map<String, FeatureType>>();
            for (QName q : features.keySet()) {
                Map<String, FeatureType> ftMap = new HashMap<String, FeatureType>();
                for (String s : features.get(q).keySet()) {
                    ftMap.put(s, features.get(q).get(s).clone());
                }
                featureCopy.put(q.clone(), ftMap);
            }
            clone.addFeatures(featureCopy);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        // Mixin QNames are copied by reference into the new list, while the list itself is new.
        clone.mixins.addAll(mixins);
        clone.mixinsWithDefinition.addAll(mixinsWithDefinition);
        try {
            if (primaryKey != null) {
                // Passed new lists because setPrimaryKey and setEncrypt keep the list they receive
                // rather than copying it.
                clone.setPrimaryKey(new ArrayList<String>(primaryKey));
            }
        } catch (CTSException e) {
            logger.warn(e.getMessage());
        }
        if (encrypt != null) {
            clone.setEncrypt(new ArrayList<String>(encrypt));
        }
        clone.accessType = accessType;

        return clone;
    }

    /**
     * Each key gets a new empty map, replacing any existing entry under that key, and the given
     * FeatureType objects are stored without cloning.
     */
    public void addFeatures(Map<QName, Map<String, FeatureType>> features) throws FeatureNameExistsException {
        for (QName q : features.keySet()) {
            this.features.put(q, new HashMap<String, FeatureType>());
            for (String s : features.get(q).keySet()) {
                if (!this.features.get(q).containsKey(s)) {
                    FeatureType ft = new FeatureTypeImpl();
                    ft = features.get(q).get(s);
                    this.features.get(q).put(s, ft);
                } else {
                    throw new FeatureNameExistsException(s);
                }
            }
        }
    }

    @Override
    public List<QName> getMixinWithDefinition() {
        List<QName> mixinWithDefinition = new ArrayList<QName>();
        // Walks the two parallel lists by index and keeps the mixins whose flag is true.
        for (int i = 0; i < mixins.size(); i++) {
            if (mixinsWithDefinition.get(i)) {
                mixinWithDefinition.add(mixins.get(i));
            }
        }
        return mixinWithDefinition;
    }

    @Override
    public List<Boolean> getWithDefinitionBoolean() {
        // Returns the live flag list, aligned with listMixins by index.
        return mixinsWithDefinition;
    }

    /**
     * Reads a root element with CTS children, each having name and optional accessType attributes
     * and feature, primaryKey and mixin children, and returns one CTS per CTS element in document
     * order. Feature types are resolved through the given TypeManager, so they must already be
     * registered there.
     */
    public static List<CTS> getCTSFromXML(TypeManager typeManager, InputStream is) throws FileNotFoundException,
            NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException,
            PrimitiveValueTypeNotFoundException, CTSExistsException, IllegalNameException, FeatureTypeNotFoundException,
            FeatureNameExistsException, DocumentException, CTSException, FeatureNameNotFoundException {
        List<CTS> result = new ArrayList<CTS>();

        SAXReader reader = new SAXReader();
        //do not resolve external entities or DTDs
        try {
            // External general and parameter entities and external DTD loading are turned off
            // before parsing; if the parser rejects a setting, a warning is logged and parsing
            // goes ahead.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            logger.warn(e.getMessage());
        }
        Document document = reader.read(is);

        Element elemRT = document.getRootElement();
        List<Element> elemCTSs = elemRT.elements("CTS");

        for (Element elemCTS : elemCTSs) {
            QName CTSName = new QName();
            CTSName.fromString(elemCTS.attributeValue("name"));
            String accessTypeString = elemCTS.attributeValue("accessType");

            CTS cts = new CTSImpl(CTSName);

            if (accessTypeString != null) {
                // The attribute is upper-cased before valueOf, so "hbase" and "HBASE" both work;
                // an unknown value throws IllegalArgumentException from valueOf.
                StoreAccessType accessType = StoreAccessType.valueOf(accessTypeString.toUpperCase());
                cts.setAcessType(accessType);
            }
            List<Element> elemFts = elemCTS.elements("feature");
            if (elemFts != null) {
                if (elemFts.size() > 0) {
                    for (Element elemFt : elemFts) {
                        String namespace = CTSName.getNamespace();
                        String featureName = elemFt.attributeValue("name");
                        QName featureTypeName = new QName();
                        featureTypeName.fromString(elemFt.attributeValue("featureType"));
                        String primaryKey = elemFt.attributeValue("primaryKey");
                        FeatureType featureType = null;
                        featureType = typeManager.getFeatureTypeByName(featureTypeName);
                        // Features are added before any primary key because addPrimaryKey requires
                        // the feature to exist already.
                        cts.addFeature(featureName, featureType);
                        // Only the exact string "true" marks a primary key; any other value is
                        // ignored.
                        if (primaryKey != null && primaryKey.equals("true")) {
                            cts.addPrimaryKey(featureName);
                        }
                    }
                }
            }
            List<Element> elemPk = elemCTS.elements("primaryKey");
            if (elemPk != null) {
                for (Element e : elemPk) {
                    // A separate primaryKey element is accepted too; a name already marked by the
                    // feature attribute raises CTSException as a duplicate.
                    cts.addPrimaryKey(e.getTextTrim());
                }
            }
            List<Element> elemMixins = elemCTS.elements("mixin");
            if (elemMixins != null) {
                if (elemMixins.size() > 0) {
                    for (Element elemMixin : elemMixins) {
                        // Mixin elements with child elements are skipped; a text-only element
                        // holds the mixin QName as text.
                        if (elemMixin.isTextOnly()) {
                            QName mixinName = new QName();
                            mixinName.fromString(elemMixin.getTextTrim());
                            String withDefinitionString = elemMixin.attributeValue("withDefinition");
                            boolean withDefinition = false;
                            if (withDefinitionString != null && withDefinitionString.equals("true")) {
                                withDefinition = true;
                            }
                            // Mixins are added after the primary keys, and addMixin loads no mixin
                            // features, so a primaryKey naming a mixin feature fails here.
                            cts.addMixin(mixinName.clone(), withDefinition);
                        }
                    }
                }
            }
            result.add(cts);
        }
        return result;
    }

    /**
     * Writes the shape that getCTSFromXML reads: primary keys as separate primaryKey elements,
     * mixins with their withDefinition flag, and only each type's own features. Encrypt lists and
     * mixin feature maps are not written.
     */
    public static void getXMLFromCTS(List<CTS> ctsList, String XMLPath) {
        Document document = DocumentHelper.createDocument();
        Element elemCTSs = document.addElement("CTSs");

        for (CTS cts : ctsList) {
            Element elemCTS = elemCTSs.addElement("CTS").addAttribute("name", cts.getCTSName().toString())
                    .addAttribute("accessType", cts.getAccessType().toString());
            if (cts.getPrimaryKey() != null && cts.getPrimaryKey().size() > 0) {
                for (String primaryKey : cts.getPrimaryKey()) {
                    Element e = elemCTS.addElement("primaryKey");
                    e.setText(primaryKey);
                }
            }
            List<QName> mixins = cts.listMixins();
            List<Boolean> mixinsWithDefinitions = cts.getWithDefinitionBoolean();
            for (int i = 0; i < mixins.size(); i++) {
                Element e = elemCTS.addElement("mixin");
                e.setText(mixins.get(i).toString());
                e.addAttribute("withDefinition", mixinsWithDefinitions.get(i).toString());

            }
            // Only the own entry is written, so mixin features and GLOBAL link renames made by
            // getFeatures do not appear.
            Map<String, FeatureType> features = cts.getFeaturesMap().get(cts.getCTSName());
            List<String> list = new ArrayList<String>();
            list.addAll(features.keySet());
            for (String feature : list) {
                elemCTS.addElement("feature").addAttribute("name", feature)
                        .addAttribute("featureType", features.get(feature).getFeatureTypeName().toString());
            }

        }
        OutputFormat format;
        try (FileOutputStream out = new FileOutputStream(new File(XMLPath))) {

            // Empty indent string with newlines on, UTF-8 encoding and CRLF line endings.
            format = new OutputFormat("", true, "utf-8");
            format.setLineSeparator("\r\n");
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            // Any write failure is logged and rethrown unchecked with the original cause; the
            // try-with-resources block closes the stream either way.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Builds a multi-line text dump: name, access type, primary keys, encrypt names, own
        // features and then each mixin with whatever features are stored for it.
        String s = "CTSName: " + CTSName + "\n";
        s += "accessType: " + accessType.toString() + "\n";
        if (primaryKey != null) {
            s += "primary key: ";
            for (String str : primaryKey) {
                s += " " + str;
            }
            s += "\n";
        }

        if (encrypt != null) {
            s += "encrypt: ";
            for (String str : encrypt) {
                s += " " + str;
            }
            s += "\n";
        }
        s += "features: \n";
        List<String> fn = new ArrayList<String>();
        fn.addAll(features.get(CTSName).keySet());
        for (String qn : fn) {
            s += "featureName: " + qn.toString() + " featureType: "
                    + features.get(CTSName).get(qn).getFeatureTypeName().toString() + "\n";
        }

        if (mixins.size() == 0) {
            return s;
        } else {
            s += "\nMixin: ";
            for (QName mixin : mixins) {
                s += "CTSName: " + mixin + "\n";
                List<String> tfn = new ArrayList<String>();
                // A mixin with no stored feature map, which is the case after addMixin alone, is
                // printed with its name only.
                if (features.get(mixin) != null) {
                    tfn.addAll(features.get(mixin).keySet());
                }
                for (String qn : tfn) {
                    s += "featureName: " + qn + " featureType: " + features.get(mixin).get(qn).getFeatureTypeName().toString() + "\n";
                }
            }
            return s;
        }
    }

    public Set<String> getFeaturesInCTS() {
        return features.get(CTSName).keySet();
    }

    /**
     * Uses the same fields as equals, with encrypt left out of both, so equal objects always have
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((CTSName == null) ? 0 : CTSName.hashCode());
        result = prime * result + ((accessType == null) ? 0 : accessType.hashCode());
        // Hashes the whole features map, mixin entries included, so two CTSs with the same own
        // features but different loaded mixin maps differ.
        result = prime * result + ((features == null) ? 0 : features.hashCode());
        result = prime * result + ((mixins == null) ? 0 : mixins.hashCode());
        result = prime * result + ((mixinsWithDefinition == null) ? 0 : mixinsWithDefinition.hashCode());
        result = prime * result + ((primaryKey == null) ? 0 : primaryKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CTSImpl other = (CTSImpl) obj;
        if (CTSName == null) {
            if (other.CTSName != null) {
                return false;
            }
        } else if (!CTSName.equals(other.CTSName)) {
            return false;
        }
        // The access type is an enum, so reference comparison is enough.
        if (accessType != other.accessType) {
            return false;
        }
        if (features == null) {
            if (other.features != null) {
                return false;
            }
        } else if (!features.equals(other.features)) {
            return false;
        }
        if (mixins == null) {
            if (other.mixins != null) {
                return false;
            }
        } else if (!mixins.equals(other.mixins)) {
            return false;
        }
        if (mixinsWithDefinition == null) {
            if (other.mixinsWithDefinition != null) {
                return false;
            }
        } else if (!mixinsWithDefinition.equals(other.mixinsWithDefinition)) {
            return false;
        }
        if (primaryKey == null) {
            if (other.primaryKey != null) {
                return false;
            }
        } else if (!primaryKey.equals(other.primaryKey)) {
            return false;
        }
        return true;
    }

    @Override
    public List<String> getPrimaryKey() {
        // Returns the live list; clone and setPrimaryKey rely on callers passing or receiving
        // separate copies.
        return primaryKey;
    }

    @Override
    public void addPrimaryKey(String primaryKey) throws CTSException, FeatureNameNotFoundException {
        if (primaryKey == null) {
            throw new NullArgumentException("PrimaryKey");
        }
        // Checked against the merged view, so a mixin feature can be named plainly or by its
        // qualified key; this call also triggers getFeatures' renaming side effect.
        if (!this.getFeatures().containsKey(primaryKey)) {
            throw new FeatureNameNotFoundException(primaryKey);
        }
        if (this.primaryKey.contains(primaryKey)) {
            throw new CTSException("duplicate primaryKey");
        }
        ValueType valueType = this.getFeatures().get(primaryKey).getValueType();
        // Accepts only primitive value types named exactly INTEGER or STRING; links and any other
        // primitive raise CTSException.
        if (valueType.isPrimitive()
                && (valueType.getPrimitiveValueType().getName().equals("INTEGER") || valueType.getPrimitiveValueType()
                        .getName().equals("STRING"))) {
            this.primaryKey.add(primaryKey);
        } else {
            throw new CTSException("Primary key must be primitive integer or string type");
        }
    }

    @Override
    public void setPrimaryKey(List<String> primaryKeys) throws CTSException {
        if (primaryKeys == null) {
            throw new NullArgumentException("PrimaryKey");
        }
        // Keeps the caller's list rather than copying it, and no feature or type checks are done,
        // unlike addPrimaryKey.
        this.primaryKey = primaryKeys;
    }

    @Override
    public StoreAccessType getAccessType() {
        return accessType;
    }

    @Override
    public void setAcessType(StoreAccessType accessType) {
        // No null check, so a null here later makes toString and getXMLFromCTS throw when they
        // call toString on the access type.
        this.accessType = accessType;
    }

    @Override
    public List<String> getEncrypt() {
        return encrypt;
    }

    @Override
    public void setEncrypt(List<String> encrypts) {
        if (encrypts == null) {
            throw new NullArgumentException("encrypts");
        }
        // Like setPrimaryKey, stores the given list itself with no feature check.
        this.encrypt = encrypts;
    }

    @Override
    public void addEncrypt(String encrypt) throws FeatureNameNotFoundException {
        if (encrypt == null) {
            throw new NullArgumentException("encrypt");
        }
        // The name must exist in the merged view; duplicates are not rejected, so one name can be
        // added twice.
        if (!this.getFeatures().containsKey(encrypt)) {
            throw new FeatureNameNotFoundException(encrypt);
        }
        this.encrypt.add(encrypt);
    }

    /**
     * Flattens a CTS into lists of strings under the fixed keys Encrypt, PrimaryKey, FeatureType,
     * Mixin and AccessType. Paired data is interleaved, for example FeatureType as [name1, type1,
     * name2, type2] and Mixin as [mixinName, "true"/"false", ...].
     */
    public static Map<String, List<String>> CTSToMap(CTS cts) {

        Map<String, List<String>> resultCTS = new HashMap<String, List<String>>();
        List<String> resultFeatureType = new ArrayList<String>();
        // Only the own feature entry is read, so mixin features are not included.
        for (String s : cts.getFeaturesMap().get(cts.getCTSName()).keySet()) {
            resultFeatureType.add(s);
            resultFeatureType.add(cts.getFeaturesMap().get(cts.getCTSName()).get(s).getFeatureTypeName().toString());
        }

        List<String> resultMixin = new ArrayList<String>();
        List<QName> mixins = cts.listMixins();
        List<Boolean> mixinWithDefinition = cts.getWithDefinitionBoolean();
        for (int i = 0; i < mixins.size(); i++) {
            resultMixin.add(mixins.get(i).toString());
            resultMixin.add(mixinWithDefinition.get(i).toString());
        }
        List<String> primaryKey = new ArrayList<String>();
        // The lists are copied, so changing the returned map leaves the CTS unchanged.
        if (cts.getPrimaryKey() != null) {
            primaryKey.addAll(cts.getPrimaryKey());
        }
        List<String> encrypt = new ArrayList<String>();
        if (cts.getEncrypt() != null) {
            encrypt.addAll(cts.getEncrypt());
        }

        resultCTS.put("Encrypt", encrypt);
        resultCTS.put("PrimaryKey", primaryKey);
        resultCTS.put("FeatureType", resultFeatureType);
        resultCTS.put("Mixin", resultMixin);

        List<String> accessType = new ArrayList<String>();
        accessType.add(cts.getAccessType().toString());
        resultCTS.put("AccessType", accessType);

        return resultCTS;
    }

}
