package udms.core.plugins.api;

/**
 * Allowed plugin types. Describes type of implemented plugin.
 *
 */
public enum PluginType {

  /**
   * IndexerInfo.getPluginType() always answers INDEX. Neither JSON nor XML stores this value.
   */
  ANALYSIS,
  INDEX,
  SEARCH
}
