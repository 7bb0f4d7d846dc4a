/*
 * Holds one decoded B-tree key and its type, with equality defined by the type's compare and a
 * 64-bit hash of the type's name.
 */
package udms.core.search.impl.btree_relevance;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;

public class SingleKey {
	public PrimitiveValueType type;
	public Object obj;
	
	/**
	 * Takes the MD5 of the UTF-8 type name and reads its bytes 8 to 15 as a long with HBase
	 * Bytes.toLong; returns 0 if MD5 or UTF-8 is unavailable.
	 */
	public long getTypeMD5() {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return 0;
		}
		try {
			md.update(type.getName().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		byte[] tmp = md.digest();
		return Bytes.toLong(tmp, 8);
	}
	
	@Override
	public int hashCode() {
		return obj.hashCode();
	}
	
	@Override
	public boolean equals(Object x) {
		if (this == x) {
			return true;
		}
		if (x == null) {
			return false;
		}
		if (!(x instanceof SingleKey)) {
			return false;
		}
		SingleKey other = (SingleKey)x;
		// Keys of different types are never equal, even when their values would compare equal.
		if (!type.equals(other.type)) {
			return false;
		}
		if (type.compare(obj, other.obj) != 0) {
			return false;
		}
		return true;
	}
}
