/*
 * Avro error record whose schema has an empty field list, so only the exception's type reaches a
 * remote caller and it carries no data.
 */
package udms.core.udbc.server.avro.impl;

public  class AvroNullTransactionException extends org.apache.avro.specific.SpecificExceptionBase implements org.apache.avro.specific.SpecificRecord {
  public static final org.apache.avro.Schema SCHEMA$ = org.apache.avro.Schema.parse("{\"type\":\"error\",\"name\":\"AvroNullTransactionException\",\"namespace\":\"udms.core.udbc.server.avro.impl\",\"fields\":[]}");
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  public java.lang.Object get(int field$) {
    switch (field$) {
    // With zero fields every index is out of range, so the generic get and put always throw.
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
