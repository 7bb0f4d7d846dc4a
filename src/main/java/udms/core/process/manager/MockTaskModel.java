/*
 * Task model test double that keeps only a map from definition type to listener list; every
 * definition query returns null or false, and every mutation, start and stop does nothing. Tests
 * register listeners through registerListener and then push events by hand with
 * generateModelEvent, which delivers them to the first listener stored for the given type.
 * registerListener must run for a type before generateModelEvent uses it.
 */
package udms.core.process.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelEvent;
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
	 * Keyed by definition type; each list keeps listeners in registration order, and the entry at
	 * index 0 is the only one generateModelEvent ever calls.
	 */
	private	Map<TaskDefinitionType, List<TaskModelListener>> listeners = new HashMap<>();

	@Override
	public boolean registerListener(TaskModelListener listener, TaskDefinitionType type) {
		// The map is created with the object and never reassigned in this class, so this branch is
		// taken; false would come only from a null map.
		if (listeners != null) {
			List<TaskModelListener> tmpListeners = null;
			// The first listener for a type creates its list, and later ones append to it. The
			// same listener registered twice is stored twice, and a null listener is stored as is.
			if (!listeners.containsKey(type)) {
				tmpListeners = new ArrayList<>();
				tmpListeners.add(listener);
				listeners.put(type, tmpListeners);
			} else {
				tmpListeners = listeners.get(type);
				tmpListeners.add(listener);
			}

			return true;
		}

		return false;
	}

	/**
	 * Delivers e only to listeners.get(type).get(0), so other listeners of that type are skipped.
	 * With no entry for the type, get returns null and a NullPointerException follows.
	 */
	public void generateModelEvent(TaskDefinitionType type,TaskModelEvent e) {
		this.listeners.get(type).get(0).process(e);
	}

	@Override
	public List<Definition> getDefinitions(String definitionType) throws TaskModelException,
			DefinitionException {
		return null;
	}

	@Override
	public BaseDefinition getDefinition(String definitionID) throws DefinitionNotFoundException,
			DefinitionException {
		return null;
	}

	@Override
	public TaskDefinition getTaskDefinition(String definitionID) throws DefinitionNotFoundException {
		return null;
	}

	@Override
	public List<String> getDefinitionIdByCTSName(String ctsName) {
		return null;
	}

	@Override
	public boolean hasDefinition(String DefinitionID) {
		return false;
	}

	@Override
	public void addDefinition(Definition definition, DefinitionState definitionState) throws DefinitionExistsException,
			TaskModelException {

	}

	@Override
	public void deleteDefinition(String definitionId, DefinitionGeneralState definitionGeneralState)
			throws DefinitionNotFoundException, DefinitionDeleteFailException {

	}

	@Override
	public void deleteInternalDefinition(String definitionId)
			throws DefinitionNotFoundException, DefinitionDeleteFailException {

	}

	@Override
	public void updateDefinition(TaskDefinition taskDefinition) throws DefinitionNotFoundException {

	}

	@Override
	public void updateDefinition(String definitionId, DefinitionGeneralState definitionGeneralState,
			DefinitionBatchBuildState batchBuildState, DefinitionUpdateState definitionUpdateState)
			throws DefinitionNotFoundException {

	}

	/**
	 * Returns false and leaves the map unchanged, so a registered listener stays in place and
	 * still receives events.
	 */
	@Override
	public boolean unregisterListener(TaskModelListener listener, TaskDefinitionType type) {
		return false;
	}

	@Override
	public List<TaskDefinition> getTaskDefinitions() {
		return null;
	}

	@Override
	public void updateDefinition(String definitionId, DefinitionGeneralState definitionGeneralState) throws DefinitionNotFoundException {
	}

	@Override
	public void updateDefinition(String definitionId, DefinitionBatchBuildState batchBuildState) throws DefinitionNotFoundException {
	}

	@Override
	public void updateDefinition(String definitionId, DefinitionUpdateState definitionUpdateState) throws DefinitionNotFoundException {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() throws InterruptedException {
	}

    @Override
    public Set<String> getDefinitionIdByFeatureName(String ctsName, List<String> featureName) {
        return null;
    }

	@Override
	public void updateDefinition(String definitionId, String value) throws DefinitionNotFoundException {
	}
}
