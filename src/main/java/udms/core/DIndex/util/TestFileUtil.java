/*
 * Exercises FileUtil's unzip, zip, visible-file filter and directory delete, plus a plain rename,
 * against local files in the classpath directory "conf/" beside MockConf and against a Hadoop
 * FileSystem built from ConfigurationFactory. setUpBeforeClass fills the shared static fields and
 * must run before any other method. The unzip checks expect test.zip to hold 1.txt and delete it
 * afterwards. Only testRename carries @Test, so JUnit runs only that method.
 */
package udms.core.DIndex.util;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;

/**
 * 测试FileUtil.java
 *
 */
public class TestFileUtil {
	private static Logger logger = Logger.getLogger(TestFileUtil.class);
	private static File zipFile;
	private static File targetDir;
	private static String path;
	private static Configuration conf;
	private static FileSystem fs;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// The later concatenations such as path + "1.txt" rely on this resource path ending in a
		// separator.
		path = MockConf.class.getResource("conf/").getPath();
		targetDir = new File(path);
		File file = new File(path + "1.txt");
		if(file.exists()){
			// Removing a leftover 1.txt makes the unzip checks prove a fresh extraction rather
			// than pass on an old file.
			file.delete();
		}
		zipFile = new File(path + "test.zip");
		conf = ConfigurationFactory.getConf();
		fs = FileSystem.get(conf);
	}
	
	public void testDeleteFolder(){
		try {
			String dir = "TestFileUtil";
			// A relative Path resolves against the file system's working directory, not the root.
			Path hdfsPath = new Path(dir);
			fs.mkdirs(new Path(dir));
			logger.info(fs.exists(hdfsPath));
			fs.delete(hdfsPath);
			// The directory must be gone after the delete, or the test fails.
			Assert.assertFalse(fs.exists(hdfsPath));
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail("Delete folder failed: " + e);
		}
		
	}

	public void testUnzipFileFile() {
		FileUtil.unzip(zipFile, targetDir);
		File file = new File(path + "1.txt");
		if(!file.exists()){
			Assert.fail("Unzip fail!");
		}
		file.delete();
	}

	public void testUnzipPathFileFileSystemBoolean() {
		Path dstPath = new Path("TestFileUtil/test.zip");
		try {
			// The archive is first uploaded so that the Path-based unzip reads it through fs
			// instead of the local disk.
			fs.copyFromLocalFile(new Path(path + "test.zip"), dstPath);
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail("Copy to file system failed: " + e);
		}
		FileUtil.unzip(dstPath, targetDir, fs, true);
		File file = new File(path + "1.txt");
		if(!file.exists()){
			Assert.fail("Unzip fail!");
		}
		file.delete();
		try {
			fs.delete(dstPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testUnzipZipInputStreamFile() {
	}

	public void testZip() {
		File source = new File(path);
		File dstDir = new File(path + "zip_result");
		if(!dstDir.exists()){
			dstDir.mkdir();
		}
		// The archive is written into a zip_result directory that lies inside the source directory
		// being zipped.
		File dst = new File(dstDir.getAbsolutePath()+"/result");
		try {
			FileUtil.zip(source, dst);
		} catch (IOException e) {
			e.printStackTrace();
		}
		dst.delete();
	}

	public void testUnzipInDfs() {
		Path source = new Path("TestFileUtil");
		Path target = new Path("TestFileUtil/Result");
		Path zipPath = new Path(path + "test.zip");
		try {
			if(!fs.exists(source)){
				fs.mkdirs(source);
			}
			// The local test.zip is copied into the TestFileUtil directory, and that whole
			// directory is deleted recursively below.
			fs.copyFromLocalFile(zipPath, source);
			if(!fs.exists(target)){
				fs.mkdirs(target);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			if(fs.exists(source)){
				fs.delete(source, true);
			}else{
				System.out.println(source.toUri().toString() + " delete failed");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testFileFilter(){
		File indexDir = new File("D:\\DIndex\\SearchNode\\Index_Id1\\shard1_0");
		// The filter passed to list decides which names appear in the log.
		for(String name : indexDir.list(FileUtil.VISIBLE_FILES_FILTER)){
			logger.info(name);
		}
	}
	
	public void testDeleteDirectory(){
		FileUtil.deleteDirectory(new File("D:\\DIndex\\SearchNode\\Index_Id1\\shard1_0"));
	}
	
	@Test
	public void testRename(){
		File file = new File("D:\\DIndex\\SearchNode\\Index_Id1\\shard1_0");
		// Renames the directory to "cba" in the same parent; the boolean result of renameTo is not
		// checked.
		file.renameTo(new File(file.getParent(), "cba"));
	}
}
