/*
 * Local file helpers for shards: a filter that hides dot files, folder deletion handed on to
 * HadoopUtil, and zip packing and unpacking. Both public unzip variants open a stream, from a
 * local file or from a Hadoop FileSystem, and share one private loop that writes each entry below
 * the target folder. Checked IOExceptions in unzip become RuntimeExceptions, while zip still
 * throws IOException.
 */
package udms.core.DIndex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Local file helpers: deleting folders, and zipping and unzipping shards.
 */
public class FileUtil {

	/**
	 * Accepts names that do not start with "." (checksum and other hidden files).
	 */
	public static final FilenameFilter VISIBLE_FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return !name.startsWith(".");
		}
	};

	public static boolean deleteDirectory(File folder) {
		return HadoopUtil.deleteDirectory(folder);
	}

	public static void unzip(File zipFile, File targetFolder) {
		try {
			unzip(new FileInputStream(zipFile), targetFolder);
		} catch (IOException e) {
			throw new RuntimeException("unable to unzip " + zipFile + " to " + targetFolder, e);
		}
	}

	/**
	 * Unzips a zip file kept on a Hadoop file system into a local folder, deleting the zip file
	 * afterwards when asked to.
	 */
	public static void unzip(Path zipFile, File targetFolder, FileSystem fileSystem, boolean deleteZip) {
		try {
			unzip(fileSystem.open(zipFile), targetFolder);
			// The zip file is deleted only after every entry has been written; a failure before
			// that leaves it in place.
			if (deleteZip) {
				// false means a plain delete that does not recurse.
				fileSystem.delete(zipFile, false);
			}
		} catch (IOException e) {
			throw new RuntimeException("unable to unzip " + zipFile + " to " + targetFolder, e);
		}
	}

	private static void unzip(InputStream in, File targetFolder) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(targetFolder, entry.getName());
				// Canonical paths resolve ".." and links, so an entry name that leads outside
				// targetFolder stops the unzip; adding the separator keeps a sibling such as
				// "target2" from passing as inside "target".
				String folderPath = targetFolder.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(folderPath) && !targetPath.startsWith(folderPath + File.separator)) {
					throw new IOException("zip entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// A file entry may come without entries for its folders, so its parent folders
					// are made here.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// false keeps the zip stream open for the next entry; only this entry's
						// output stream is closed.
						IOUtils.copyBytes(zip, out, 4096, false);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Zips a file or folder into the zip file, with entry names relative to the source.
	 */
	public static void zip(File source, File zipFile) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zip(source, "", zip);
		} finally {
			zip.close();
		}
	}

	private static void zip(File file, String name, ZipOutputStream zip) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				// Folder names get a trailing "/", so names one level down read like "dir/file";
				// an empty folder adds no entry.
				zip(child, name + child.getName() + (child.isDirectory() ? "/" : ""), zip);
			}
			return;
		}
		// A single file given as the source has the empty name and is stored under its own file
		// name.
		zip.putNextEntry(new ZipEntry(name.isEmpty() ? file.getName() : name));
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copyBytes(in, zip, 4096, false);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}
}
