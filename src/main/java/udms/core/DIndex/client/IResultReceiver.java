/*
 * Receives results or errors, each tied to the shards they cover, and reports whether the receiver
 * is closed.
 */
package udms.core.DIndex.client;

import java.util.Collection;

public interface IResultReceiver<T> {

	public abstract boolean isClosed();

	public abstract void addResult(T result, Collection<String> handledShards);

	public abstract void addError(Throwable error,
			Collection<String> notServedShards);
}
