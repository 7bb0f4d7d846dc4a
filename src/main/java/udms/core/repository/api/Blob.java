package udms.core.repository.api;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import udms.core.store.exception.BlobException;
import udms.core.utils.ObjectUtils;

/**
 * Describes a blob: media type, size, name and the key (value) under which a blob store keeps the
 * content. The stream to store and the access to the stored content are not serialized.
 */
public class Blob implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mediaType;
	private Long size;
	private String name;
	private byte[] value;
	private transient InputStream streamToInput;
	private transient BlobAccess blobAccess;

	public Blob(String mediaType, Long size, String name) {
		this.mediaType = mediaType;
		this.size = size;
		this.name = name;
	}

	public String getMediaType() {
		return mediaType;
	}

	public Long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	/**
	 * The content to copy into the blob store when the owning CDS is written.
	 */
	public InputStream getStreamToInput() {
		return streamToInput;
	}

	public void setStreamToInput(InputStream streamToInput) {
		this.streamToInput = streamToInput;
	}

	public void setBlobAccess(BlobAccess blobAccess) {
		this.blobAccess = blobAccess;
	}

	/**
	 * Reads the stored content through the access set by the store that read or wrote this blob.
	 */
	public InputStream getInputStream() throws BlobException {
		if (blobAccess == null) {
			throw new BlobException("No blob access set on blob " + name);
		}
		return blobAccess.getInputStream();
	}

	public static byte[] toBytes(Blob blob) {
		return ObjectUtils.objectToByte(blob);
	}

	public static Blob fromBytes(byte[] bytes) {
		return (Blob) ObjectUtils.byteToObject(bytes);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mediaType == null) ? 0 : mediaType.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((size == null) ? 0 : size.hashCode());
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Blob other = (Blob) obj;
		return Objects.equals(mediaType, other.mediaType) && Objects.equals(name, other.name)
				&& Objects.equals(size, other.size) && Arrays.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "Blob " + name + " (" + mediaType + ", " + size + " bytes)";
	}
}
