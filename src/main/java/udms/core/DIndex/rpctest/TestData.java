/*
 * Minimal Hadoop Writable pairing a string with an int, used for RPC serialization tests.
 */
package udms.core.DIndex.rpctest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class TestData implements Writable{
	String name = "ne";
	int value = 3;

	@Override
	public void readFields(DataInput in) throws IOException {
		// Fields must be read in exactly the order write emits them, UTF string then int, or the
		// stream is misread.
		name = in.readUTF();
		value = in.readInt();
		
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeInt(value);
	}
	
}
