/*
 * Combines a PrimitiveValueType, a CTS name, multi-value and hierarchical flags, and isPrimitive
 * and isLink queries. It converts values to and from bytes and strings, getValues returns a Set
 * from one value, and clone returns a ValueType.
 */
package udms.core.repository.api;

import java.io.Serializable;
import java.util.Set;

import udms.core.udbc.server.exception.ArgumentException;

public interface ValueType extends Serializable{
	void setCTSName(QName name);

	QName getCTSName();

	void setPrimitiveValueType(PrimitiveValueType primitiveValueType);

	void setMultiValue(boolean isMultiValue);

	void setHierarchical(boolean isHierarchical);

	PrimitiveValueType getPrimitiveValueType();
	
	public boolean isMultiValue();

	public boolean isHierarchical();
	
	public boolean isPrimitive();

	public boolean isLink();

	public Object fromBytes(byte[] bytes);

	public byte[] toBytes(Object o);

	public Class getType();

	public Set<Object> getValues(Object o);

	public boolean equals(Object obj);

	public int hashCode();

	public String toString();

	public String toString(Object object);

	public Object fromString(String s) throws ArgumentException;

	public ValueType clone();

}
