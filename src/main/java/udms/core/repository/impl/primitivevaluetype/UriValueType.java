/*
 * Stores URI values as the bytes of their string form, parses single-quoted literals into URIs and
 * orders values with URI.compareTo. Null maps to an empty byte array and back, and no maximum or
 * minimum is defined.
 */
package udms.core.repository.impl.primitivevaluetype;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class UriValueType implements PrimitiveValueType{
	private final String NAME="URI";
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public URI fromBytes(byte[] bytes) {
		if(bytes.length==0){
			return null;
		}
		// URI.create throws an unchecked IllegalArgumentException on malformed text, unlike
		// fromString, which converts the checked URISyntaxException.
		return URI.create(Bytes.toString(bytes));
	}
	@Override
	public byte[] toBytes(Object value) {
		if(value==null){
			return new byte[0];
		}
		return Bytes.toBytes(((URI)value).toString());
	}
	@Override
	public Class getType() {
		return URI.class;
	}
	@Override
	public int compare(Object o1, Object o2) {
		// URI.compareTo compares component by component, starting with the scheme, rather than
		// comparing the raw strings.
		return ((URI)o1).compareTo((URI)o2);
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
		final int prime = 31;
		int result = 1;
		result = prime * result + ((NAME == null) ? 0 : NAME.hashCode());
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
		UriValueType other = (UriValueType) obj;
		if (NAME == null) {
			if (other.NAME != null)
				return false;
		} else if (!NAME.equals(other.NAME))
			return false;
		return true;
	}
	@Override
	public String toString(Object value) {
		return ((URI)value).toString();
	}
	@Override
	public Object fromString(String str) throws ArgumentException {
		
		// The quotes are stripped and the remainder must parse as a URI. An unquoted value and a
		// syntax error both raise ArgumentException.
		if(str.startsWith("'")&&str.endsWith("'")){
			try {
				return new URI(str.substring(1, str.length()-1));
			} catch (URISyntaxException e) {
				throw new ArgumentException();
			}
		}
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
