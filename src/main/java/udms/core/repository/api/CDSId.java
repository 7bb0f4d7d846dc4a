package udms.core.repository.api;

import java.io.Serializable;
import java.util.SortedMap;

/**
 * A CDS ID is used to uniquely identify one instance of a (CDS of a) certain CTS.
 * However you can distinguish between the so called master ID, which is the most
 * customer specific ID and the variant ID, which is just a variant of a certain
 * revision of the CDS in the database. For example the master ID may contain the
 * product ID and revision of the CDS, while the variant ID may contain a different
 * partition a the PSI flag. Now you can establish efficient hierarchies in UDMS
 * that run efficiently over several databases. So instances of different CDS can
 * link to a parent CDS, even if the the variant ID changes while the master part
 * remains the same. This way the hierarchy in not bound to a database (as long as
 * the CDS of the parent are somewhere within the path during a transaction, the
 * corresponding database can be used as PSI data).
 *
 */
public interface CDSId extends Serializable {

	@Override
	String toString();

	/**
	 * IdGenerator.fromBytes builds a CDSId from a byte array.
	 */
	byte[] toBytes();

	/**
	 * The master part stays the same while the variant changes, so links can point at it.
	 */
	CDSId getMaster();

	boolean isMaster();

	/**
	 * Sorted by key, so the properties always iterate in the same order, whatever order they were
	 * inserted in.
	 */
	SortedMap<String, String> getVariantProperties();

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	String getCTSNameStr();

}
