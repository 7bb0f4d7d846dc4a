/*
 * Hadoop Writable holding an index name and a raw byte payload; write emits the name and then the
 * value, each as a four-byte length plus bytes, and readFields reads them back in that order.
 */
package udms.core.DIndex.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * 在Node选择器和Node的shard分布优化器之间传递的存储信息
 *
 */
public class OptimizationInfo implements Writable{
	private byte[] value;
	private String indexName;
	
	public OptimizationInfo(byte[] value,String indexName){
		this.value = value;
		this.indexName = indexName;
	}
	
	public String getValueType(){
		return indexName;
	}
	
	public byte[] getValue(){
		return value;
	}
	
	public String getIndexName(){
		return indexName;
	}
	
	public OptimizationInfo(){
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] buffer = readBytes(in);
		// Name bytes are decoded with the platform default charset, which matches getBytes in
		// write.
		indexName = new String(buffer);
		
		value = readBytes(in);		
	}

	/**
	 * Reads the length, then copies at most 8192 bytes per pass, so a length of 20000 is read as
	 * 8192, 8192 and 3616; a length of zero returns an empty array.
	 */
	private static byte[] readBytes(DataInput in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		byte[] buffer = indexName.getBytes();
		out.writeInt(buffer.length);
		out.write(buffer);
		out.writeInt(value.length);
		out.write(value);
	}
}
