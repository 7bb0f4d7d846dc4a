package udms.core.store.api;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * an enum value to return the StoreAccessType
 * <p>
 * 
 */
public enum StoreAccessType {

    HBASE("hbase"), MYSQL("mysql");

    public final String name;
    public final byte[] bytes;

    private StoreAccessType(String name) {
	this.name = name;
	// Holds the UTF-8 bytes of name, e.g. "hbase" becomes five bytes.
	this.bytes = Bytes.toBytes(name);
    }

}
