/*
 * Treats links as CDSId values. Decoding from bytes and from strings is delegated to the injected
 * IdGenerator, and encoding to bytes is delegated to CDSId.toBytes. An empty byte array reads as
 * null, and null writes as an empty array. Links have no order, bounds or arithmetic here: compare
 * reports every pair as equal, both bounds are null, and add and divide return null.
 */
package udms.core.repository.impl.primitivevaluetype;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class LinkValueType implements PrimitiveValueType {

    private final String NAME = "LINK";

    /**
     * Supplies the CDSId implementation used by fromBytes and fromString, so it must be non-null
     * before either is called.
     */
    private final IdGenerator idGenerator;

    public LinkValueType(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public CDSId fromBytes(byte[] bytes) {
        if (bytes.length==0) return null;
        return idGenerator.fromBytes(bytes);
    }

    @Override
    public byte[] toBytes(Object value) {
        if (value == null) return new byte[0];
        return ((CDSId) value).toBytes();
    }

    @Override
    public Class getType() {
        return CDSId.class;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((NAME == null) ? 0 : NAME.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LinkValueType other = (LinkValueType) obj;
        if (NAME == null) {
            if (other.NAME != null)
                return false;
        } else if (!NAME.equals(other.NAME))
            return false;
        return true;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return 0;
    }

    @Override
    public Object getMax() {
        return null;
    }

    @Override
    public Object getMin() {
        return null;
    }

    @Override
    public String toString(Object value) {
        // A whole CDS is accepted and rendered by its id, so a stored object and its id give the
        // same text; any other value, including null, gives null.
        if (value instanceof CDS) {
            return ((CDS) value).getId().toString();
        }
        if (value instanceof CDSId) {
            return ((CDSId) value).toString();
        }

        return null;
    }

    @Override
    public Object fromString(String str) throws ArgumentException {
        try {
            return idGenerator.fromString(str);
        } catch (Exception e) {
            // Any failure of the generator to parse the text is reported as ArgumentException.
            throw new ArgumentException();
        }
    }

    @Override
    public Object add(Object object1, Object object2) {
        return null;
    }

    @Override
    public Object divide(Object object, int count) {
        return null;
    }
}
