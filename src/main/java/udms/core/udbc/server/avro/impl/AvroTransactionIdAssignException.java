/*
 * Avro error record with an empty field list; a remote caller learns only that this type of
 * failure happened, with no message or data attached.
 */
package udms.core.udbc.server.avro.impl;

public  class AvroTransactionIdAssignException extends org.apache.avro.specific.SpecificExceptionBase implements org.apache.avro.specific.SpecificRecord {
  public static final org.apache.avro.Schema SCHEMA$ = org.apache.avro.Schema.parse("{\"type\":\"error\",\"name\":\"AvroTransactionIdAssignException\",\"namespace\":\"udms.core.udbc.server.avro.impl\",\"fields\":[]}");
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  public java.lang.Object get(int field$) {
    switch (field$) {
    // No field exists, so any index given to get or put throws.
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
