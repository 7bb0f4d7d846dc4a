/*
 * Turns a task message into index operations and reports the outcome as a task history. When the
 * message has a positive batch size, the job producer supplies a start id and an optional end id,
 * and every CDS the repository scan returns for that CTS and range is collected into cdsList.
 * Otherwise the single CDS named in the message is read. A single DELETE is the exception: it goes
 * straight to the indexer from the message inputs, without reading the record. Each collected CDS
 * is then pinged, added, updated or deleted in the index, and its history is written back with
 * fastUpdate.
 */
package udms.core.process.manager.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.plugins.indexer.IndexUnit;
import udms.core.plugins.indexer.Indexer;
import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.process.taskproducer.impl.MessageUtils;
import udms.core.process.taskproducer.impl.TaskHistoryImpl;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.api.UDMSResultScanner;

public class IndexMessageConsumer extends MessageConsumer {

	private Indexer indexer;
	private String taskId;
	private IndexDefinition indexDef;
	private ServerRepository repository;
	/**
	 * Instance state rather than a local, so it carries the records of one processMessage call
	 * from collection to indexing; it is emptied on the normal exit and on the batch-scan failure.
	 */
	private List<CDS> cdsList = new ArrayList<CDS>();
	private JobProducer producer;
	private String ctsName;

	private static Logger logger = Logger.getLogger("Consumer.Indexer");

	public IndexMessageConsumer(TaskDefinition taskDefinition,
			IndexDefinition definition, Indexer indexer, TaskModel taskModel,
			Repository repository, JobProducer producer) {
		this.indexer = indexer;
		this.repository = (ServerRepository) repository;
		// The subscription id serves as the task id in every TaskHistory and log line.
		this.taskId = taskDefinition.getSubscriptionId();
		this.indexer = indexer;
		this.indexDef = definition;
		this.producer = producer;
		// Used for the batch id lookup, the CTS scan and the type lookup of a single DELETE; the
		// indexing loop looks types up by indexDef's CTS name instead.
		this.ctsName = taskDefinition.getCtsName();
		logger.debug("IndexMessageConsumer Constructor for " + taskId);
	}

	/**
	 * 处理数据变更任务
	 */
	@Override
	public TaskHistory processMessage(TaskMessage msg) {
		// Flag exposed through isRunning(); it is cleared again on the batch and read failure
		// returns and at the end of the method.
		this.isRunning = true;
		TaskOperation op = msg.getOperation();
		long timestamp = msg.getTimestamp();
		// One history object serves the whole message, so in a batch each record's success or
		// failure overwrites the previous one just before fastUpdate stores it.
		TaskHistory taskHistory = new TaskHistoryImpl(timestamp, this.taskId);

		int batchSize = msg.getBatchSize();
		Object[] indexValue = null;

		int completed = 0;
		int crashed = 0;
		long sTime = System.currentTimeMillis();

		/**
		 * 根据消息类型,判断是要按照批处理逻辑还是单数据变更来处理
		 */
		if (batchSize > 0) {
			try {
				logger.info("get batch tasks with size : " + batchSize);
				// idList[0] is the scan start; a second element, when present, is the scan end,
				// otherwise endId stays null and is passed through unchanged.
				String[] idList = this.producer.getBatchIdList(ctsName,
						timestamp);
				byte[] startId = Bytes.toBytes(idList[0]);
				byte[] endId = idList.length == 2 ? Bytes.toBytes(idList[1]) : null;
				UDMSResultScanner scanner = this.repository.getRegionCDSbyCTS(
						new QName(ctsName), startId, endId, null);
				try {
					CDS cds;
					while ((cds = scanner.next()) != null) {
						this.cdsList.add(cds);
					}
				} finally {
					// Closed in finally so the scanner is released even when next() throws; the
					// IOException then reaches the catch below.
					scanner.close();
				}
			} catch (IOException e) {
				logger.error("IOException when getting batch id list! ", e);
				taskHistory.setFailedData(System.currentTimeMillis(),
						ReceiverController.getHostName(),
						"IOException when getting batch id list! ");
				// Records already scanned before the error are dropped so they are not indexed
				// along with the next message.
				this.cdsList.clear();
				this.isRunning = false;
				return taskHistory;
			}
		} else {
			logger.info("get single cds task : " + msg.getCdsId());
			CDSId id = this.repository.getIdGenerator().fromString(
					msg.getCdsId());
			// Inputs are positional: inputs[i] is the value of indexDef.getInputFeatures().get(i),
			// e.g. features [title, author] with inputs ["A", "B"] give tuples (title, "A") and
			// (author, "B").
			indexValue = msg.getInputs();

			// A single DELETE is served from the message alone: no repository read, no ping and no
			// fastUpdate on the record.
			if (op == TaskOperation.DELETE) {
				IndexUnit indexUnit = new IndexUnit();

				// A count mismatch, e.g. two input features but three inputs, fails the task
				// before any tuple is built.
				if (this.indexDef.getInputFeatures().size() != indexValue.length) {
					logger.error("inputs get from message don't match the required");
					taskHistory.setFailedData(
							System.currentTimeMillis(),
							ReceiverController.getHostName(),
							"inputs get from message don't match the required");
					return taskHistory;
				}

				// Any exception from the CTS or feature type lookup becomes a failed history
				// carrying the exception message.
				try {
					CTS cts = this.repository.getTypeManager()
							.getCTSByName(new QName(this.ctsName));
					FeatureType featureType = null;
					for (int i = 0; i < indexValue.length; i++) {
						String featureName = this.indexDef.getInputFeatures()
								.get(i);
						featureType = cts.getFeatureTypeByName(featureName);
						indexUnit.addTuple(featureName, featureType,
								indexValue[i]);
					}
				} catch (Exception e) {
					logger.error("Deleting index error: ", e);
					taskHistory
							.setFailedData(System.currentTimeMillis(),
									ReceiverController.getHostName(),
									e.getMessage());
					return taskHistory;
				}

				logger.debug("delete record in index...");
				// The index entry is addressed by the id string from the message, with the old
				// feature values as tuples.
				boolean isOk = this.indexer.delete(msg.getCdsId(), indexUnit);
				if (isOk) {
					taskHistory
							.setSuccessData(sTime,
									System.currentTimeMillis(),
									ReceiverController.getHostName(),
									msg.hasVersion());
				} else {
					taskHistory
							.setFailedData(
									sTime,
									ReceiverController.getHostName(),
									"Deleting failed, maybe service is not availible");
				}
				return taskHistory;
			}

			try {
				// A read that throws ends the message with a failed history, and nothing is
				// indexed.
				this.cdsList.add(this.repository.read(id));
			} catch (Exception e) {
				logger.error("reading single cds error! ", e);
				taskHistory.setFailedData(System.currentTimeMillis(),
						ReceiverController.getHostName(),
						"reading single cds error! ");
				this.isRunning = false;
				return taskHistory;
			}
		}

		// Records are handled independently: a failure is recorded in the history and counted, and
		// the loop moves on; only an input count mismatch ends the whole message.
		for (CDS cds : this.cdsList) {
			IndexUnit indexUnit = new IndexUnit();
			// Local that shadows the field, so the type lookup below uses the index definition's
			// CTS name.
			String ctsName = this.indexDef.getCTSName();
			boolean isOk = true;

			long startTime = System.currentTimeMillis();
			String errorMessage = null;
			try {
				// The index server is pinged before every record; false is turned into an
				// exception so the record counts as crashed.
				isOk = this.indexer.ping();
				if (!isOk) {
					throw (new Exception("can't ping the remote index server"));
				}

				// CREATE indexes the whole CDS; UPDATE and DELETE also need the old values from
				// the message inputs, built into an IndexUnit the same way as in the single DELETE
				// path.
				if (!op.equals(TaskOperation.CREATE)) {

					if (this.indexDef.getInputFeatures().size() != indexValue.length) {
						logger.error("inputs get from message don't match the required");
						errorMessage = "inputs get from message don't match the required";
						taskHistory.setFailedData(startTime,
								ReceiverController.getHostName(), errorMessage);

						// Returns at once: this record gets no fastUpdate and is not counted, and
						// the shared list is emptied.
						this.cdsList.clear();
						return taskHistory;
					}
					CTS cts = this.repository.getTypeManager().getCTSByName(
							new QName(ctsName));
					FeatureType featureType = null;
					for (int i = 0; i < indexValue.length; i++) {
						String featureName = this.indexDef.getInputFeatures()
								.get(i);
						featureType = cts.getFeatureTypeByName(featureName);
						indexUnit.addTuple(featureName, featureType,
								indexValue[i]);
					}
				}

				if (op == TaskOperation.DELETE) {
					logger.debug("delete record in index...");
					isOk = this.indexer.delete(msg.getCdsId(), indexUnit);
				} else if (op == TaskOperation.CREATE) {
					logger.debug("add record into index...");
					isOk = this.indexer.add(cds);
				} else if (op == TaskOperation.UPDATE) {
					logger.debug("update record in index...");
					isOk = this.indexer.update(cds, indexUnit);
				}

				// The indexer reports failure as false; throwing routes it into the catch so the
				// history and the counters are updated in one place.
				if (!isOk) {
					logger.warn(op.toString() + " index failed!");
					throw (new Exception(
							"error occurs when processing the operation: "
									+ op.toString()));
				}

				if (!isOk) {
					logger.warn("error occurs when committing!");
					throw (new Exception("error occurs when committing"));
				}

				taskHistory
						.setSuccessData(startTime, System.currentTimeMillis(),
								ReceiverController.getHostName(),
								msg.hasVersion());

				logger.debug("index task :" + this.taskId + " success!");
				this.isRunning = false;
			} catch (Throwable e) {
				errorMessage = e.getMessage();
				isOk = false;
				taskHistory.setFailedData(startTime,
						ReceiverController.getHostName(), errorMessage);
				logger.error("index task :" + this.taskId + " failed!", e);
			}
			try {
				// The history is stored on the record whether or not indexing succeeded; a storage
				// failure is only logged and does not change isOk.
				this.repository.fastUpdate(cds.getId(), taskHistory);
			} catch (Throwable e) {
				// Messages are chained with "@", e.g. "can't ping the remote index
				// server@timeout"; a null first message contributes nothing.
				errorMessage = (errorMessage == null ? "" : errorMessage + "@") + e.getMessage();
				logger.error("updating task history failed: " + errorMessage, e);
			}

			if (isOk) {
				completed++;
			} else {
				crashed++;
			}
		}

		if (batchSize > 0) {
			// For a batch, the returned history is replaced by a summary built from the counts,
			// e.g. completed 8 and crashed 2, which is passed through setFailedData as its
			// description.
			taskHistory.setFailedData(sTime, ReceiverController.getHostName(),
					MessageUtils.getBatchFeedBack(completed, crashed));
			logger.info("completed batch tasks with time : "
					+ (System.currentTimeMillis() - sTime) + "ms");
		} else {
			logger.info("completed single with time : "
					+ (System.currentTimeMillis() - sTime) + "ms");
		}

		this.isRunning = false;
		this.cdsList.clear();

		return taskHistory;
	}
}
