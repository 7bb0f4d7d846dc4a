/*
 * Holds a 128-bit session id as two 64-bit halves and serializes it over Thrift. Field ids 1 and 2
 * map to most and least. A bit vector records which of the two primitives has been assigned, since
 * a long cannot be null. read and write pick the standard or tuple scheme from the protocol's
 * getScheme(). The standard scheme always writes both values, while the tuple scheme writes a
 * two-bit presence mask followed by only the set values, and Java serialization goes through the
 * compact protocol.
 */
package udms.core.udbc.server.thrift.impl;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class ThriftUUID implements org.apache.thrift.TBase<ThriftUUID, ThriftUUID._Fields>, java.io.Serializable, Cloneable {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ThriftUUID");

  private static final org.apache.thrift.protocol.TField MOST_FIELD_DESC = new org.apache.thrift.protocol.TField("most", org.apache.thrift.protocol.TType.I64, (short)1);
  private static final org.apache.thrift.protocol.TField LEAST_FIELD_DESC = new org.apache.thrift.protocol.TField("least", org.apache.thrift.protocol.TType.I64, (short)2);

  /**
   * Keyed by scheme class, and read and write look up the protocol's scheme here. A protocol that
   * reports any other scheme class gets null, and the call fails with a NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ThriftUUIDStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ThriftUUIDTupleSchemeFactory());
  }

  public long most;
  public long least;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    MOST((short)1, "most"),
    LEAST((short)2, "least");

    /**
     * Filled once from every constant in the static block below, so findByName returns null for
     * any name other than "most" or "least".
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids follow the field descriptors: 1 is MOST and 2 is LEAST. Any other id, such as 3,
      // returns null.
      switch(fieldId) {
        case 1: // MOST
          return MOST;
        case 2: // LEAST
          return LEAST;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Example: id 3 gives "Field 3 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __MOST_ISSET_ID = 0;
  private static final int __LEAST_ISSET_ID = 1;
  /**
   * Bit 0 tracks most and bit 1 tracks least. Setters raise a bit, while the unset methods clear
   * only the bit and leave the long value as it was.
   */
  private BitSet __isset_bit_vector = new BitSet(2);
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MOST, new FieldMetaData("most", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.LEAST, new FieldMetaData("least", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    // Registered with FieldMetaData so that Thrift's metadata lookups can find this struct's field
    // types.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ThriftUUID.class, metaDataMap);
  }

  public ThriftUUID() {
  }

  public ThriftUUID(
    long most,
    long least)
  {
    // Marks both fields as set, so the tuple scheme will write both values.
    this();
    this.most = most;
    setMostIsSet(true);
    this.least = least;
    setLeastIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ThriftUUID(ThriftUUID other) {
    // The isset bits are cleared and then OR-ed in from the source, not shared, so later set or
    // unset calls on either copy stay independent.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.most = other.most;
    this.least = other.least;
  }

  public ThriftUUID deepCopy() {
    return new ThriftUUID(this);
  }

  @Override
  public void clear() {
    // Unlike unsetMost, this also zeroes the values, leaving both fields unset and equal to 0.
    setMostIsSet(false);
    this.most = 0;
    setLeastIsSet(false);
    this.least = 0;
  }

  public long getMost() {
    return this.most;
  }

  public ThriftUUID setMost(long most) {
    this.most = most;
    setMostIsSet(true);
    return this;
  }

  public void unsetMost() {
    // The stored value is untouched: the standard scheme still writes it, but the tuple scheme
    // leaves it out.
    __isset_bit_vector.clear(__MOST_ISSET_ID);
  }

  /** Returns true if field most is set (has been assigned a value) and false otherwise */
  public boolean isSetMost() {
    return __isset_bit_vector.get(__MOST_ISSET_ID);
  }

  public void setMostIsSet(boolean value) {
    __isset_bit_vector.set(__MOST_ISSET_ID, value);
  }

  public long getLeast() {
    return this.least;
  }

  public ThriftUUID setLeast(long least) {
    this.least = least;
    setLeastIsSet(true);
    return this;
  }

  public void unsetLeast() {
    __isset_bit_vector.clear(__LEAST_ISSET_ID);
  }

  /** Returns true if field least is set (has been assigned a value) and false otherwise */
  public boolean isSetLeast() {
    return __isset_bit_vector.get(__LEAST_ISSET_ID);
  }

  public void setLeastIsSet(boolean value) {
    __isset_bit_vector.set(__LEAST_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MOST:
      // A null value unsets the field. Any non-null value must be a Long, or the cast throws
      // ClassCastException.
      if (value == null) {
        unsetMost();
      } else {
        setMost((Long)value);
      }
      break;

    case LEAST:
      if (value == null) {
        unsetLeast();
      } else {
        setLeast((Long)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MOST:
      return Long.valueOf(getMost());

    case LEAST:
      return Long.valueOf(getLeast());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException here, whereas getFieldValue and
    // setFieldValue fail on the switch instead.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case MOST:
      return isSetMost();
    case LEAST:
      return isSetLeast();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ThriftUUID)
      return this.equals((ThriftUUID)that);
    return false;
  }

  public boolean equals(ThriftUUID that) {
    if (that == null)
      return false;

    // The presence flags are always true, so equality compares only the two values and ignores the
    // isset bits. For example, a cleared struct equals one built with ThriftUUID(0, 0).
    boolean this_present_most = true;
    boolean that_present_most = true;
    if (this_present_most || that_present_most) {
      if (!(this_present_most && that_present_most))
        return false;
      if (this.most != that.most)
        return false;
    }

    boolean this_present_least = true;
    boolean that_present_least = true;
    if (this_present_least || that_present_least) {
      if (!(this_present_least && that_present_least))
        return false;
      if (this.least != that.least)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public int compareTo(ThriftUUID other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ThriftUUID typedOther = (ThriftUUID)other;

    // Isset state is compared before the values, and Boolean ordering puts an unset field before a
    // set one. Values are compared only when both sides have the field set.
    lastComparison = Boolean.valueOf(isSetMost()).compareTo(typedOther.isSetMost());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMost()) {
      lastComparison = TBaseHelper.compareTo(this.most, typedOther.most);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // least is consulted only when most ties, so ordering is by most first, then by least.
    lastComparison = Boolean.valueOf(isSetLeast()).compareTo(typedOther.isSetLeast());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLeast()) {
      lastComparison = TBaseHelper.compareTo(this.least, typedOther.least);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ThriftUUID(");
    boolean first = true;

    sb.append("most:");
    sb.append(this.most);
    first = false;
    if (!first) sb.append(", ");
    sb.append("least:");
    sb.append(this.least);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Empty because neither field is required, though read and write still call it.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the struct with the Thrift compact protocol over the object
      // stream. That protocol uses the standard scheme, so both values are written and both come
      // back marked set.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      // The TException is wrapped because writeObject may only throw IOException.
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Field initializers do not run during deserialization, so the bit vector would otherwise be
      // null here. It must exist before read calls setMostIsSet.
      __isset_bit_vector = new BitSet(1);
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ThriftUUIDStandardSchemeFactory implements SchemeFactory {
    public ThriftUUIDStandardScheme getScheme() {
      return new ThriftUUIDStandardScheme();
    }
  }

  private static class ThriftUUIDStandardScheme extends StandardScheme<ThriftUUID> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ThriftUUID struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // The loop ends at the STOP marker that write emits after the last field.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // MOST
            // A field with a known id but an unexpected type is skipped rather than read, and its
            // isset bit stays unchanged.
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.most = iprot.readI64();
              struct.setMostIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LEAST
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.least = iprot.readI64();
              struct.setLeastIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped, so a struct from a peer that sends extra fields still
            // reads.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, ThriftUUID struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Both fields are written whatever their isset bits say, so an unset field goes out with its
      // current value.
      oprot.writeFieldBegin(MOST_FIELD_DESC);
      oprot.writeI64(struct.most);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LEAST_FIELD_DESC);
      oprot.writeI64(struct.least);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ThriftUUIDTupleSchemeFactory implements SchemeFactory {
    public ThriftUUIDTupleScheme getScheme() {
      return new ThriftUUIDTupleScheme();
    }
  }

  private static class ThriftUUIDTupleScheme extends TupleScheme<ThriftUUID> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ThriftUUID struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetMost()) {
        optionals.set(0);
      }
      if (struct.isSetLeast()) {
        optionals.set(1);
      }
      // Example: with both fields set, the mask has bits 0 and 1 and is followed by most, then
      // least. With only least set, the mask has only bit 1 and is followed by one long.
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetMost()) {
        oprot.writeI64(struct.most);
      }
      if (struct.isSetLeast()) {
        oprot.writeI64(struct.least);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ThriftUUID struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reading must mirror write, because the two-bit mask decides which longs follow and in what
      // order. A field missing from the mask keeps its prior value and isset bit.
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.most = iprot.readI64();
        struct.setMostIsSet(true);
      }
      if (incoming.get(1)) {
        struct.least = iprot.readI64();
        struct.setLeastIsSet(true);
      }
    }
  }

}
