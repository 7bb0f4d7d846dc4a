/*
 * Lists the three operation kinds a log entry can record, each paired with a lowercase name.
 * fromBytes decodes UTF-8 bytes back to the matching constant and returns null for any other text.
 */
package udms.core.DIndex.log.impl;

import org.apache.hadoop.hbase.util.Bytes;

public enum DIndexOperationType {
	CREATE("create"),
	UPDATE("update"),
	DELETE("delete");
	
	private String name;
	
	private DIndexOperationType(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
    public static DIndexOperationType fromBytes(byte[] value){
    	String str = Bytes.toString(value);
    	if(str.equals(CREATE.getName())){
    		return CREATE;
    	}
    	else if(str.equals(UPDATE.getName())){
    		return UPDATE;
    	}
    	else if(str.equals(DELETE.getName())){
    		return DELETE;
    	}
		return null;
    }
}
