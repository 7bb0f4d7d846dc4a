/*
 * An IdGenerator in which only fromString produces an id, a MockCDSId wrapping the given string.
 * The other creation and parsing methods return null, and newCDSId(CTS, String) throws an Error.
 */
package udms.core.DIndex;

import java.util.List;
import java.util.Map;

import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdGenerator;

public class MockIdGenerator implements IdGenerator{

	@Override
	public CDSId newCDSId() {
		return null;
	}

	@Override
	public CDSId newCDSId(String userPrividedId) {
		return null;
	}

	@Override
	public CDSId newCDSId(CDSId masterCDSId,
			Map<String, String> variantProperties) {
		return null;
	}

	@Override
	public CDSId fromBytes(byte[] bytes) {
		return null;
	}

	@Override
	public CDSId fromString(String cdsIdString) {
		// Example: fromString("doc-1").toString() gives back "doc-1".
		return new MockCDSId(cdsIdString);
	}

	@Override
	public CDSId newCDSId(CTS cts, List<String> primaryKey) {
		return null;
	}

	@Override
	public CDSId newCDSId(CTS cts, String s) {
		throw new Error("Unresolved compilation problem: \n\tThe type MockIdGenerator must implement the inherited abstract method IdGenerator.newCDSId(CTS, String)\n");
	}

}
