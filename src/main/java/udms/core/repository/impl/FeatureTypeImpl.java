/*
 * Models one feature type: a name checked by NameRule, a value type, and, for vector and matrix
 * values, a dimension, a count and a numeric element type. getFeatureTypeFromXML turns a
 * featureTypes document into such objects through a TypeManager, and getXMLFromFeatureType writes
 * the same attributes to a file, so the two methods must agree on attribute names. equals,
 * hashCode and clone all cover the same five fields.
 */
package udms.core.repository.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

import udms.core.repository.api.FeatureType;
import udms.core.repository.api.MathType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;

public class FeatureTypeImpl implements FeatureType{
	private QName featureTypeName;
	private ValueType valueType;

	/**
	 * -1 marks dimension and num as unset; when reading XML, they are assigned only for VECTOR and
	 * MATRIX types, and only if the attribute is present.
	 */
	private int dimension = -1;
	private int num = -1;
	private MathType type = MathType.DOUBLE;

	
	static Logger logger = Logger.getLogger(FeatureTypeImpl.class);
	public FeatureTypeImpl(){
		
	}
	public FeatureTypeImpl(QName featureName, ValueType valueType) throws IllegalNameException{
		if (featureName == null){
			throw new IllegalNameException("null");
		}
		if (valueType == null){
			throw new NullArgumentException("ValueType");
		}
		// A null name, an empty name, a name longer than 32 characters or one starting with a
		// digit fails here, before any field is set.
		NameRule.checkName(featureName.getName());
		this.featureTypeName = featureName;
		this.valueType = valueType;
	}
	@Override
	public void setValueType(ValueType valueType) {
		if (valueType == null){
			throw new NullArgumentException("ValueType");
		}
		this.valueType = valueType;
	}

	@Override
	public ValueType getValueType() {
		return this.valueType;
	}

	@Override
	public QName getFeatureTypeName() {
		return this.featureTypeName;
	}
	@Override
	public void setFeatureTypeName(QName featureTypeName) {
		// Unlike the constructor, this setter does not run NameRule and accepts null.
		this.featureTypeName = featureTypeName;
	}

	@Override
	public FeatureType clone(){
		FeatureType ft = null;
		try {
			// The name and value type are cloned as well. If the cloned name fails NameRule, the
			// exception is only logged and clone returns null.
			ft = new FeatureTypeImpl(featureTypeName.clone(), valueType.clone());
			ft.setDimension(dimension);
			ft.setNum(num);
			ft.setType(type);
		} catch (IllegalNameException e) {
			logger.warn(e.getMessage());
		}
		return ft;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dimension;
		result = prime * result + ((featureTypeName == null) ? 0 : featureTypeName.hashCode());
		result = prime * result + num;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureTypeImpl other = (FeatureTypeImpl) obj;
		if (dimension != other.dimension)
			return false;
		if (featureTypeName == null) {
			if (other.featureTypeName != null)
				return false;
		} else if (!featureTypeName.equals(other.featureTypeName))
			return false;
		if (num != other.num)
			return false;
		if (type != other.type)
			return false;
		if (valueType == null) {
			if (other.valueType != null)
				return false;
		} else if (!valueType.equals(other.valueType))
			return false;
		return true;
	}
	public static List<FeatureType> getFeatureTypeFromXML(TypeManager typeManager, InputStream is) throws FileNotFoundException, DocumentException, PrimitiveValueTypeNotFoundException, IllegalNameException{
		List<FeatureType> result = new ArrayList<FeatureType>();
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs.
		try {
			// These features stop the parser from loading external entities and DTDs; if the
			// parser rejects a feature, the caller gets a DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		Document document = reader.read(is); 
		Element elemRT = document.getRootElement();

		List<Element> elemFts = elemRT.elements("featureType");

		for (Element elemFt: elemFts){

			QName featureTypeQName = new QName();
			featureTypeQName.fromString(elemFt.attributeValue("name"));
			//valueType
			boolean hierarchical = false;
			String strHierarchical = elemFt.attributeValue("hierarchical");
			// Only "true", ignoring case, sets the flag, so "TRUE" gives true while a missing
			// value, an empty value or "yes" gives false.
			if (strHierarchical != null && !strHierarchical.isEmpty() && strHierarchical.equalsIgnoreCase("true")){
				hierarchical = true;
			}
			else
				hierarchical = false;

			boolean multiValue = false;
			String strMultiValue = elemFt.attributeValue("multiValue");
			if (strMultiValue != null && !strMultiValue.isEmpty() && strMultiValue.equalsIgnoreCase("true"))
				multiValue = true;
			else
				multiValue = false;

			String valueTypeName = elemFt.attributeValue("primitiveValueType");

			// The type name is upper-cased before the lookup, so "vector" in the file finds
			// VECTOR. If the primitiveValueType attribute is missing, valueTypeName is null and
			// this line throws NullPointerException.
			ValueType valueType = typeManager.getValueType(valueTypeName.toUpperCase(), multiValue, hierarchical);
			if (valueTypeName.equalsIgnoreCase("LINK")) {
				if (elemFt.attributeValue("linkCTS") != null) {
					QName linkDataType = new QName();
					linkDataType.fromString(elemFt.attributeValue("linkCTS"));
					// linkCTS is set only for LINK values, and it is set on the value type before
					// the feature type is built from it.
					valueType.setCTSName(linkDataType);
				}
			}
			
			FeatureType featureType = typeManager.newFeatureType(featureTypeQName, valueType);

			// Dimension, num and type are read only for vector and matrix types and are ignored
			// elsewhere. Non-numeric text makes Integer.valueOf throw NumberFormatException, and
			// type="float" only works if MathType has a FLOAT constant.
			if (valueTypeName.toUpperCase().equals("VECTOR") || valueTypeName.toUpperCase().equals("MATRIX")) {
				String dimension = elemFt.attributeValue("dimension");
				String num = elemFt.attributeValue("num");
				String type = elemFt.attributeValue("type");
				if (dimension != null)
					featureType.setDimension(Integer.valueOf(dimension));
				if (num != null)
					featureType.setNum(Integer.valueOf(num));
				if (type != null)
					featureType.setType(MathType.valueOf(type.toUpperCase()));
			}
			
			result.add(featureType);
		}

		return result;
	}

	/**
	 * Writes name, primitiveValueType, multiValue, hierarchical, for LINK linkCTS, and for VECTOR
	 * and MATRIX the dimension, num and type that getFeatureTypeFromXML reads back.
	 */
	public static void getXMLFromFeatureType(List<FeatureType> featureTypes, String XMLPath){
		Document document = DocumentHelper.createDocument();
		Element elemFTs = document.addElement("featureTypes");

		for (FeatureType ft: featureTypes){
			Element elemFT = elemFTs.addElement("featureType");
			// The name is written with QName.toString and read back with QName.fromString, so the
			// round trip depends on those two matching.
			elemFT.addAttribute("name", ft.getFeatureTypeName().toString());
			elemFT.addAttribute("primitiveValueType", ft.getValueType().getPrimitiveValueType().getName());
			elemFT.addAttribute("multiValue", String.valueOf(ft.getValueType().isMultiValue()));
			elemFT.addAttribute("hierarchical", String.valueOf(ft.getValueType().isHierarchical()));
			if (ft.getValueType().getPrimitiveValueType().getName().equals("LINK") && ft.getValueType().getCTSName() != null) {
				elemFT.addAttribute("linkCTS", ft.getValueType().getCTSName().toString());
			}
			if (ft.getValueType().getPrimitiveValueType().getName().equals("VECTOR") || ft.getValueType().getPrimitiveValueType().getName().equals("MATRIX")) {
				elemFT.addAttribute("dimension", String.valueOf(ft.getDimension()));
				elemFT.addAttribute("num", String.valueOf(ft.getNum()));
				// For vector and matrix types, getType must not be null here, or name() throws
				// NullPointerException.
				elemFT.addAttribute("type", ft.getType().name());
			}
		}

		// try-with-resources closes the file even when writing fails; any failure is logged and
		// rethrown as an unchecked RuntimeException.
		try (FileOutputStream out = new FileOutputStream(new File(XMLPath))) {
			OutputFormat format = new OutputFormat("", true, "utf-8");
			format.setLineSeparator("\r\n");
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (Exception e) {
			logger.warn(e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String toString(){
		String s = "FeatureType: " + getFeatureTypeName().toString() + "\n";
		s += getValueType().toString();

		// A matrix shows its dimension and num, a vector shows only its dimension, and other types
		// show neither.
		if (getValueType().getPrimitiveValueType().getName().equals("MATRIX")) {
			s += "\n type " + type;
			s += "\n dimension " + dimension + " num " + num;
		} else if (getValueType().getPrimitiveValueType().getName().equals("VECTOR")) {
			s += "\n type " + type;
			s += "\n dimension " + dimension;
		}
	    return s;
	}
	@Override
	public int getDimension() {
		return this.dimension;
	}
	@Override
	public void setDimension(int dimension) {
		this.dimension = dimension;
	}
	@Override
	public int getNum() {
		return this.num;
	}
	@Override
	public void setNum(int num) {
		this.num = num;
	}
	@Override
	public MathType getType() {
		return this.type;
	}
	@Override
	public void setType(MathType type) {
		this.type = type;
	}

}
