package udms.core.DIndex.util;

import org.apache.hadoop.conf.Configuration;

/**
 * The one Hadoop configuration DIndex hands to FileSystem.get and to its RPC servers and proxies.
 * Hadoop's defaults apply (fs.default.name file:///, the local file system) unless the classpath
 * holds site files.
 */
public class ConfigurationFactory {

	private static Configuration conf;

	public static synchronized Configuration getConf() {
		if (conf == null) {
			conf = new Configuration();
		}
		return conf;
	}
}
