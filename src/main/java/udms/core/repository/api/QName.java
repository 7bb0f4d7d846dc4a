/*
 * Holds a two-part name, a namespace and a local name, written as "namespace:name". All three
 * parsers split at the first colon and reject a string that has none with
 * IllegalArgumentException. equals and hashCode compare both parts and accept null parts. The
 * setters change those parts, so changing a QName while it is a key in a hashed collection would
 * strand it under its old hash.
 */
package udms.core.repository.api;

import java.io.Serializable;

public class QName implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String namespace;
	private String name;

	public QName() {
	}
	public void setName(String name){
		this.name = name;
	}
	public void setNameSpace(String namespace){
		this.namespace = namespace;
	}

	public QName(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * "ns:a:b" gives namespace "ns" and name "a:b", and ":x" gives an empty namespace. A null
	 * argument fails with NullPointerException from indexOf, whereas fromString and
	 * fromStringToQName check for null first.
	 */
	public QName(String QNameString) throws IllegalArgumentException {
		int endOfNameSpace = QNameString.indexOf(':');
		if (endOfNameSpace == -1) {
			throw new IllegalArgumentException(QNameString + " is in a wrong QName format");
		} else {
			this.namespace = QNameString.substring(0, endOfNameSpace);
			this.name = QNameString.substring(endOfNameSpace + 1);
		}
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getName() {
		return this.name;
	}

	public String toString() {
		return this.namespace + ":" + this.name;
	}

	/**
	 * Parses into this instance; invalid input throws before either field changes.
	 */
	public void fromString(String QNameString) throws IllegalArgumentException {
		if (QNameString == null) {
			throw new IllegalArgumentException(QNameString + " is in a wrong QName format");
		}
		int endOfNameSpace = QNameString.indexOf(':');
		if (endOfNameSpace == -1) {
			throw new IllegalArgumentException(QNameString + " is in a wrong QName format");
		} else {
			this.namespace = QNameString.substring(0, endOfNameSpace);
			this.name = QNameString.substring(endOfNameSpace + 1);
		}
	}

	public static QName fromStringToQName(String QNameString) throws IllegalArgumentException {
		if (QNameString == null) {
			throw new IllegalArgumentException(QNameString + " is in a wrong QName format");
		}
		int endOfNameSpace = QNameString.indexOf(':');
		if (endOfNameSpace == -1) {
			throw new IllegalArgumentException(QNameString + " is in a wrong QName format");
		} else {
			String namespace = QNameString.substring(0, endOfNameSpace);
			String name = QNameString.substring(endOfNameSpace + 1);
			return new QName(namespace, name);
		}
	}

	public QName clone() {
		QName qName = new QName();
		qName.name = this.name;
		qName.namespace = this.namespace;
		return qName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QName other = (QName) obj;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else
			if (!this.name.equals(other.name))
				return false;
		if (this.namespace == null) {
			if (other.namespace != null)
				return false;
		} else
			if (!this.namespace.equals(other.namespace))
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.namespace == null) ? 0 : this.namespace.hashCode());
		return result;
	}
	/**
	 * Removes every colon, so "ns:a:b" becomes "nsab". The instance getCTSId of that same name
	 * joins "ns" and "a:b" into "nsa:b", so the two forms agree only when the name part has no
	 * colon.
	 */
	public static String getCTSId(String CTSName){
		
		return CTSName.replaceAll(":", "");
		
	}
	public String getCTSId(){
		return this.namespace + this.name;
		
	}
}
