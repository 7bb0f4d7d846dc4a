/*
 * Holds the config and job-jar paths that BatchTaskBuilder reads, relative to the working
 * directory. The fields are public and non-final, so callers can reassign them before use.
 */
package udms.core.process.master.batch;

public class BatchTaskConf {

	public static String UDMSsitePath = "conf/udms.properties";
	public static String memcachedPath = "conf/memcached.properties";
	public static String hbasesitePath = "conf/hbase-site.xml";
	public static String coresitePath = "conf/core-site.xml";
	public static String hdfssitePath = "conf/hdfs-site.xml";
	public static String mapsitePath = "conf/mapred-site.xml";
	public static String jarpath = "conf/job.jar";
	public static String sqlConfPath = "conf/mysql.properties";
}
