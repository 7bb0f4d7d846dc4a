package udms.core.process.model.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udms.core.plugins.api.PropertyValue;
import udms.core.process.model.api.Definition;

/*************************************************************************
 * The class represents the base definition, which is extended by
 * concrete definitions such as the analysis definition
 *
 ************************************************************************/
public abstract class BaseDefinition implements Definition {

    /** the plugin name */
	private String _pluginName = "";
	/** the plugin properties */
	private Map<String, PropertyValue> _pluginProperties;
	/** the ID of the definition */
	private String _definitionID = "";
	/** cts name */
	private String _ctsName;
	
	
	/**
	 * The constructor
	 */
	public BaseDefinition() {
		// The property map and CTS name start empty rather than null, so the getters return
		// non-null values until a setter stores null.
		_pluginProperties = new HashMap<String, PropertyValue>();
		_ctsName = "";
	}
	
	/**
	 * This method is used to obtain the ID of this definition
	 * @return String The string of the definition ID
	 */
	public String getDefinitionID() {
		return _definitionID;
	}
	
	/**
	 * This method is used to obtain the plugin name
	 * @return String Plugin name 
	 */
	public String getPluginName() {
		return _pluginName;
	}
	
	public String getCTSName(){
		return _ctsName;
	}
	
	/**
	 * This method is used to set the definition ID
	 * @param definitionID the ID of the definition
	 */
	public void setDefinitionID(String definitionID) {
		_definitionID = definitionID;
	}
	
	/**
	 * This method is used to set the plugin Name
	 * @param pluginName the name of the plugin
	 */
	public void setPluginName(String pluginName) {
		_pluginName = pluginName;
	}

	/**
	 * This method is used to set the CTS Name
	 * @param CTSName the name of the CTS
	 */
	public void setCTSName(String CTSName){
		_ctsName = CTSName;
	}

	/**
	 * This method is used to obtain the value of outputFeatures List 
	 * @return List<String> The list of the output features 
	 */
	abstract public List<String> getOutputFeatures();

	/**
	 * This method is used to obtain the value of inputFeatures List
	 * @return List<String> The list of the input features
	 */
	abstract public List<String> getInputFeatures();

	/**
	 * This method is used to obtain all the properties of this definition
	 * @return Map<String,PropertyValue> these properties' name and value 
	 */
	public Map<String, PropertyValue> getPluginProp() {
		// Returns the live map; setPluginProp refills this same instance, so references taken
		// earlier see later replacements.
		return _pluginProperties;
	}

	/**
	 * This method is used to set the plugin properties, it replaces
	 * all the existing properties with the ones in this Map
	 * @param pluginProperties new plugin properties' name and value
	 */
	public void setPluginProp(Map<String, PropertyValue> pluginProperties) {
		// The map returned by getPluginProp already holds its own entries. A null argument throws
		// NullPointerException only after the clear.
		if (pluginProperties == _pluginProperties) {
			return;
		}
		_pluginProperties.clear();
		_pluginProperties.putAll(pluginProperties);
	}
}
