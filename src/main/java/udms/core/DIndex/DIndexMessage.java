/*
 * A Hadoop Writable record that carries a record id, a TaskOperation and a byte payload. write and
 * readFields must keep the same field order: UTF id, int operation code, then the payload as a UTF
 * string.
 */
package udms.core.DIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

import udms.core.process.taskproducer.impl.TaskOperation;

public class DIndexMessage implements Writable{

	public String cdsid;
	public TaskOperation operation;
	public byte[] data;
	
	/**
	 * Hadoop deserialization creates an empty instance and then fills every field through
	 * readFields.
	 */
	public DIndexMessage(){
		
	}
	public DIndexMessage(String id,TaskOperation op,byte[] data){
		this.cdsid=id;
		this.operation=op;
		this.data=data;
	}
	
	public String getCdsId(){
		return this.cdsid;
	}
	
	public TaskOperation getOperation(){
		return this.operation;
	}
	
	public String getDIndexData(){
		return new String(data);
	}
	
	@Override
	public void readFields(DataInput input) throws IOException {
		this.cdsid=input.readUTF();
		this.operation=TaskOperation.fromInt(input.readInt());
		// The payload is read back as text and encoded with the platform default charset,
		// mirroring write, which decodes it with that same charset.
		this.data=input.readUTF().getBytes();
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(this.cdsid);
		// The operation goes on the wire as its int value, and readFields maps it back with
		// TaskOperation.fromInt.
		int op=this.operation.getIntValue();
		output.writeInt(op);
		output.writeUTF(new String(data));
	}

}
