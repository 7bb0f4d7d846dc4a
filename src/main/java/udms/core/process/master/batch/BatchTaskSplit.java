/*
 * Carries one split of a batch task: a preferred host, a qualified name string, a task version and
 * a list of [start, end] row-key pairs. BatchTaskRecord reads these ranges in list order. write
 * and readFields must keep the same field order. That order is three strings, each as a
 * length-prefixed byte array, then the range count, then each start key and end key.
 */
package udms.core.process.master.batch;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.log4j.Logger;

public class BatchTaskSplit extends InputSplit implements Writable {

	private String location;

	private String QName_String;

	private String batchTaskVersion;

	private List<byte[][]> keys = null;

	private Logger logger = Logger.getLogger(BatchTaskSplit.class);

	/**
	 * The empty constructor lets Hadoop create the split by reflection before it calls readFields.
	 */
	public BatchTaskSplit() {

	}

	public BatchTaskSplit(String host, String qname, List<byte[][]> keys,
			String batchTaskVersion) {
		this.QName_String = qname;
		// The caller's list is stored by reference, not copied.
		this.keys = keys;
		this.location = host;
		this.batchTaskVersion = batchTaskVersion;
	}

	public List<byte[][]> getListKeys() {
		return this.keys;
	}

	public String getQname() {
		return this.QName_String;
	}

	public String getTaskVersion() {
		return this.batchTaskVersion;
	}

	@Override
	public long getLength() throws IOException, InterruptedException {
		// A length of 0 gives the framework no size to sort or weigh splits by.
		return 0;
	}

	@Override
	public String[] getLocations() throws IOException, InterruptedException {
		return new String[] { this.location };
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.location = Bytes.toString(Bytes.readByteArray(in));
		this.QName_String = Bytes.toString(Bytes.readByteArray(in));
		this.batchTaskVersion = Bytes.toString(Bytes.readByteArray(in));
		
		logger.info("location: " + this.location);
		logger.info("QName_String" + this.QName_String);
		logger.info("BatchTaskVersion: " + this.batchTaskVersion);
		
		// The range count was written as a 4-byte int inside a length-prefixed array, so it is
		// unwrapped the same way.
		int len = Bytes.toInt(Bytes.readByteArray(in));

		this.keys = new ArrayList<byte[][]>();

		for (int i = 0; i < len; i++) {
			byte[] startkey = Bytes.readByteArray(in);
			byte[] endkey = Bytes.readByteArray(in);
			this.keys.add(new byte[][] { startkey, endkey });
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, Bytes.toBytes(this.location));
		Bytes.writeByteArray(out, Bytes.toBytes(this.QName_String));
		Bytes.writeByteArray(out, Bytes.toBytes(batchTaskVersion));
		// A null key list or field fails here, because every value is written unconditionally.
		Bytes.writeByteArray(out, Bytes.toBytes(keys.size()));
		for (int i = 0; i < keys.size(); i++) {
			Bytes.writeByteArray(out, keys.get(i)[0]);
			Bytes.writeByteArray(out, keys.get(i)[1]);
		}
	}
}
