package udms.core.repository.impl.primitivevaluetype;

import udms.core.repository.api.Blob;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

/**
 * Stores the Blob descriptor (media type, size, name and store key), not the content, which sits
 * in a blob store. An empty array stands for null.
 */
public class BlobValueType implements PrimitiveValueType {
	private final String NAME = "BLOB";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Blob fromBytes(byte[] bytes) {
		if (bytes.length == 0)
			return null;
		return Blob.fromBytes(bytes);
	}

	@Override
	public byte[] toBytes(Object value) {
		if (value == null)
			return new byte[0];
		return Blob.toBytes((Blob) value);
	}

	@Override
	public Class getType() {
		return Blob.class;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return 0;
	}

	@Override
	public Object getMax() {
		return null;
	}

	@Override
	public Object getMin() {
		return null;
	}

	@Override
	public int hashCode() {
		return NAME.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public String toString(Object value) {
		return value == null ? null : ((Blob) value).getName();
	}

	/**
	 * Blob content cannot be written as text; blobs arrive apart from the statement.
	 */
	@Override
	public Object fromString(String str) throws ArgumentException {
		throw new ArgumentException();
	}

	@Override
	public Object add(Object object1, Object object2) {
		return null;
	}

	@Override
	public Object divide(Object object, int count) {
		return null;
	}
}
