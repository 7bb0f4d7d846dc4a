/*
 * Single-method contract that reads a query stream as XML and returns a boolean.
 */
package udms.core.search.api;

import java.io.InputStream;

public interface SearchFormat {
	public boolean readXmlFile(InputStream queryStream); 
}
