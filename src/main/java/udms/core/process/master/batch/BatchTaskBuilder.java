/*
 * Builds a map-only Hadoop job for the batch task. startBatchBuildJob first runs getConfig,
 * getSqlConfig and getMemcachedConfig, which fill the static string fields from three properties
 * files. It then copies those fields into the job's Configuration under fixed keys and sets
 * BatchTaskInputFormat, BatchTaskMapper and NullOutputFormat. The fields are static and the
 * loaders assign only the keys they find, so values carry over between calls in the same JVM.
 * getConf separately builds and caches one Configuration from four site XML files.
 */
package udms.core.process.master.batch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;

public class BatchTaskBuilder {

	/**
	 * Connection settings filled by getConfig. Each stays null until its key is loaded and then
	 * keeps its last value, because a later load that lacks the key does not clear it.
	 */
	private static String zkips;
	private static String zkport;
	private static String hbaseips;
	private static String hbaseport;
	private static String blobpath;
	private static String bloburl;
	private static String zktimeout;
	private static String mapcount;
	private static String startId;
	private static String stopId;
	private static String batchTaskVersion;

	/**
	 * Filled by getSqlConfig from the mysql.* keys, for example mysql.Host into sqlHost.
	 */
	private static String useSql;
	private static String sqlDriver;
	private static String sqlHost;
	private static String sqlPort;
	private static String sqlUser;
	private static String sqlPasswd;

	private static String memType;
	private static String memServers;
	private static String memWeights;

	private static String dataExpireTime;
	private static String dataWaitTime;
	private static String dataMaxSize;

	private static String queryMapperServer;
	private static String ctsMapperServer;

	private static Logger logger=Logger.getLogger(BatchTaskBuilder.class);

	private static Configuration conf=null;

	/**
	 * Builds the job without submitting it, and the caller runs the returned Job. mapreduceconf
	 * itself gains mapred.jar when the jar file exists.
	 */
	public static Job startBatchBuildJob(Configuration mapreduceconf) throws IOException{
		String jarpath =null;
		try {
			jarpath= findJar(BatchTaskMapper.class);
		} catch (IOException e) {
			logger.error("error in find the MapJar!");
		}

		// The three loaders must run before the set calls below, because those calls read the
		// static fields the loaders fill. A missing file leaves the earlier values, or null, in
		// place.
		getConfig(BatchTaskConf.UDMSsitePath);
		getSqlConfig(BatchTaskConf.sqlConfPath);
		getMemcachedConfig(BatchTaskConf.memcachedPath);

		// The job jar comes from BatchTaskConf.jarpath; without that file no jar is shipped, which
		// the local job runner does not need.
		jarpath = BatchTaskConf.jarpath;
		System.out.println("jar path is :"+jarpath);
		if (new File(jarpath).exists())
			mapreduceconf.set("mapred.jar",jarpath);
		Job job = new Job(mapreduceconf);
		job.getConfiguration().set("ZkIps",zkips);
		job.getConfiguration().set("ZkPort", zkport);
		job.getConfiguration().set("BlobPath", blobpath);
		job.getConfiguration().set("BlobUrl", bloburl);
		job.getConfiguration().set("HbaseIps", hbaseips);
		job.getConfiguration().set("HbasePort",hbaseport);
		job.getConfiguration().set("ZkTimeOut",zktimeout);
		job.getConfiguration().set("MapCount",mapcount);
		job.getConfiguration().set("StartId",startId);
		job.getConfiguration().set("StopId",stopId);
		job.getConfiguration().set("BatchTaskVersion",batchTaskVersion);

		// The password prints as ****** when it is set and as the text null otherwise.
		logger.info("zkips: "+zkips+"\n"
				+"zkport: "+zkport+"\n"
				+"hbaseipes: "+hbaseips+"\n"
				+"hbaseport: "+hbaseport+"\n"
				+"blobpath: "+blobpath+"\n"
				+"bloburl: "+bloburl+"\n"
				+"zktimeout: "+zktimeout+"\n"
				+"mapCount: "+mapcount+"\n"
				+"startId: "+startId+"\n"
				+"stopId: "+stopId+"\n"
				+"batchTaskVersion: "+batchTaskVersion+"\n"

				+"\nuseSql: "+useSql
				+"\nsqlDriver: "+sqlDriver
				+"\nsqlHost: "+sqlHost
				+"\nsqlPort: "+sqlPort
				+"\nsqlUser: "+sqlUser
				+"\nsqlPasswd: "+(sqlPasswd != null ? "******" : null));

		// Only the exact string "true" forwards the SQL settings. A null useSql, when mysql.Enable
		// was never loaded, skips them.
		if ("true".equals(useSql))
		{
			// Driver and password are optional. Host, user and port are set without a null check,
			// so they must be present.
			if (sqlDriver != null)
			{
				job.getConfiguration().set("SqlDriver",sqlDriver);
			}
			if (sqlPasswd != null)
			{
				job.getConfiguration().set("SqlPasswd",sqlPasswd);
			}
			job.getConfiguration().set("SqlHost",sqlHost);
			job.getConfiguration().set("SqlUser",sqlUser);
			job.getConfiguration().set("SqlPort",sqlPort);

			job.getConfiguration().set("useSql",useSql);
		}

		// The mappers always build the query cache, so the memcached values must be present.
		job.getConfiguration().set("memType", memType);
		job.getConfiguration().set("memServers", memServers);
		job.getConfiguration().set("memWeights", memWeights);
		job.getConfiguration().set("dataExpireTime", dataExpireTime);
		job.getConfiguration().set("dataWaitTime", dataWaitTime);
		job.getConfiguration().set("dataMaxSize", dataMaxSize);

		job.getConfiguration().set("queryMapperServer", queryMapperServer);
		job.getConfiguration().set("ctsMapperServer", ctsMapperServer);

		// With zero reduce tasks the map output goes straight to the output format, and
		// NullOutputFormat discards it. The String and CDS types describe only that discarded
		// output.
		job.setNumReduceTasks(0);
		job.setInputFormatClass(BatchTaskInputFormat.class);
		job.setOutputFormatClass(NullOutputFormat.class);
		job.setMapOutputKeyClass(String.class);
		job.setMapOutputValueClass(CDS.class);
		job.setMapperClass(BatchTaskMapper.class);
		return job;
	}

	/**
	 * Returns the local path of the jar that holds myclass, or null if no resource URL for the
	 * class uses the jar protocol. Example: the URL jar:file:/opt/my%20lib/job.jar!/udms/x/C.class
	 * has the path file:/opt/my%20lib/job.jar!/udms/x/C.class. Stripping file: and decoding gives
	 * /opt/my lib/job.jar!/udms/x/C.class, and the final replace returns /opt/my lib/job.jar.
	 */
	public static String findJar(Class myclass) throws IOException{
		String path;
		String filename=myclass.getName().replaceAll("\\.","/")+".class";
		ClassLoader loader=myclass.getClassLoader();
		// The first jar: URL in loader order wins, and any non-jar URLs for the same class are
		// passed over.
		Enumeration enu=loader.getResources(filename);
		while(enu.hasMoreElements())
		{
			URL url=(URL)enu.nextElement();
			if (url.getProtocol().equals("jar"))
			{
				path=url.getPath();
				if (path.startsWith("file:"))
				{
					path=path.substring("file:".length());
					path=URLDecoder.decode(path, "UTF-8");
				}
				// strip the "!/entry" part of the jar URL
				return path.replaceAll("!.*$", "");
			}
		}
		return null;
	}

	/**
	 * Reads the mysql.* keys from confPath into the SQL fields and ignores all other keys. A
	 * missing file is logged at info level and a read error prints a stack trace. In both cases
	 * prop is empty or partial, and fields whose keys are absent keep their earlier values.
	 */
	public static void getSqlConfig(String confPath)
	{
		Properties prop = new Properties();
		FileInputStream fis=null;
		try{
			 fis=new FileInputStream(confPath);
		}catch(FileNotFoundException e){
			logger.info(e.getMessage());
		}
		try {
			if (fis != null)
				prop.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeStream(fis);
		}
		Enumeration names=prop.propertyNames();
		while(names.hasMoreElements())
		{
			String name=(String)names.nextElement();
			if (name.equals("mysql.Enable"))
			{
				useSql=prop.getProperty(name);
			}
			else if (name.equals("mysql.Host"))
			{
				sqlHost=prop.getProperty(name);
			}
			else if (name.equals("mysql.Port"))
			{
				sqlPort=prop.getProperty(name);
			}
			else if (name.equals("mysql.Driver"))
			{
				sqlDriver=prop.getProperty(name);
			}
			else if (name.equals("mysql.User"))
			{
				sqlUser=prop.getProperty(name);
			}
			else if (name.equals("mysql.Passwd"))
			{
				sqlPasswd=prop.getProperty(name);
			}
		}
	}

	/**
	 * Follows the same pattern as getSqlConfig for the cache keys. For example, a file with only
	 * memcached.servers updates memServers and leaves the other seven fields as they were.
	 */
	public static void getMemcachedConfig(String confPath)
	{
		Properties prop = new Properties();
		FileInputStream fis=null;
		try{
			 fis=new FileInputStream(confPath);
		}catch(FileNotFoundException e){
			logger.info(e.getMessage());
		}
		try {
			if (fis != null)
				prop.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeStream(fis);
		}
		Enumeration names = prop.propertyNames();
		while(names.hasMoreElements())
		{
			String name=(String)names.nextElement();
			if (name.equals("memcached.type"))
			{
				memType=prop.getProperty(name);
			}
			else if (name.equals("memcached.servers"))
			{
				memServers=prop.getProperty(name);
			}
			else if (name.equals("memcached.weights"))
			{
				memWeights=prop.getProperty(name);
			}
			else if (name.equals("data.expiretime"))
			{
				dataExpireTime=prop.getProperty(name);
			}
			else if (name.equals("data.waittime"))
			{
				dataWaitTime=prop.getProperty(name);
			}
			else if (name.equals("data.maxsize"))
			{
				dataMaxSize=prop.getProperty(name);
			}
			else if (name.equals("querymapper.server"))
			{
				queryMapperServer=prop.getProperty(name);
			}
			else if (name.equals("ctsmapper.server"))
			{
				ctsMapperServer=prop.getProperty(name);
			}
		}
	}

	/**
	 * Reads the udms.* keys into the connection and batch fields. A missing file prints a stack
	 * trace rather than logging at info level, and the fields keep their earlier values.
	 */
	public static void getConfig(String confPath)
	{
		Properties prop = new Properties();
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(confPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			if (fis != null)
				prop.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeStream(fis);
		}
		Enumeration names=prop.propertyNames();
		while(names.hasMoreElements())
		{
			String name=(String)names.nextElement();
			if (name.equals("udms.HBasePort"))
			{
				hbaseport=prop.getProperty(name);
			}
			else if (name.equals("udms.HBaseQuorum"))
			{
				hbaseips=prop.getProperty(name);
			}
			else if (name.equals("udms.ZookeeperString"))
			{
				zkips=prop.getProperty(name);
			}
			else if (name.equals("udms.ZookeeperTimeout"))
			{
				zktimeout=prop.getProperty(name);
			}
			else if (name.equals("udms.DFSName"))
			{
				bloburl=prop.getProperty(name);
			}
			else if (name.equals("udms.DFSUri"))
			{
				blobpath=prop.getProperty(name);
			}
			else if (name.equals("udms.MapCount"))
			{
				mapcount=prop.getProperty(name);
			}
			else if (name.equals("udms.batch.startId"))
			{
				startId=prop.getProperty(name);
			}
			else if (name.equals("udms.batch.stopId"))
			{
				stopId=prop.getProperty(name);
			}
			else if (name.equals("udms.batch.version"))
			{
				batchTaskVersion=prop.getProperty(name);
			}
		}
		// No separate ZooKeeper port key is read, so zkport always copies the HBase port. For
		// example, udms.HBasePort=2181 gives ZkPort 2181, and zkport is null if that key was never
		// loaded.
		zkport = hbaseport;
	}


	/**
	 * Returns one shared Configuration built on the first call. Changes made to the BatchTaskConf
	 * paths after that call do not reach it.
	 */
	public static Configuration getConf()
	{
		if (conf ==null)
		{
			Configuration tempconf = new Configuration();
			tempconf.setBoolean("loadDefaults", false);
			// Resources are added in this order, so for a key defined in several files the later
			// file wins, for example mapred-site.xml over core-site.xml, unless an earlier file
			// marks the key final.
			tempconf.addResource(new Path(BatchTaskConf.coresitePath));
			tempconf.addResource(new Path(BatchTaskConf.hdfssitePath));
			tempconf.addResource(new Path(BatchTaskConf.hbasesitePath));
			tempconf.addResource(new Path(BatchTaskConf.mapsitePath));
			conf = tempconf;
		}
		return conf;
	}

}
