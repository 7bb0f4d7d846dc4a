/*
 * Process-wide static holder for a Spring application context loaded from an XML file path, with
 * typed getters that look up fixed bean names in it. initialize must run before any getter,
 * because every getter dereferences the context directly. Threads that start early can block in
 * waitForInitial until initialize has loaded the context and raised the flag. Each getter casts
 * the bean to its declared type, so a bean of another type fails with ClassCastException at the
 * call.
 */
package udms.core.server;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import udms.core.log.impl.TransactionManager;
import udms.core.log.impl.TransactionMaster;
import udms.core.plugins.api.PluginPool;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.master.api.TaskMaster;
import udms.core.process.model.api.TaskModel;
import udms.core.process.monitor.JobCounter;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.search.api.SearchEngine;
import udms.core.search.impl.CTSGroupMapper;
import udms.core.search.impl.QueryCacheImpl;
import udms.core.search.impl.TableQueryMapper;
import udms.core.security.accesscontrol.AccessControlManager;
import udms.core.security.audit.AuditManager;
import udms.core.udbc.session.api.SessionManager;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * 服务器内beans容器
 * 
 */
public class ServerBeansContainer {
	/**
	 * Null until initialize first runs; getters called before then throw NullPointerException.
	 */
	private static ApplicationContext context;
	/**
	 * Also serves as the monitor for the wait/notify handshake; it stays false until the first
	 * context has been built.
	 */
	private static AtomicBoolean flag = new AtomicBoolean(false);
	private static final Logger logger = Logger
			.getLogger(ServerBeansContainer.class);

	/**
	 * Loads the context only while none exists, so later calls with a different path keep the
	 * first context.
	 */
	public static void initialize(String path) {
		if (context == null) {
			context = new FileSystemXmlApplicationContext(path);
		}
		// The flag is raised only after the context is built, so woken waiters never see a null
		// context; if the XML fails to load, the constructor throws first and waiters keep
		// waiting.
		synchronized (flag) {
			if (!flag.get()) {
				flag.set(true);
				flag.notifyAll();
			}
		}
	}

	/**
	 * Blocks until initialize has run; the loop rechecks the flag because wait can return without
	 * a notify.
	 */
	public static void waitForInitial() {
		synchronized (flag) {
			boolean interrupted = false;
			while (!flag.get()) {
				try {
					flag.wait();
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
					// An interrupt does not end the wait; it is remembered and the thread's
					// interrupt status is restored after the flag is seen, so callers can still
					// notice it.
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static Repository getRepository() {
		// Each getter returns whatever scope the XML declares for the bean; with Spring's default
		// singleton scope, every call returns the same instance.
		return (Repository) context.getBean("repository");
	}

	public static JobProducer getProducer() {
		return (JobProducer) context.getBean("jobProducer");
	}

	public static TypeManager getTypeManager() {
		return (TypeManager) context.getBean("typeManager");
	}

	public static IdGenerator getIdGenerator() {
		return (IdGenerator) context.getBean("idGenerator");
	}

	public static ZooKeeperItf getZooKeeper() {
		return (ZooKeeperItf) context.getBean("zookeeper");
	}

	public static HBaseTableFactory getHBaseTableFactory() {
		return (HBaseTableFactory) context.getBean("tableFactory");
	}

	public static BlobManager getBlobManager() {
		return (BlobManager) context.getBean("blobManager");
	}

	public static TaskManager getTaskManager() {
		return (TaskManager) context.getBean("taskManager");
	}

	public static TaskModel getTaskModel() {
		return (TaskModel) context.getBean("taskModel");
	}

	public static TaskPool getTaskPool() {
		return (TaskPool) context.getBean("taskPool");
	}

	public static SearchEngine getSearchEngine() {
		return (SearchEngine) context.getBean("searchEngine");
	}

	public static PluginPool getPluginPool() {
		return (PluginPool) context.getBean("pluginPool");
	}

	public static SessionManager getSessionManager() {
		return (SessionManager) context.getBean("sessionManager");
	}

	public static AccessControlManager getAccessControlManager() {
		return (AccessControlManager) context.getBean("accessControlManager");
	}

	public static AuditManager getAuditManager() {
		return (AuditManager) context.getBean("auditManager");
	}

	public static JobCounter getJobCounter() {
		return (JobCounter) context.getBean("jobCounter");
	}

	public static TransactionManager getTransactionManager() {
		return (TransactionManager) context.getBean("transactionManager");
	}

	public static TransactionMaster getTransactionMaster() {
		return (TransactionMaster) context.getBean("transactionMaster");
	}

	public static QueryCacheImpl getQueryCacheImpl() {
		return (QueryCacheImpl) context.getBean("queryCacheImpl");
	}

	public static TableQueryMapper getTableQueryMapper() {
		return (TableQueryMapper) context.getBean("tableQueryMapper");
	}

	public static CTSGroupMapper getCTSGroupMapper() {
		// This bean name starts with capitals, unlike the others, and must match the XML id
		// exactly.
		return (CTSGroupMapper) context.getBean("CTSGroupMapper");
	}

	public static TaskMaster getJobMaster() {
		return (TaskMaster) context.getBean("jobMaster");
	}
}
