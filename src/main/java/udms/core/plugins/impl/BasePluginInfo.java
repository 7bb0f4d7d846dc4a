/*
 * Stores the plugin fields shared by PluginInfo implementations (name, class name, path, zNode
 * data version and property map) behind plain getters and setters, while subclasses such as
 * IndexerInfo supply the plugin type, the input feature list and the JSON and XML conversion. The
 * constructor fills in empty strings, a data version of -1 and an empty HashMap, so the getters
 * return non-null values until a setter stores null.
 */
package udms.core.plugins.impl;

import java.util.HashMap;
import java.util.Map;

import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PropertyValue;

/**
 *  Base implementation of Plugin Info.
 */
public abstract class BasePluginInfo implements PluginInfo {

  private String pluginName;
  private String className;
  private int zkDataVersion;
  private String pluginPath;
  private Map<String, PropertyValue> pluginProperties;


  public BasePluginInfo() {
    super();
    pluginName = "";
    className = "";
    zkDataVersion = -1;
    pluginPath = "";
    pluginProperties = new HashMap<String, PropertyValue >();
  }

  @Override
  public String getPluginName() {
    return pluginName;
  }

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public int getZkDataVersion() {
    return zkDataVersion;
  }

  @Override
  public String getPluginPath() {
    return pluginPath;
  }

  @Override
  public void setPluginName( String pluginName ) {
    this.pluginName = pluginName;
  }

  @Override
  public void setClassName( String className ) {
    this.className = className;
  }

  @Override
  public void setZkDataVersion( int dataVersion ) {
    zkDataVersion = dataVersion;
  }

  @Override
  public void setPluginPath( String base ) {
    pluginPath = base;
  }

  @Override
  public void setPluginProperties(Map<String, PropertyValue> pluginProperties) {
    // Keeps the given map itself rather than a copy, so later edits by the caller show through
    // getPluginProperties.
    this.pluginProperties=pluginProperties;
  }

  @Override
  public Map<String, PropertyValue> getPluginProperties() {
    // Returns the live map, so callers that change it change this info.
    return pluginProperties;
  }
}
