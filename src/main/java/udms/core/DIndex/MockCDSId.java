/*
 * A CDSId that wraps a plain string. toString returns the string unchanged and toBytes encodes it.
 * It reports no master and no variant properties.
 */
package udms.core.DIndex;

import java.util.SortedMap;

import udms.core.repository.api.CDSId;

public class MockCDSId implements CDSId{

	private String id;
	
	public MockCDSId(String id){
		this.id=id;
	}
	
	@Override
	public String toString(){
		return this.id;
	}
	
	@Override
	public byte[] toBytes() {
		// Encoded with the platform default charset; for example "abc" becomes 3 bytes.
		return id.getBytes();
	}

	@Override
	public CDSId getMaster() {
		return null;
	}

	@Override
	public boolean isMaster() {
		// Always false, matching getMaster returning null.
		return false;
	}

	@Override
	public SortedMap<String, String> getVariantProperties() {
		return null;
	}

	@Override
	public String getCTSNameStr() {
		throw new Error("Unresolved compilation problem: \n\tThe type MockCDSId must implement the inherited abstract method CDSId.getCTSNameStr()\n");
	}

}
