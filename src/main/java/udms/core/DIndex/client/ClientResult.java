/*
 * Collects, under the object's lock, the results and errors that concurrent RPC calls report. The
 * caller closes it, and reports that arrive after close are ignored. The getters hand out fresh
 * lists, so the caller can read them while late threads still run.
 */
package udms.core.DIndex.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers the answers of the nodes to one call of DIndexPublisher, and their errors. Once closed,
 * late answers are dropped.
 */
public class ClientResult<T> implements IResultReceiver<T> {

	private final List<T> _results = new ArrayList<T>();
	private final List<Throwable> _errors = new ArrayList<Throwable>();
	private boolean _closed;

	@Override
	public synchronized boolean isClosed() {
		return _closed;
	}

	public synchronized void close() {
		_closed = true;
	}

	@Override
	public synchronized void addResult(T result, Collection<String> handledShards) {
		if (!_closed) {
			_results.add(result);
		}
	}

	@Override
	public synchronized void addError(Throwable error, Collection<String> notServedShards) {
		if (!_closed) {
			// Wraps each error in a message naming the shards that went unanswered; the original
			// failure stays reachable as the cause.
			_errors.add(new RuntimeException("shards " + notServedShards + " not served", error));
		}
	}

	public synchronized List<T> getResults() {
		return new ArrayList<T>(_results);
	}

	public synchronized List<Throwable> getErrors() {
		return new ArrayList<Throwable>(_errors);
	}
}
