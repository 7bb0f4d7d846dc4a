/*
 * Translates values between the Thrift wire types and the repository's own types. UUIDs are split
 * into two 64-bit halves and exceptions are reduced to their message. Blobs are copied byte by
 * byte between a List<Byte> and a byte array, and CDS ids pass through raw bytes using one shared
 * IdGeneratorImpl.
 */
package udms.core.udbc.server.thrift;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udms.core.repository.api.Blob;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.udbc.server.impl.TokenMgrError;
import udms.core.udbc.server.thrift.impl.ThriftBlob;
import udms.core.udbc.server.thrift.impl.ThriftException;
import udms.core.udbc.server.thrift.impl.ThriftUUID;

public class ThriftConverter {
	private static final IdGenerator idGenerator = new IdGeneratorImpl();
	
	private ThriftConverter() {
	}
	
	public static ThriftUUID convert(UUID uuid) {
		// Example: the UUID with high half 1 and low half 2 becomes ThriftUUID(most=1, least=2),
		// and convert(ThriftUUID) rebuilds the same UUID.
		return new ThriftUUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public static UUID convert(ThriftUUID uuid) {
		return new UUID(uuid.getMost(), uuid.getLeast());
	}

	public static ThriftException convert(Exception e) {
		// Only the message is carried over; the exception type and stack trace are not.
		return new ThriftException(e.getMessage());
	}
	
	public static ThriftException convert(TokenMgrError e) {
		return new ThriftException(e.getMessage());
	}
	
	public static ThriftBlob convert(Blob blob) {
		List<Byte> list = new ArrayList<>();
		for (byte b : blob.getValue()) {
			list.add(b);
		}
		// Each byte is boxed into the list, and getSize() is unboxed, so the blob's size must not
		// be null.
		return new ThriftBlob(blob.getMediaType(), blob.getSize().longValue(), blob.getName(), list);
	}

	public static Blob convert(ThriftBlob thriftBlob) {
		int size = thriftBlob.value.size();
		byte[] bytes = new byte[size];
		int pos = 0;
		for (byte b : thriftBlob.value.toArray(new Byte[size])) {
			bytes[pos++] = b;
		}
		// The size is taken from the sender's size field, not from the number of bytes received.
		Blob blob = new Blob(thriftBlob.mediaType, Long.valueOf(thriftBlob.size), thriftBlob.getName());
		// the content to copy into the blob store; the value is the store key the store sets
		blob.setStreamToInput(new ByteArrayInputStream(bytes));
		return blob;
	}

	public static Map<Integer, List<Blob>> convertToBlobsMap(Map<Integer, List<ThriftBlob>> thriftBlobMap) {
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		for (Integer i : thriftBlobMap.keySet()) {
			blobMap.put(i, convertToBlobs(thriftBlobMap.get(i)));
		}
		return blobMap;
	}

	public static List<Blob> convertToBlobs(List<ThriftBlob> thriftBlobs) {
		List<Blob> blobs = new ArrayList<>();
		for (ThriftBlob thriftBlob : thriftBlobs) {
			blobs.add(convert(thriftBlob));
		}
		return blobs;
	}
	
	public static byte[] convert(ByteBuffer buffer) {
		// Reads every remaining byte and moves the buffer's position to its limit, so a second
		// call on the same buffer yields an empty array.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes; 
	}
	
	public static CDSId convertToCDSId(ByteBuffer cdsId) {
		return idGenerator.fromBytes(convert(cdsId));
	}

	public static ByteBuffer convert(CDSId cdsId) {
		return ByteBuffer.wrap(cdsId.toBytes());
	}
}
