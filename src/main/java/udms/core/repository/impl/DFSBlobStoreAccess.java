/*
 * Gives a blob store that writes, reads and deletes blobs as single files on a Hadoop FileSystem,
 * plus static twins of those calls for plugin jars. Each constructor call overwrites the static
 * plugin settings, so the plugin calls follow the last store built and fail until one exists.
 * Writes go through create, which returns a stream that records the file name as the blob's value
 * only on close. Reads and deletes rebuild the path from that value.
 */
package udms.core.repository.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobStoreAccess;
import udms.core.store.exception.BlobException;

/**
 * Keeps each blob as one file named by a random key under dfsUri, on the Hadoop FileSystem of
 * dfsName (HDFS, or the local one for file:///). Plugin jars go to the "plugins" folder beside
 * the blob folder of the last store built, named after the plugin.
 */
public class DFSBlobStoreAccess implements BlobStoreAccess {

	private static final String ID = "DFS";

	/**
	 * Static and shared by all instances. It is null until the first constructor call, and
	 * fileSystem turns that null into a BlobException.
	 */
	private static String pluginDfsName;
	private static Path pluginDir;

	private final String dfsName;
	private final Path blobDir;

	public DFSBlobStoreAccess(String dfsUri, String dfsName) {
		this.dfsName = dfsName;
		this.blobDir = new Path(dfsUri);
		pluginDfsName = dfsName;
		pluginDir = new Path(blobDir.getParent(), "plugins");
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public OutputStream getOutputStream(Blob blob) throws BlobException {
		return create(dfsName, blobDir, UUID.randomUUID().toString(), blob);
	}

	@Override
	public InputStream getInputStream(byte[] blobId) throws BlobException {
		return open(dfsName, new Path(blobDir, Bytes.toString(blobId)));
	}

	@Override
	public void delete(byte[] blobId) throws BlobException {
		delete(dfsName, new Path(blobDir, Bytes.toString(blobId)));
	}

	@Override
	public boolean incubate() {
		return false;
	}

	public static OutputStream getPluginOutputStream(Blob blob) throws BlobException {
		// The file is named after the plugin, so that name is the id later passed to read or
		// delete it. FileSystem.create(Path) overwrites an existing file, so a jar of the same
		// name replaces the old one.
		return create(pluginDfsName, pluginDir, blob.getName(), blob);
	}

	public static InputStream getPluginInputStream(byte[] blobId) throws BlobException {
		return open(pluginDfsName, new Path(pluginDir, Bytes.toString(blobId)));
	}

	public static void deletePlugin(byte[] blobId) throws BlobException {
		delete(pluginDfsName, new Path(pluginDir, Bytes.toString(blobId)));
	}

	private static FileSystem fileSystem(String dfsName) throws IOException, BlobException {
		if (dfsName == null) {
			throw new BlobException("No DFS blob store has been set up");
		}
		return FileSystem.get(URI.create(dfsName), new Configuration());
	}

	/**
	 * The key becomes the blob's value when the stream is closed.
	 */
	private static OutputStream create(String dfsName, Path dir, final String key, final Blob blob)
			throws BlobException {
		try {
			final OutputStream out = fileSystem(dfsName).create(new Path(dir, key));
			return new FilterOutputStream(out) {
				// Passes the whole array on at once; FilterOutputStream would otherwise write it
				// one byte at a time.
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					// Closes the file first, so if closing throws, the blob gets no key.
					super.close();
					blob.setValue(Bytes.toBytes(key));
				}
			};
		} catch (IOException e) {
			throw new BlobException(e);
		}
	}

	private static InputStream open(String dfsName, Path file) throws BlobException {
		try {
			return fileSystem(dfsName).open(file);
		} catch (IOException e) {
			throw new BlobException(e);
		}
	}

	private static void delete(String dfsName, Path file) throws BlobException {
		try {
			// The false flag makes this a non-recursive delete of one file.
			fileSystem(dfsName).delete(file, false);
		} catch (IOException e) {
			throw new BlobException(e);
		}
	}
}
