/*
 * Creates CDSId values fresh, per CTS name or CTS, from a master plus variant properties, or back
 * from bytes or strings.
 */
package udms.core.repository.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IdGenerator extends Serializable {

	CDSId newCDSId();

	CDSId newCDSId(String ctsNameString);

	CDSId newCDSId(CDSId master, Map<String, String> variantProperties);

	CDSId fromBytes(byte[] idBytes);

	CDSId fromString(String nameString);

	CDSId newCDSId(CTS cTS, String cdsId);

	CDSId newCDSId(CTS cTS, List<String> primaryKey);

}
