package udms.core.repository.impl;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdGenerator;

/**
 * Ids read "UDMS.<namespace>:<cts>_<suffix>": the CTS name lies between the first '.' and the last
 * '_', so the suffix holds no '_'. An id's bytes are the UTF-8 bytes of its string, which is also
 * the HBase row key.
 */
public class IdGeneratorImpl implements IdGenerator {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "UDMS.";

	/**
	 * Joins the values of a primary key made of several features.
	 */
	private static final String KEY_SEPARATOR = ",";

	private static final int TIMESTAMP_LENGTH = Bytes.SIZEOF_LONG;

	@Override
	public CDSId newCDSId() {
		return new CDSIdImpl(PREFIX + UUID.randomUUID().toString(), null, null);
	}

	/**
	 * Gives the bare "UDMS.<cts>" that every id of the CTS starts with, as used for row scans.
	 */
	@Override
	public CDSId newCDSId(String ctsNameString) {
		return new CDSIdImpl(PREFIX + ctsNameString, null, null);
	}

	/**
	 * The variant is the master id followed by ";key=value" per property, in key order.
	 */
	@Override
	public CDSId newCDSId(CDSId master, Map<String, String> variantProperties) {
		SortedMap<String, String> properties = new TreeMap<String, String>(variantProperties);
		StringBuilder id = new StringBuilder(master.toString());
		for (Map.Entry<String, String> property : properties.entrySet()) {
			id.append(';').append(property.getKey()).append('=').append(property.getValue());
		}
		return new CDSIdImpl(id.toString(), master, properties);
	}

	@Override
	public CDSId fromBytes(byte[] idBytes) {
		return fromString(Bytes.toString(idBytes));
	}

	@Override
	public CDSId fromString(String nameString) {
		return new CDSIdImpl(nameString, null, null);
	}

	@Override
	public CDSId newCDSId(CTS cts, String cdsId) {
		return new CDSIdImpl(PREFIX + cts.getCTSName() + "_" + cdsId, null, null);
	}

	/**
	 * A single key gives the same id as newCDSId(cts, key).
	 */
	@Override
	public CDSId newCDSId(CTS cts, List<String> primaryKey) {
		StringBuilder key = new StringBuilder();
		for (String value : primaryKey) {
			if (key.length() != 0) {
				key.append(KEY_SEPARATOR);
			}
			key.append(value);
		}
		return newCDSId(cts, key.toString());
	}

	/**
	 * A job id is the CDS id with the 8-byte timestamp put before its last '_': "UDMS.<cts>",
	 * timestamp, "_<suffix>". Job rows of one CTS then sort by time.
	 */
	public static byte[] generateJobId(String cdsId, long timestamp) {
		int suffixStart = cdsId.lastIndexOf('_');
		return Bytes.add(Bytes.toBytes(cdsId.substring(0, suffixStart)), Bytes.toBytes(timestamp),
				Bytes.toBytes(cdsId.substring(suffixStart)));
	}

	public static String getCdsIdFromJobId(byte[] jobId) {
		int suffixStart = suffixStart(jobId);
		return Bytes.toString(jobId, 0, suffixStart - TIMESTAMP_LENGTH)
				+ Bytes.toString(jobId, suffixStart, jobId.length - suffixStart);
	}

	public static long getTimestampFromJobId(byte[] jobId) {
		return Bytes.toLong(jobId, suffixStart(jobId) - TIMESTAMP_LENGTH);
	}

	/**
	 * The suffix holds no '_', so the last '_' byte starts it even when a timestamp byte is '_'.
	 */
	private static int suffixStart(byte[] jobId) {
		int i = jobId.length - 1;
		while (jobId[i] != '_') {
			i--;
		}
		return i;
	}

	private static class CDSIdImpl implements CDSId {

		private static final long serialVersionUID = 1L;

		private final String id;
		private final CDSId master;
		private final SortedMap<String, String> variantProperties;

		CDSIdImpl(String id, CDSId master, SortedMap<String, String> variantProperties) {
			this.id = id;
			this.master = master;
			this.variantProperties = variantProperties;
		}

		@Override
		public String toString() {
			return id;
		}

		@Override
		public byte[] toBytes() {
			return Bytes.toBytes(id);
		}

		@Override
		public CDSId getMaster() {
			return master == null ? this : master;
		}

		@Override
		public boolean isMaster() {
			return master == null;
		}

		@Override
		public SortedMap<String, String> getVariantProperties() {
			return variantProperties == null ? new TreeMap<String, String>() : variantProperties;
		}

		@Override
		public String getCTSNameStr() {
			return id.substring(id.indexOf('.') + 1, id.lastIndexOf('_'));
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CDSIdImpl && id.equals(((CDSIdImpl) obj).id);
		}
	}
}
