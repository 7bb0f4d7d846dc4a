/*
 * Encodes and decodes values of one primitive value type, alone or nested in lists and paths, to
 * bytes and to text, and lists the single values a value holds. The multiValue and hierarchical
 * flags pick the shape in each method, and isPrimitive means neither flag is set. toBytes and
 * fromBytes must stay mirror images of each other. Equality and hashing cover the primitive type,
 * both flags and the CTS name.
 */
package udms.core.repository.impl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.ValueType;
import udms.core.udbc.server.exception.ArgumentException;

/**
 * A primitive value type, single, multi-valued (MultiValue), hierarchical (HierarchyPath) or both
 * (a MultiValue of HierarchyPaths). Encoded values start with a flag byte, 1 for null and 0
 * otherwise, as ContainsValueComparator reads them: a single value follows as [int length][value];
 * each element of a list as [int 4+length][int length][value]; each path of a multi-valued
 * hierarchy as [int length][its elements].
 */
public class ValueTypeImpl implements ValueType {

	private static final long serialVersionUID = 1L;

	private static final byte PRESENT = 0;
	private static final byte NULL = 1;

	/**
	 * Text forms separate the values of a MultiValue with ';' and the elements of a path with '|',
	 * as in UL statements.
	 */
	private static final String MULTI_SEPARATOR = ";";
	private static final String HIERARCHY_SEPARATOR = "|";

	private PrimitiveValueType primitiveValueType;
	private boolean multiValue;
	private boolean hierarchical;
	private QName ctsName;

	public ValueTypeImpl(PrimitiveValueType primitiveValueType, boolean multiValue, boolean hierarchical) {
		this.primitiveValueType = primitiveValueType;
		this.multiValue = multiValue;
		this.hierarchical = hierarchical;
	}

	@Override
	public void setCTSName(QName name) {
		this.ctsName = name;
	}

	@Override
	public QName getCTSName() {
		return ctsName;
	}

	@Override
	public void setPrimitiveValueType(PrimitiveValueType primitiveValueType) {
		this.primitiveValueType = primitiveValueType;
	}

	@Override
	public void setMultiValue(boolean isMultiValue) {
		this.multiValue = isMultiValue;
	}

	@Override
	public void setHierarchical(boolean isHierarchical) {
		this.hierarchical = isHierarchical;
	}

	@Override
	public PrimitiveValueType getPrimitiveValueType() {
		return primitiveValueType;
	}

	@Override
	public boolean isMultiValue() {
		return multiValue;
	}

	@Override
	public boolean isHierarchical() {
		return hierarchical;
	}

	@Override
	public boolean isPrimitive() {
		return !multiValue && !hierarchical;
	}

	@Override
	public boolean isLink() {
		return "LINK".equals(primitiveValueType.getName());
	}

	@Override
	public Object fromBytes(byte[] bytes) {
		// An empty array also reads as null, although toBytes never writes one.
		if (bytes.length == 0 || bytes[0] == NULL) {
			return null;
		}
		if (isPrimitive()) {
			// Skips the flag byte and the 4-byte length. A 3-byte primitive value is stored as
			// [0][0 0 0 3][v v v], so the value is bytes 5 to 7.
			return primitiveValueType.fromBytes(Arrays.copyOfRange(bytes, 5, 5 + Bytes.toInt(bytes, 1)));
		}
		if (multiValue && hierarchical) {
			List<Object> paths = new ArrayList<Object>();
			// Each path takes 4 bytes for its length L plus L bytes of elements, and its elements
			// lie between offset+4 and offset+4+L.
			for (int offset = 1; offset < bytes.length; offset += 4 + Bytes.toInt(bytes, offset)) {
				paths.add(new HierarchyPath(readElements(bytes, offset + 4, offset + 4 + Bytes.toInt(bytes, offset))));
			}
			return new MultiValue(paths);
		}
		// Plain lists and plain paths share one layout: the elements follow the flag byte directly
		// with no outer length, so only the type's flags tell them apart.
		List<Object> elements = readElements(bytes, 1, bytes.length);
		return multiValue ? new MultiValue(elements) : new HierarchyPath(elements);
	}

	private List<Object> readElements(byte[] bytes, int offset, int end) {
		List<Object> elements = new ArrayList<Object>();
		// Each entry's first int counts the inner length int plus the value, so adding 4 for the
		// first int itself moves to the next entry. For two 2-byte values after the flag, the
		// first entry at 1 holds 6 and its value starts at 9. The next entry starts at 1+4+6 = 11,
		// and the list ends at 21.
		for (; offset < end; offset += 4 + Bytes.toInt(bytes, offset)) {
			int valueStart = offset + 8;
			elements.add(primitiveValueType.fromBytes(
					Arrays.copyOfRange(bytes, valueStart, valueStart + Bytes.toInt(bytes, offset + 4))));
		}
		return elements;
	}

	@Override
	public byte[] toBytes(Object o) {
		if (o == null) {
			// A null of any shape is written as the one flag byte, and fromBytes reads it back as
			// null.
			return new byte[] { NULL };
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PRESENT);
		if (isPrimitive()) {
			write(out, primitiveValueType.toBytes(o));
		} else if (multiValue && hierarchical) {
			for (Object path : ((MultiValue) o).getElements()) {
				write(out, elementsToBytes(((HierarchyPath) path).getElements()));
			}
		} else {
			// The object's own class, not the type's flags, decides whether it is read as a
			// MultiValue or as a HierarchyPath.
			byte[] elements = elementsToBytes(elements(o));
			out.write(elements, 0, elements.length);
		}
		return out.toByteArray();
	}

	private byte[] elementsToBytes(List elements) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object element : elements) {
			byte[] value = primitiveValueType.toBytes(element);
			// The 4 counts the inner length int that write adds before the value.
			byte[] entryLength = Bytes.toBytes(4 + value.length);
			out.write(entryLength, 0, entryLength.length);
			write(out, value);
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, byte[] value) {
		byte[] length = Bytes.toBytes(value.length);
		out.write(length, 0, length.length);
		out.write(value, 0, value.length);
	}

	private static List elements(Object o) {
		return o instanceof MultiValue ? ((MultiValue) o).getElements() : ((HierarchyPath) o).getElements();
	}

	@Override
	public Class getType() {
		// A multi-valued hierarchical type reports MultiValue, since its value is a MultiValue of
		// paths.
		if (multiValue) {
			return MultiValue.class;
		}
		return hierarchical ? HierarchyPath.class : primitiveValueType.getType();
	}

	/**
	 * The single values held, whatever the nesting: e.g. every element of every path.
	 */
	@Override
	public Set<Object> getValues(Object o) {
		// A HashSet, so repeated values collapse: a path [a, b, a] yields {a, b}.
		Set<Object> values = new HashSet<Object>();
		if (o == null) {
			return values;
		}
		if (isPrimitive()) {
			values.add(o);
		} else if (multiValue && hierarchical) {
			for (Object path : ((MultiValue) o).getElements()) {
				values.addAll(((HierarchyPath) path).getElements());
			}
		} else {
			values.addAll(elements(o));
		}
		return values;
	}

	@Override
	public String toString(Object object) {
		if (isPrimitive()) {
			return primitiveValueType.toString(object);
		}
		// A non-primitive type handed any other object, null included, falls back to
		// String.valueOf.
		if (!(object instanceof MultiValue) && !(object instanceof HierarchyPath)) {
			return String.valueOf(object);
		}
		StringBuilder text = new StringBuilder();
		for (Object element : elements(object)) {
			if (text.length() != 0) {
				// The separator follows the object's class. Nested paths recurse, so a MultiValue
				// of the paths [a, b] and [c] reads "a|b;c".
				text.append(object instanceof MultiValue ? MULTI_SEPARATOR : HIERARCHY_SEPARATOR);
			}
			text.append(element instanceof HierarchyPath ? toString(element) : primitiveValueType.toString(element));
		}
		return text.toString();
	}

	@Override
	public Object fromString(String s) throws ArgumentException {
		if (isPrimitive()) {
			return primitiveValueType.fromString(s);
		}
		if (!multiValue) {
			// '|' is a regex metacharacter for split, so it is escaped, while ';' needs no escape.
			// String.split drops trailing empty parts, so "a|" gives one element.
			return new HierarchyPath(fromStrings(s.split("\\" + HIERARCHY_SEPARATOR)));
		}
		List<Object> values = new ArrayList<Object>();
		for (String value : s.split(MULTI_SEPARATOR)) {
			// Each ';' part becomes a path of its own when the type is hierarchical, or a single
			// value otherwise.
			values.add(hierarchical ? new HierarchyPath(fromStrings(value.split("\\" + HIERARCHY_SEPARATOR)))
					: primitiveValueType.fromString(value));
		}
		return new MultiValue(values);
	}

	private List<Object> fromStrings(String[] parts) throws ArgumentException {
		List<Object> values = new ArrayList<Object>();
		for (String part : parts) {
			values.add(primitiveValueType.fromString(part));
		}
		return values;
	}

	@Override
	public ValueType clone() {
		ValueTypeImpl valueType = new ValueTypeImpl(primitiveValueType, multiValue, hierarchical);
		// The primitive value type is passed over as is; only the CTS name is cloned.
		valueType.ctsName = ctsName == null ? null : ctsName.clone();
		return valueType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((primitiveValueType == null) ? 0 : primitiveValueType.hashCode());
		// 1231 and 1237 are the hash codes Boolean gives true and false.
		result = prime * result + (multiValue ? 1231 : 1237);
		result = prime * result + (hierarchical ? 1231 : 1237);
		result = prime * result + ((ctsName == null) ? 0 : ctsName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValueTypeImpl other = (ValueTypeImpl) obj;
		return multiValue == other.multiValue && hierarchical == other.hierarchical
				&& (primitiveValueType == null ? other.primitiveValueType == null
						: primitiveValueType.equals(other.primitiveValueType))
				&& (ctsName == null ? other.ctsName == null : ctsName.equals(other.ctsName));
	}

	@Override
	public String toString() {
		// Describes the type itself, unlike toString(Object), which formats a value.
		return "ValueType: " + primitiveValueType.getName() + (multiValue ? " multiValue" : "")
				+ (hierarchical ? " hierarchical" : "") + (ctsName != null ? " -> " + ctsName : "");
	}
}
