package udms.core.plugins.api;

import java.util.Objects;

/**
 * PropertyValue class used to get plugin's property value.
 *
 */
public class PropertyValue {

  /**
   * value of the property, can be modified.
   */
  private String _value;

  /**
   * indicated whether or not value can be modified.
   */
  private final boolean _modify;

  /**
   * description of property.
   */
  private final String _description;

  /**
   * Create instance of a PropertyValue.
   * create instance of PropertyValue with given property.
   * @param value value of the property
   * @param modify indicated whether or not value can be modified
   * @param description description of property
   */
  public PropertyValue( String value, boolean modify, String description) {
    _value = value;
    _modify = modify;
    _description = description;
  }

  /**
   * Create instance of a PropertyValue.
   * create instance of PropertyValue with given property.
   * @param value value of the property
   * @param modify indicated whether or not value can be modified
   */
  public PropertyValue( String value, boolean modify) {
    // The description defaults to an empty string rather than null.
    this(value,modify, "");
  }

  /**
   * Create instance of a PropertyValue.
   * create instance of PropertyValue with given property.
   * @param value value of the property
   */
  public PropertyValue( String value) {
    // A value built from a string alone is modifiable.
    this(value,true);
  }


  /**
   * @return the value of the property
   */
  public String getValue() {
    return _value;
  }

  /**
   * @param value set value if _modify is true
   */
  public void setValue( final String value) {
    // Writes to a read-only property are dropped silently, and no exception signals the lost
    // value.
    if (_modify) {
      _value = value;
    }
  }

  /**
   * @return the modify
   */
  public final boolean isModify() {
    return _modify;
  }

  /**
   * @return the modify of the property
   */
  public final String getModify() {
   // Returns the flag as the text "true" or "false". IndexerInfo writes this string into JSON and
   // XML, and reads the XML form back with Boolean.parseBoolean.
   Boolean tmp = _modify;
    return (tmp.toString());
  }

  /**
   * @return the description
   */
  public final String getDescription() {
    return _description;
  }

  /**
   * Overriding the toString to get a human-readable String represent of the object.
   * @return string version of object
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append( "( value = " ).append(_value).append( ", modify = " ).append(_modify);
    s.append(", desc = " ).append(_description).append( " )" );
    return s.toString();
  }

  @Override
  public boolean equals( Object obj) {

    // Also false for null, since instanceof fails on null.
    if (!(obj instanceof PropertyValue)) {
      return false;
    }

    PropertyValue pv = (PropertyValue)obj;

    // All three fields must match. The value can change after construction when modifiable, so
    // equality between two objects can change too.
    if (pv.isModify() == _modify &&
        Objects.equals(pv.getDescription(), _description) &&
        Objects.equals(pv.getValue(), _value)) {
      return true;
    }
    return false;
  }
}
