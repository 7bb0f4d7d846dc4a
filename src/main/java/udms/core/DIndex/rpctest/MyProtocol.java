/*
 * Hadoop RPC test protocol with a Text echo-style call and a DIndexMessage call.
 */
package udms.core.DIndex.rpctest;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.VersionedProtocol;

import udms.core.DIndex.DIndexMessage;

public interface MyProtocol extends VersionedProtocol{
	public Text println(Text name);
	
	public void test(DIndexMessage msg);
}
