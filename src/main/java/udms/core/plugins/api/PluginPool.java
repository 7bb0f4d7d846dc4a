package udms.core.plugins.api;

import java.util.List;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.indexer.Indexer;
import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.Repository;

/**
 * PluginPool manages plugin.
 * You can get plugins from PluginPool, add plugins into PluginPool, or remove plugins from PluginPool.
 *
 */
public interface PluginPool {

  /**
   * Returns Plugin Meta Data for plugin of given type and name.
   *
   * @param type plugin type
   * @param pluginName plugin name
   * @return Plugin object
   */
  PluginInfo getPluginInfo( PluginType type, String pluginName ) throws PluginPoolException;

  /**
   * Returns plugin info for plugin of given type and name.
   *
   * @param type plugin type
   * @param pluginName plugin name
   * @return plugin description object
   */
  @Deprecated
  PluginInfo getPlugin( PluginType type, String pluginName ) throws PluginPoolException;


  /**
   * Return List of PluginInfo for plugins of specified type.
   *
   * @param type plugin type
   * @return list of installed plug-ins
   */
  List<PluginInfo> getPluginInfoList( PluginType type );

  /**
   * Return list of plug-ins of given type.
   *
   * @param type plugin type
   * @return list of installed plug-ins
   */
  @Deprecated
  List<PluginInfo> getPlugins( PluginType type );


  /**
   * Download Plugin to local plugin pool.
   *
   * @param pluginInfo
   * @return local path of the downloaded plugin
   */
   String downloadPlugin( PluginInfo pluginInfo ) throws PluginPoolException;

  /**
   * Delete Plugin of given type and name.
   * @param type plugin type
   * @param pluginName plugin name
   * @return true on success
   * @throws PluginPoolException if plugin does not exist
   */
   boolean deletePlugin( PluginType type, String pluginName ) throws PluginPoolException;

  /**
   * Returns new Index Plugin instance of specified name.
   * @param pluginName
   * @param indexDef
   * @return new instance of plugin
   * @throws PluginPoolException
   */
  Indexer getNewIndexer( String pluginName, IndexDefinition indexDef ) throws PluginPoolException;

  /**
   * Returns new Analysis Plugin instance of specified name.
   * @param pluginName
   * @param analysisDef
   * @return new instance of plugin
   * @throws PluginPoolException
   */
  Analyzer getNewAnalyzer( String pluginName, AnalysisDefinition analysisDef ) throws PluginPoolException;

  /**
   * Returns new Analysis Plugin instance of specified name.
   * @param pluginName
   * @param analysisDef
   * @param repository
   * @return new instance of plugin
   * @throws PluginPoolException
   */
  Analyzer getNewAnalyzer( String pluginName, AnalysisDefinition analysisDef, Repository repository ) throws PluginPoolException;

  /**
   * Returns new Search Plugin instance of specified name.
   * @param pluginName
   * @param indexDef
   * @return new instance of plugin
   * @throws PluginPoolException
   */
  Searcher getNewSearcher( String pluginName, IndexDefinition indexDef ) throws PluginPoolException;

  /**
   * Lifecycle counterpart of start(). It declares no checked exception, so a failure while
   * shutting down can only surface as an unchecked exception such as PluginNotStartException.
   */
  void shutdown();

  /**
   * Lifecycle entry point. Like shutdown(), it declares no checked exception, so a
   * PluginPoolException cannot escape from it and must be handled inside or wrapped as unchecked.
   */
  void start();

  /**
   * Add Plugin of given type to plugin Pool.
   * @param pluginType plugin type
   * @param pluginInfo plugin meta data
   * @param jarBytes plugin jar library
   * @return true on success
   * @throws PluginPoolException on error
   */
  boolean addPlugin( PluginType pluginType, PluginInfo pluginInfo, byte[] jarBytes) throws PluginPoolException;


}
