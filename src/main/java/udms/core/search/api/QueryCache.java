/*
 * Contract for a cache keyed by query string, with lookup, insert, update, delete, clear-all and
 * an enable flag.
 */
package udms.core.search.api;

public interface QueryCache {
	public Object search(String queryStr);

	public void insert(String queryStr, Object value);

	public void update(String queryStr, Object value);

	public void delete(String queryStr);

	public void clearAll();

	public boolean isEnable();
}
