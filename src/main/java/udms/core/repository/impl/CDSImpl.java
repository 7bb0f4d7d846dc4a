/*
 * Holds one data item: an id, the CTS that defines which features it may have, feature values
 * keyed by name, and named lists of linked CDSIds. setFeature looks the name up in the CTS, then
 * isValueTypeMatch checks the value, calling isPrimitiveTypeMatch for the Java class and
 * isSizeAndTypeMatch for array element type and size. setCTS must be called before setFeature,
 * getFeature or toString, which all read the CTS. equals and hashCode depend on features and the
 * CTS, but not on the id or the links.
 */
package udms.core.repository.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.impl.primitivevaluetype.MatrixValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;

/**
 * Class <code>CDSImpl</code> is the implementation of the interface <code>CDS</code>.
 * 
 */
public class CDSImpl implements CDS {
	/**
	 * toString calls id.toString(), so the id must be set before printing.
	 */
	private CDSId id;
	private CTS cts;
	private Map<String, Object> features = new HashMap<String, Object>(); // <featureName, value>
	/**
	 * Each link name maps to a list that setdeLink and setdeLinks add to, and never replace.
	 */
	private Map<String, List<CDSId>> deLinkMap = new HashMap<String, List<CDSId>>(); // <deLink, cdsList>
	static Logger logger = Logger.getLogger(CDSImpl.class);

	@Override
	public List<CDSId> getdeLink(String name) {
		// Returns null for an unknown name; otherwise it returns the stored list itself, so
		// changes to it change this object's links.
		return deLinkMap.get(name);
	}

	@Override
	public void setdeLink(String name, CDSId id) {
		// Duplicates are kept: calling setdeLink("a", x) twice gives [x, x].
		if (deLinkMap.containsKey(name)) {
			deLinkMap.get(name).add(id);
		} else {
			List<CDSId> cdsIds = new ArrayList<CDSId>();
			cdsIds.add(id);
			deLinkMap.put(name, cdsIds);
		}
	}

	@Override
	public void setdeLinks(String name, List<CDSId> cdsIdList) {
		// A new name gets its own list holding a copy of the given entries, so later changes to
		// the caller's list do not show here; a known name has the entries appended.
		if (deLinkMap.containsKey(name)) {
			deLinkMap.get(name).addAll(cdsIdList);
		} else {
			List<CDSId> cdsIds = new ArrayList<CDSId>();
			cdsIds.addAll(cdsIdList);
			deLinkMap.put(name, cdsIds);
		}
	}

	public void setId(CDSId id) {
		this.id = id;
	}

	public CDSId getId() {
		return id;
	}

	public void setCTS(CTS cts) {
		this.cts = cts;
	}

	@SuppressWarnings({ "rawtypes"})
	private boolean isPrimitiveTypeMatch(Object value, PrimitiveValueType valueType) 
		throws IllegalFeatureValueException {
		Class type = valueType.getType();
		if (type.equals(CDSId.class)) {
			if (value != null) {
				if (! (value instanceof CDS) && ! (value instanceof CDSId)) {
					throw new IllegalFeatureValueException(valueType.getName(), value.toString());
				}
			}
			return true;
		} else if (type.isArray() && type.getComponentType().isPrimitive()) { 
			if (value != null) {
				if (! value.getClass().isArray() || ! value.getClass().getComponentType().isPrimitive()) {
					throw new IllegalFeatureValueException(valueType.getName(), value.toString());
				}
			}
			return true;
		} else if (type.isArray() && ! type.getComponentType().isPrimitive()) {
			if (value != null) {
				if (! value.getClass().isArray() || value.getClass().getComponentType().isPrimitive()) {
					throw new IllegalFeatureValueException(valueType.getName(), value.toString());
				}
			}
			return true;
		} else {
			if (value != null) {
				if (! value.getClass().equals(type)) {
					throw new IllegalFeatureValueException(valueType.getName(), value.toString());
				}
			}
			return true;
		}
	}

	/**
	 * A non-array value, including a MultiValue or HierarchyPath wrapper, passes with no size
	 * check.
	 */
	private boolean isSizeAndTypeMatch(Object value, FeatureType featureType) 
		throws IllegalFeatureValueException {
		ValueType valueType = featureType.getValueType();
		if (value.getClass().isArray()) {
			// Unwraps nested arrays down to the leaf type, so double[][] gives double.
			Class c = value.getClass().getComponentType();
			while (c.isArray()) {
				c = c.getComponentType();
			}
			String type = c.getName().toUpperCase();
			String rule = featureType.getType().name();
			// Only a primitive leaf is checked: its upper-cased name must equal the rule name, so
			// double must meet DOUBLE. Object leaves skip this check.
			if (c.isPrimitive() && !type.equals(rule)) {
				throw new IllegalFeatureValueException(valueType.getPrimitiveValueType().getName() + 
						" " + featureType.getType().toString(),
						featureType.getValueType().toString(value));
			}
			
			// Both sizes set to -1 means there is no size rule.
			if (featureType.getDimension() == -1 && featureType.getNum() == -1) {
				return true;
			} else if (valueType.getPrimitiveValueType().getName().equals("VECTOR")) {
				// A VECTOR must have exactly dimension entries: a double[3] fails when the
				// dimension is 4.
				if (featureType.getDimension() == Array.getLength(value))
					return true;
				else 
					throw new IllegalFeatureValueException(valueType.getPrimitiveValueType().getName() +
							" (" + featureType.getDimension() + ")",
							featureType.getValueType().toString(value));
			} else if (valueType.getPrimitiveValueType().getName().equals("MATRIX")) {
				// num counts rows and dimension is the length of the first row only; an empty
				// matrix counts as dimension 0. For example, double[3][4] passes when the
				// dimension is 4 and num is 3 or -1.
				int num = Array.getLength(value);
				int dimension;
				if (num == 0) {
					dimension = 0;
				} else {
					Object temp = Array.get(value, 0);
					dimension = Array.getLength(temp);
				}
				if (featureType.getDimension() == dimension) {
					if (featureType.getNum() == -1)
						return true;
					else if (featureType.getNum() == num) 
						return true;
					else
						throw new IllegalFeatureValueException(valueType.getPrimitiveValueType().getName() +
								" (" + featureType.getNum() + " " + featureType.getDimension() + ")",
								featureType.getValueType().toString(value));
				} else {
					throw new IllegalFeatureValueException(valueType.getPrimitiveValueType().getName() +
							" (" + featureType.getNum() + " " + featureType.getDimension() + ")",
							featureType.getValueType().toString(value));
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private boolean isValueTypeMatch(Object value, FeatureType featureType) 
		throws IllegalFeatureValueException {
		if (value == null)
			return true;
		ValueType valueType = featureType.getValueType();
		if (valueType.isPrimitive()) {
			if (isPrimitiveTypeMatch(value, valueType.getPrimitiveValueType()) &&
					isSizeAndTypeMatch(value, featureType))
				return true;
			else
				return false;				
		} else if (valueType.isMultiValue() && !valueType.isHierarchical()) {
			if (value.getClass().equals(valueType.getType())) {
				if (((MultiValue)value).length() == 0)
					return true;
				else {
					Object o = ((MultiValue)value).getElements().get(0);
					if (isPrimitiveTypeMatch(o, valueType.getPrimitiveValueType()) &&
							isSizeAndTypeMatch(value, featureType))
						return true;
					else 
						return false;						
				}	
			} else {
				throw new IllegalFeatureValueException("Multivalue",
						featureType.getValueType().toString(value));
			}				
		} else if (valueType.isHierarchical() && !valueType.isMultiValue()) {
			if (value.getClass().equals(valueType.getType())) {
				if (((HierarchyPath)value).length() == 0)
					return true;
				else {
					Object o = ((HierarchyPath)value).getElements().get(0);
					if (isPrimitiveTypeMatch(o, valueType.getPrimitiveValueType())
							&& isSizeAndTypeMatch(value, featureType))
						return true;
					else 
						return false;
				}
			} else {
				throw new IllegalFeatureValueException("HierarchyPath", 
						featureType.getValueType().toString(value));
			}
		} else {
			if (value.getClass().equals(valueType.getType())) {
				if (((MultiValue)value).length() == 0)
					return true;
				else {
					Object o1 = ((MultiValue)value).getElements().get(0);
					Class class1 = o1.getClass();
					// For a multi-value of paths, the first element must be a HierarchyPath. The
					// loop checks the first element of the first non-empty path and returns that
					// result; if every path is empty, the value passes.
					if (class1.equals(HierarchyPath.class)) {
						for (int i = 0; i < ((MultiValue)value).length(); i++) {
							if (((HierarchyPath)(((MultiValue)value).getElements().get(i)))
									.length() != 0) {
								Object o = 
									((HierarchyPath)(((MultiValue)value).getElements().get(i)))
									.getElements().get(0);
								if (isPrimitiveTypeMatch(o, valueType.getPrimitiveValueType()) &&
										isSizeAndTypeMatch(value, featureType))
									return true;
								else
									return false;
							}
						}
						return true;
					} else
						throw new IllegalFeatureValueException("HierarchyPath", 
								featureType.getValueType().toString(value));
				}
			} else {
				throw new IllegalFeatureValueException("Multivalue",
						featureType.getValueType().toString(value));
			}
		}
	}
	
	/**
	 * The name must be defined in the CTS. The checks either return true or throw, so a rejected
	 * value is never stored and any earlier value stays. A null value is stored, and getFeature
	 * then returns null just as for an unset feature.
	 */
	public void setFeature(String featureName, Object value) 
		throws FeatureNameNotFoundException, IllegalFeatureValueException {
		if (cts.getFeatures().containsKey(featureName)) {
			FeatureType featureType = cts.getFeatures().get(featureName);
			if (isValueTypeMatch(value, featureType)) {
				features.put(featureName, value);
			}
		} else {
			throw new FeatureNameNotFoundException(featureName);
		}
	}

	public CTS getCTS() {
		return cts;
	}

	@SuppressWarnings("unchecked")
	public <T> T getFeature(String featureName) throws FeatureNameNotFoundException {
		if (! cts.getFeatures().containsKey(featureName)) {
			throw new FeatureNameNotFoundException(featureName);
		}
		if (features.containsKey(featureName)) {
			return (T) features.get(featureName);
		} else {
			return null;
		}
	}

	@Override
	public Map<String, Object> getFeatures() {
		// Returns the live map, so writes to it bypass the setFeature checks.
		return features;
	}

	@Override
	public CDS clone() {
		CDSImpl cds = new CDSImpl();		
		cds.id = this.id;
		cds.cts = this.cts;		
		cds.features = this.features;
		return cds;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((features == null) ? 0 : features.keySet().hashCode());
		result = prime * result + ((cts == null) ? 0 : cts.hashCode());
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
		CDSImpl other = (CDSImpl) obj;
		// Array values are compared element by element, because array equals only tests identity.
		// Other values, null included, are compared one by one with equals. The id and deLinkMap
		// take no part.
		if (features != null) {
			if (! features.keySet().equals(other.features.keySet()))
				return false;
			else {
				for (String s: features.keySet()) {
					Object o1 = features.get(s);
					Object o2 = other.features.get(s);
					if (o1 != null && o1.getClass().isArray()) { 
						if (o1.getClass().getComponentType().isPrimitive()) {
							if (! VectorValueType.equals(o1, o2))
								return false;
						} else {
							if (! MatrixValueType.equals(o1, o2)) 
								return false;
						}
					} else if (o1 == null ? o2 != null : ! o1.equals(o2))
						return false;
				}
			}
		} else if (other.features != null)
			return false;
		
		if (cts == null) {
			if (other.cts != null)
				return false;
		} else if (!cts.equals(other.cts))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		String result = "\n";
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		List<Integer> length = new ArrayList<Integer>();
		for (String s: features.keySet()) {
			String value = null;
			try {
				if (features.get(s) != null)
					value = cts.getFeatureTypeByName(s).getValueType().
							toString(features.get(s));
				else 
					value = "";
			} catch (FeatureNameNotFoundException e) {
				logger.warn(e.getMessage());
			}
			// long values are truncated to 20 characters
			if (value.length() > 20)
				value = value.substring(0, 20) + "...";
			// Values longer than 20 characters are cut to 20 and end in "...".
			int l = s.length() >= value.length()? s.length() : value.length();
			values.add(value);
			length.add(l + 2);
			keys.add(s);
		}
		// Inserting at index 0 of all three lists keeps them aligned and puts ID first.
		keys.add(0, "ID");
		values.add(0, id.toString());
		length.add(0, id.toString().length());
		
		for (int i = 0; i < keys.size(); i++) {
			result += String.format("%" + length.get(i) + "s", keys.get(i));
		}
		result += "\n";
		for (int i = 0; i < values.size(); i++) {
			result += String.format("%" + length.get(i) + "s", 
					values.get(i) == null ? "" : values.get(i));
		}
		return result;
	}

	@Override
	public void setdeLinkMap(Map<String, List<CDSId>> deLinkMap) {
		this.deLinkMap = deLinkMap;
	}

	@Override
	public Map<String, List<CDSId>> getdeLinkMap() {
		return deLinkMap;
	}
}
