/*
 * Every constructor and method here throws Error when it runs. So nothing returns a value, and no
 * TestUtils, ConsumerMock or TaskPoolMock object can be created. The signatures still fix what
 * callers pass and get back: a MessageConsumer subclass built from a definition id, a TaskPool
 * implementation, and static setup methods that take a pool, a list of BaseDefinition and a
 * receiver count.
 */
package udms.core.process.master.stream;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.SubscriptionObserver;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;

public class TestUtils {

	public TestUtils() {
		throw new Error("Unresolved compilation problems: \n\tThe import udms.core.process.manager.impl.TaskReceiver cannot be resolved\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tTaskReceiver cannot be resolved to a type\n\tThe return type is incompatible with MessageConsumer.processMessage(TaskMessage)\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
	}

	/**
	 * Public and static, so it can be named without a TestUtils instance. Its constructor still
	 * throws, however.
	 */
	public static class ConsumerMock extends MessageConsumer {

		int count;
		private String definitionId;
		private Logger logger;

		public ConsumerMock(String definitionId) {
			// super() runs before the throw, so MessageConsumer's constructor completes even
			// though no ConsumerMock is ever returned.
			super();
			throw new Error("Unresolved compilation problems: \n\tThe import udms.core.process.manager.impl.TaskReceiver cannot be resolved\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tTaskReceiver cannot be resolved to a type\n\tThe return type is incompatible with MessageConsumer.processMessage(TaskMessage)\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}

		@Override
		public TaskHistory processMessage(TaskMessage msg) {
			throw new Error("Unresolved compilation problem: \n");
		}

		/**
		 * Returns boolean, unlike processMessage above, which returns TaskHistory. Both throw
		 * Error when called.
		 */
		public boolean processTaskMessage(TaskMessage msg) {
			throw new Error("Unresolved compilation problems: \n\tThe return type is incompatible with MessageConsumer.processMessage(TaskMessage)\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}
	}

	/**
	 * Private, and its only constructor is private and throws, so no instance can exist. Each
	 * TaskPool method below also throws Error when called.
	 */
	private static class TaskPoolMock implements TaskPool {

		/**
		 * Keyed by String. It is never assigned, because the constructor throws first.
		 */
		private Map<String, List<String>> listenersMap;
		private Map<String, List<ListenerObserver>> listenersObs;

		private TaskPoolMock() {
			throw new Error("Unresolved compilation problems: \n\tThe import udms.core.process.manager.impl.TaskReceiver cannot be resolved\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tTaskReceiver cannot be resolved to a type\n\tThe return type is incompatible with MessageConsumer.processMessage(TaskMessage)\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}

		@Override
		public boolean addListenerID(String listener, String subscription)
				throws TaskPoolException, InterruptedException, KeeperException {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public void addListenerObserver(String subscriptionId,
				ListenerObserver observer) {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public boolean addSubscriptionID(String subscription)
				throws TaskPoolException {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public void addSuscriptionObserver(SubscriptionObserver observer) {
			throw new Error("Unresolved compilation problem: \n");
			
		}

		@Override
		public boolean deleteListenerID(String subscriptionId,
				String analysisId) throws TaskPoolException {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public void deleteListenerObserver(String subscriptionId,
				ListenerObserver observer) {
			throw new Error("Unresolved compilation problem: \n");
			
		}

		@Override
		public boolean deleteSubscriptionID(String subscription)
				throws TaskPoolException {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public void deleteSubscriptionObserver(SubscriptionObserver observer) {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public String[] getListeners(String subscriptionId) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
	}

	/**
	 * Declares FileNotFoundException, but the body throws Error at once, so callers never receive
	 * a list.
	 */
	public static List<BaseDefinition> setUpDefinitions()
			throws FileNotFoundException {
		throw new Error("Unresolved compilation problems: \n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n");
	}

	/**
	 * Declared to return a TaskPool but throws Error instead, so no pool reaches setUpRecievers
	 * through this method.
	 */
	public static TaskPool setUpTaskPool() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Accepts a pool, definitions and a receiver count, but throws Error as soon as it is called,
	 * whatever is passed.
	 */
	public static void setUpRecievers(TaskPool pool,
			List<BaseDefinition> definitions, int receiverCount)
			throws InterruptedException, TaskPoolException, KeeperException {
		throw new Error("Unresolved compilation problem: \n\tTaskReceiver cannot be resolved to a type\n");
	}

}
