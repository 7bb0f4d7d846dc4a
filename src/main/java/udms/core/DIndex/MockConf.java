/*
 * Static connection settings and the path of the DIndex properties file, read by
 * MockComponentFactory. The fields are public and not final, so values assigned before that
 * factory class loads decide what it connects to.
 */
package udms.core.DIndex;

import java.io.File;
import java.net.URI;

public class MockConf {
	
	public static String ZK_IP="127.0.0.1";
	
	public static String ZK_PORT="2181";
	
	public static String HBASE_IP = "127.0.0.1";
	
	public static String HBASE_PORT = "9000";
	
	public static String BLOB_PATH="";
	
	public static String BLOB_URI="";
	
	/**
	 * Resolves "conf/" relative to this class's package on the classpath. new File(URI) accepts
	 * only file: URIs, so the directory must exist on disk and not inside a jar.
	 */
	public static String DINDEX_PROP=new File(URI.create(MockConf.class.getResource("conf/").toString())).getPath()+
			File.separator+"DIndex.properties";
}
