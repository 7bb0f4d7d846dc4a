/*
 * Manual HDFS checks share one FileSystem, which a static initializer creates from
 * ConfigurationFactory. If that creation throws, only a log line is written and fs stays null, so
 * every later call on fs would throw a NullPointerException. Most methods delete, copy or measure
 * fixed absolute HDFS and Windows paths. Only testCopyDir is a JUnit test, and it goes through
 * HadoopUtil rather than fs.
 */
package udms.core.DIndex.util;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.junit.Test;

public class TestHadoopUtil {
	private static Logger logger = Logger.getLogger(TestHadoopUtil.class);
	private static FileSystem fs;
	
	static{
		try {
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} catch (IOException e) {
			logger.info("get hdfs fail...");
		}
	}
	
	public void testDeleteDir(){
		String path = "/DIndex";
		try {
			Path hdfsPath = new Path(path);
			// The true flag deletes /DIndex together with everything beneath it.
			fs.delete(hdfsPath, true);
		} catch (IOException e) {
			logger.info("delete path: " + path + " fail...");
		}
	}
	
	public void testCopyFromLocal() throws IOException{
		String hdfsPath = "/test";
		String localPath = "D:\\Test\\Indexer\\Index1";
		if(!fs.exists(new Path(hdfsPath))){
			fs.mkdirs(new Path(hdfsPath));
		}
		fs.copyFromLocalFile(new Path(localPath), new Path(hdfsPath));
	}
	
	public void testCopyFiles(){
		Path hdfsPath = new Path("/test");
		String local1 = "D:\\DIndex\\source";
		String local2 = "D:\\DIndex\\test";
		try {
			fs.copyFromLocalFile(new Path(local1), hdfsPath);
			fs.mkdirs(new Path(hdfsPath + "/source.tmp"));
			fs.copyFromLocalFile(new Path(local2), new Path(hdfsPath + "/source.tmp"));
			// The second copy is staged in source.tmp and then renamed to hdfsPath.
			fs.rename(new Path(hdfsPath + "/source.tmp"), hdfsPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void testDelete() throws IOException{
		fs.delete(new Path("/test/source"), true);
	}
	
	public void testGetSize(){
		try {
			String path = "/DIndex/Index_Id1/shard1_0";
			// The size comes back as a double from HadoopUtil and is only logged, not asserted.
			double size = HadoopUtil.getDirSizeOnHDFS(path);
			logger.info("size of " + path + " is " + size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testCopyDir() throws IOException{
		String srcPath = System.getProperty("java.io.tmpdir") + "/DIndex/source";
		// Creating the source first gives copyDirToHDFS an existing directory to read; the result
		// of mkdirs is ignored, so an existing directory is fine.
		new File(srcPath).mkdirs();
		String dstPath = System.getProperty("java.io.tmpdir") + "/DIndex/test";
		HadoopUtil.copyDirToHDFS(srcPath, dstPath);
	}
}
