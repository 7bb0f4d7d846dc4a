package udms.core.plugins.api;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import udms.core.plugins.exception.PluginInfoException;

/**
 * Base interface of Plugin information including general properties like path or name that
 * are common to all plugin types.
 */
public interface PluginInfo {

  /**
   * Get Plugin name. Plugin name uniquely identifies the plugin within the system.
   * @return Plugin name
   */
  String getPluginName();

  /**
   * Get Plugin type. Plugin type describes plugin implementation type.
   * @return plugin type
   */
  PluginType getPluginType();

  /**
   * Set Plugin Name.
   * @param name
   */
  void setPluginName( String name );

  /**
   * Get Class name.
   * @return Class name
   */
  String getClassName();

  /**
   * Set Plugin class name.
   * @param name
   */
  void setClassName( String name );

  /**
   * Get Plugin path.
   * @return Plugin path
   */
  String getPluginPath();

  /**
   * Set Plugin path.
   * @param base
   */
  void setPluginPath( String base );

  /**
   * Get Input feature list.
   * @return Input feature list
   */
  List<String> getInputFeatureNameList();

  /**
   * Set Input feature name list.
   * @param inputTypeNameList
   */
  void setInputFeatureNameList( List<String> inputTypeNameList);

  /**
   * Get Plugin properties.
   * @return Plugin properties
   */
  Map<String, PropertyValue> getPluginProperties();

  /**
   * Set Plugin properties.
   * @param pluginProperties
   */
  void setPluginProperties(Map<String, PropertyValue> pluginProperties);

  /**
   * Get zNode data version.
   * @return zNode data version
   */
  int getZkDataVersion();

  /**
   * Set zNode data version
   * @param zkDataVersion
   */
  void setZkDataVersion( int zkDataVersion );

  /**
   * Serialize PluginInfo into JSON.
   * @return json serialized as byte array
   */
  byte[] toJson();

  /**
   * Deserialize json to PluginInfo fields.
   * @param jsonBytes
   */
  void fromJson( byte[] jsonBytes );

  /**
   * Deserialize XML to PluginInfo fields.
   * @param xmlFile
   */
  void fromXml( InputStream xmlFile ) throws PluginInfoException;

  /**
   * Serialize PluginInfo into an XML file.
   * @param path path of the file to write
   */
  void toXml( String path ) throws PluginInfoException;


}
