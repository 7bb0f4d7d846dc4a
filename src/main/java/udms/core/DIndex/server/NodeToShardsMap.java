/*
 * Serialises a node-to-shards map as a Hadoop Writable. The format is the entry count, then for
 * each entry the key's byte length and bytes, its shard count, and each shard's byte length and
 * bytes, with every count written as a 4-byte int. Strings are encoded and decoded with the
 * platform default charset, so writer and reader must share it. write() needs setNode2Shards to
 * have been called first.
 */
package udms.core.DIndex.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * For Writable the map
 * 
 */

public class NodeToShardsMap implements Writable {
	private Map<String, List<String>> node2shards;

	public void setNode2Shards(Map<String, List<String>> map) {
		this.node2shards = map;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Each read replaces the whole map rather than merging into it.
		node2shards = new HashMap<String, List<String>>();

		int keysize = in.readInt();
		for (int i = 0; i < keysize; i++) {
			int keylen = in.readInt();
			byte[] keybyte = readBytes(in, keylen);

			String key = new String(keybyte);
			List<String> shards = new ArrayList<String>();
			int shardsize = in.readInt();
			for (int j = 0; j < shardsize; j++) {
				int shardlen = in.readInt();
				byte[] shardbyte = readBytes(in, shardlen);
				shards.add(new String(shardbyte));
			}
			node2shards.put(key, shards);
		}

	}

	/**
	 * Reads in chunks of at most 8192 bytes, so the buffer grows only as data actually arrives.
	 * For example, a length of 20000 reads 8192, then 8192, then 3616 bytes. A negative length is
	 * rejected.
	 */
	private static byte[] readBytes(DataInput in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("invalid length: " + len);
		}
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	@Override
	public void write(DataOutput out) throws IOException {

		out.writeInt(node2shards.keySet().size());

		for (String key : node2shards.keySet()) {
			byte[] bytekeys = key.getBytes();
			out.writeInt(bytekeys.length);
			out.write(bytekeys);

			List<String> shards = node2shards.get(key);
			out.writeInt(shards.size());
			for (String shard : shards) {
				byte[] byteshard = shard.getBytes();
				out.writeInt(byteshard.length);
				out.write(byteshard);
			}
		}

	}

}
