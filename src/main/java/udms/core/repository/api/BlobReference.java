package udms.core.repository.api;

/**
 * A blob as referenced by one feature of a CDS. equals and hashCode leave the CDS id out, since
 * the id is set while the reference already sits in a hash set.
 */
public class BlobReference {

	private final Blob blob;
	private CDSId cdsId;
	private final FeatureType featureType;

	public BlobReference(Blob blob, CDSId cdsId, FeatureType featureType) {
		this.blob = blob;
		this.cdsId = cdsId;
		this.featureType = featureType;
	}

	public Blob getBlob() {
		return blob;
	}

	public void setCDSId(CDSId cdsId) {
		this.cdsId = cdsId;
	}

	public FeatureType getFeatureType() {
		return featureType;
	}

	@Override
	public int hashCode() {
		return 31 * (blob == null ? 0 : blob.hashCode()) + (featureType == null ? 0 : featureType.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BlobReference other = (BlobReference) obj;
		return (blob == null ? other.blob == null : blob.equals(other.blob))
				&& (featureType == null ? other.featureType == null : featureType.equals(other.featureType));
	}
}
