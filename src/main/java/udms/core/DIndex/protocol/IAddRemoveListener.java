/*
 * Callback contract notified with a name whenever something is added or removed.
 */
package udms.core.DIndex.protocol;

public interface IAddRemoveListener {
	void added(String name);

	void removed(String name);
}
