package udms.core.meta;

/**
 * A MetaManager should contain this data. The object is made of key + value,
 * where we know the type of value
 */
public class MetaData {
	/**
	 * metaType names the table the record belongs to; MetaManager methods take the same string as
	 * tableName.
	 */
	String key;
	String metaType;
	Object value;

	public MetaData(String key, String metaType, Object value) {
		this.key = key;
		this.metaType = metaType;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getMetaType() {
		return metaType;
	}

	public Object getValue() {
		return value;
	}

}
