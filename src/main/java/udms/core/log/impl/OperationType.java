/*
 * Lists the four logged operation kinds, each tied to a string label. fromBytes maps stored bytes
 * back to the kind whose label they spell and returns null for any other text.
 */
package udms.core.log.impl;

import org.apache.hadoop.hbase.util.Bytes;

public enum OperationType {
  CREATE("log:create") ,
  READ("log:read") ,
  UPDATE("log:update") ,
  DELETE("log:delete");

  private String name;

  private OperationType(String name){
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public static OperationType fromBytes(byte[] value) {
    String str = Bytes.toString(value);
    if(str.equals(OperationType.CREATE.getName()))
      return CREATE;
    else if(str.equals(OperationType.READ.getName()))
      return READ;
    else if(str.equals(OperationType.UPDATE.getName()))
      return UPDATE;
    else if(str.equals(OperationType.DELETE.getName()))
      return DELETE;
    return null;
  }
}
