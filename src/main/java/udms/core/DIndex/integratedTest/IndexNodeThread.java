/*
 * Holds an IndexWriterExecutor in a package-visible field and defines no behavior.
 */
package udms.core.DIndex.integratedTest;

import udms.core.DIndex.writer.IndexWriterExecutor;

public class IndexNodeThread {

	IndexWriterExecutor executor;
	
}
