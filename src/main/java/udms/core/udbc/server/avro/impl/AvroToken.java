/*
 * Avro record for one token: a kind code, begin and end line and column, the token text in image,
 * and links to a next token and a special token, so a whole chain of tokens travels as one nested
 * value. Avro's generic get and put address the fields by position 0 to 7, in schema order.
 */
package udms.core.udbc.server.avro.impl;

@SuppressWarnings("all")
public class AvroToken extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * next and specialToken are unions with null, which is how a chain ends; the record names itself
   * as its own field type.
   */
  public static final org.apache.avro.Schema SCHEMA$ = org.apache.avro.Schema.parse("{\"type\":\"record\",\"name\":\"AvroToken\",\"namespace\":\"udms.core.udbc.server.avro.impl\",\"fields\":[{\"name\":\"next\",\"type\":[\"AvroToken\",\"null\"]},{\"name\":\"specialToken\",\"type\":[\"AvroToken\",\"null\"]},{\"name\":\"kind\",\"type\":\"int\"},{\"name\":\"beginLine\",\"type\":\"int\"},{\"name\":\"beginColumn\",\"type\":\"int\"},{\"name\":\"endLine\",\"type\":\"int\"},{\"name\":\"endColumn\",\"type\":\"int\"},{\"name\":\"image\",\"type\":\"string\"}]}");
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  public  AvroToken next;
  public  AvroToken specialToken;
  public  int kind;
  public  int beginLine;
  public  int beginColumn;
  public  int endLine;
  public  int endColumn;
  public  java.lang.CharSequence image;
  
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return next;
    case 1: return specialToken;
    case 2: return kind;
    case 3: return beginLine;
    case 4: return beginColumn;
    case 5: return endLine;
    case 6: return endColumn;
    case 7: return image;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  @SuppressWarnings(value="unchecked")
public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: next = (AvroToken)value$; break;
    case 1: specialToken = (AvroToken)value$; break;
    // The int fields are unboxed from Integer, so a null or non-Integer value here throws instead
    // of storing a default.
    case 2: kind = (java.lang.Integer)value$; break;
    case 3: beginLine = (java.lang.Integer)value$; break;
    case 4: beginColumn = (java.lang.Integer)value$; break;
    case 5: endLine = (java.lang.Integer)value$; break;
    case 6: endColumn = (java.lang.Integer)value$; break;
    case 7: image = (java.lang.CharSequence)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
