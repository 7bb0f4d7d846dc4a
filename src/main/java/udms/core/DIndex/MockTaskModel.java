/*
 * A TaskModel that holds no definitions: lookups return null, hasDefinition and listener
 * registration return false, and adds, updates, deletes, start and stop do nothing. Because
 * nothing is stored, a definition passed to addDefinition is not visible to a later getDefinition
 * or hasDefinition call. The class also carries three fully qualified class names as public string
 * constants for tests to use; nothing in this class reads them.
 */
package udms.core.DIndex;

import java.util.List;
import java.util.Set;

import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.TaskDefinition;

public class MockTaskModel implements TaskModel {

	/**
	 * Returns null rather than an empty list for any type, so callers that iterate the result need
	 * a null check.
	 */
	@Override
	public List<Definition> getDefinitions(String type)
			throws TaskModelException, DefinitionException {
		return null;
	}

	@Override
	public BaseDefinition getDefinition(String id) throws DefinitionNotFoundException, DefinitionException{
		return null;
	}

	@Override
	public TaskDefinition getTaskDefinition(String id)
			throws DefinitionNotFoundException {
		return null;
	}

	/**
	 * Both reverse lookups, by CTS name and by category plus feature names, return null for every
	 * input.
	 */
	@Override
	public List<String> getDefinitionIdByCTSName(String ctsName) {
		return null;
	}

	@Override
	public Set<String> getDefinitionIdByFeatureName(String category, List<String> featureName) {
		return null;
	}

	/**
	 * Always false, even right after addDefinition with the same id, since addDefinition keeps
	 * nothing.
	 */
	@Override
	public boolean hasDefinition(String id) {
		return false;
	}

	@Override
	public void addDefinition(Definition def, DefinitionState ds)
			throws DefinitionExistsException, TaskModelException {

	}

	@Override
	public void deleteDefinition(String definitionId, DefinitionGeneralState dgs) throws DefinitionNotFoundException, DefinitionDeleteFailException {

	}

	/**
	 * Registration and unregistration both report false and keep no listener, so no
	 * TaskModelListener is notified by this model.
	 */
	@Override
	public boolean registerListener(TaskModelListener listener,
			TaskDefinitionType type) {
		return false;
	}

	@Override
	public boolean unregisterListener(TaskModelListener listener,
			TaskDefinitionType type) {
		return false;
	}

	@Override
	public List<TaskDefinition> getTaskDefinitions() {
		return null;
	}

	@Override
	public void updateDefinition(TaskDefinition def) throws DefinitionNotFoundException {
		
	}

	/**
	 * None of the updateDefinition overloads looks up the id, so DefinitionNotFoundException is
	 * never thrown here for an unknown definition.
	 */
	@Override
	public void updateDefinition(String definitionId,
			DefinitionGeneralState ds, DefinitionBatchBuildState dbbs,
			DefinitionUpdateState dus) throws DefinitionNotFoundException {
		
	}

	@Override
	public void deleteInternalDefinition(String definitionId)
			throws DefinitionNotFoundException, DefinitionDeleteFailException {
		
	}

	@Override
	public void updateDefinition(String definitionId, DefinitionGeneralState ds)
			throws DefinitionNotFoundException {
		
	}

	@Override
	public void updateDefinition(String definitionId,
			DefinitionBatchBuildState dbbs)
			throws DefinitionNotFoundException {
		
	}

	@Override
	public void updateDefinition(String definitionId,
			DefinitionUpdateState dus)
			throws DefinitionNotFoundException {
		
	}

	@Override
	public void updateDefinition(String definitionId, String value)
			throws DefinitionNotFoundException {
		
	}

	/**
	 * start and stop are no-ops, so they can be called in any order and any number of times.
	 */
	@Override
	public void start() {
		
	}

	@Override
	public void stop() throws InterruptedException {
		
	}

	/**
	 * Class names are kept as plain strings; resolving them to classes is left to whoever reads
	 * these constants.
	 */
	public final static String DECIDER_CLASSNAME = "udms.core.DIndex.model.DefaultShardDecider";
	public final static String INDEXWRITER_CLASSNAME = "udms.core.DIndex.writer.LuceneIndexWriter";
	public final static String SEARCHSERVER_CLASSNAME = "udms.core.DIndex.index.impl.lucene.LuceneServer";

}
