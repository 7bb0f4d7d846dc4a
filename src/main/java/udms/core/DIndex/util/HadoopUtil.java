/*
 * Static helpers built around one FileSystem created at class load from ConfigurationFactory's
 * configuration. They cover HDFS deletion, recursive size in megabytes and local-to-HDFS copying,
 * plus local directory deletion and .crc cleanup. If creating that FileSystem throws, the trace is
 * printed and the static field stays null.
 */
package udms.core.DIndex.util;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;
import org.junit.Test;

public class HadoopUtil {

	private static Logger logger = Logger.getLogger(HadoopUtil.class);

	private static FileSystem fs;

	static {
		try {
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static FileSystem getFileSystem(Path path) throws IOException {
		FileSystem fs = null;
		synchronized (FileSystem.class) {
			// Resolves the file system from the path's own URI and the current configuration
			// instead of using the static instance.
			fs = FileSystem.get(path.toUri(), ConfigurationFactory.getConf());
		}
		return fs;
	}

	public static boolean deleteDirectory(File folder) {
		try {
			// Returns fullyDelete's result; an IOException becomes a RuntimeException that names
			// the folder.
			return FileUtil.fullyDelete(folder);
		} catch (IOException e1) {
			throw new RuntimeException("could not delete folder '" + folder
					+ "'");
		}
	}

	public static void deleteDirectory(String dir) throws IOException {
		fs.delete(new Path(dir), true);
	}

	/**
	 * Walks the local tree recursively and deletes only files ending in .crc; dir must be a
	 * directory, because the result of listFiles is iterated directly.
	 */
	public static void deleteCheckSum(File dir) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory())
				deleteCheckSum(file);
			else {
				if (file.getName().endsWith(".crc"))
					file.delete();
			}
		}
	}

	private static double getSize(Path path) throws IOException {
		double size = 0.0;
		FileStatus f = fs.getFileStatus(path);
		if (f.isDir()) {
			for (FileStatus fst : fs.listStatus(path)) {
				if (fst.isDir())
					size += getSize(fst.getPath());
				else {
					// Bytes become megabytes by dividing by 1024 twice, so a file of 3145728 bytes
					// adds 3.0.
					size += fst.getLen() / 1024.0 / 1024.0;
				}
			}
		} else {
			size += f.getLen() / 1024.0 / 1024.0;
		}
		return size;
	}

	/**
	 * 获取HDFS上一个目录大小$dir 单位:Mb
	 */
	public static double getDirSizeOnHDFS(String dir) throws IOException {
		Path path = new Path(dir);
		if (fs.exists(path)) {
			return getSize(path);
		}
		// A missing path counts as size 0.0 instead of failing.
		return 0.0;
	}

	/**
	 * 拷贝本地该目录下的文件,到HDFS上对应路径
	 * 
	 * @param srcPath
	 *            本地(src)路径
	 * @param dstPath
	 *            HDFS(dst)路径
	 */
	public static void copyDirToHDFS(String srcPath, String dstPath)
			throws IOException {
		File dir = new File(srcPath);
		Path hdfsPath = new Path(dstPath);
		// The target always ends up as a directory with full permissions for everyone: it is
		// created if absent, and an existing file at that path is deleted first.
		if (!fs.exists(hdfsPath))
			fs.mkdirs(hdfsPath, new FsPermission(FsAction.ALL, FsAction.ALL,
					FsAction.ALL));
		else {
			if (fs.isFile(hdfsPath)) {
				fs.delete(hdfsPath, true);
			}
			fs.mkdirs(hdfsPath, new FsPermission(FsAction.ALL, FsAction.ALL,
					FsAction.ALL));
		}
		// For a directory, only its direct entries are passed to safeCopyFromLocalFile, each
		// copied into dstPath; a plain file is copied directly.
		if (dir.isDirectory())
			for (File file : dir.listFiles()) {
				logger.debug("copy " + file.getAbsolutePath() + " to "
						+ hdfsPath);
				safeCopyFromLocalFile(file.getAbsolutePath(), dstPath);
			}
		else
			safeCopyFromLocalFile(dir.getAbsolutePath(), dstPath);
	}

	public static void safeCopyFromLocalFile(String localPath, String hdfsPath)
			throws IOException {
		Path srcPath = new Path(localPath);
		Path destPath = new Path(hdfsPath);
		if (!fs.exists(destPath)) {
			fs.mkdirs(destPath, new FsPermission(FsAction.ALL, FsAction.ALL,
					FsAction.ALL));
		}
		fs.setPermission(destPath, new FsPermission(FsAction.ALL,
				FsAction.ALL, FsAction.ALL));
		fs.copyFromLocalFile(srcPath, destPath);
	}
	
	@Test
	public void test(){
		try {
			fs.setPermission(new Path("/Test"), new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
