/*
 * Contract for a scalar value kind: byte and string conversion, its Java class, ordering with
 * getMax and getMin bounds, addition, and division by an int.
 */
package udms.core.repository.api;

import java.io.Serializable;

import udms.core.udbc.server.exception.ArgumentException;

public interface PrimitiveValueType extends Serializable {
	public String getName();

	public Object fromBytes(byte[] bytes);

	public byte[] toBytes(Object o);

	public Class getType();

	public int compare(Object o1, Object o2);

	public Object getMax();

	public Object getMin();

	public String toString(Object object);

	public Object fromString(String s) throws ArgumentException;

	public Object add(Object object1, Object object2);

	public Object divide(Object obj,int i);
}
