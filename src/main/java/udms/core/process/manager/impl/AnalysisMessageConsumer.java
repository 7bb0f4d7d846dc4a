/*
 * Runs an analyzer plugin over CDS records named by a task message and writes each result back to
 * the repository. processMessage first loads records into cdsList, either by a range scan bounded
 * by the producer's batch id list when the batch size is positive or by one read by id. It then
 * analyzes and fast-updates each record, recording the outcome in one TaskHistory. cdsList is an
 * instance field cleared before every return, so two messages processed at once on one instance
 * would mix their records in it.
 */
package udms.core.process.manager.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.process.taskproducer.impl.MessageUtils;
import udms.core.process.taskproducer.impl.TaskHistoryImpl;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.api.UDMSResultScanner;

public class AnalysisMessageConsumer extends MessageConsumer{
    private static Logger logger = Logger.getLogger("Consumer.Analyzer");

    private ServerRepository repository;
    private String subscriptionId;

    private Analyzer analyzer;

    private List<CDS> cdsList = new ArrayList<CDS>();
    private JobProducer producer;
    private String ctsName;

    public AnalysisMessageConsumer(TaskDefinition definition, Analyzer analyzer, Repository repository, JobProducer producer)
    {
        subscriptionId = definition.getSubscriptionId();
        this.analyzer = analyzer;
        // The cast requires a ServerRepository, because getRegionCDSbyCTS, getIdGenerator and
        // fastUpdate are called on it; any other Repository fails here with ClassCastException.
        this.repository = (ServerRepository)repository;
        ctsName = definition.getCtsName();
        this.producer = producer;
        logger.debug("AnalysisMessageConsumer Constructor for "+subscriptionId);
    }
    
    public TaskHistory processMessage(TaskMessage msg)
    {
        isRunning = true;
        TaskOperation op = msg.getOperation();
        long timestamp = msg.getTimestamp();
        TaskHistory taskHistory = new TaskHistoryImpl(timestamp, subscriptionId);

        int batchSize = msg.getBatchSize();
        // A positive batch size selects a range scan over the whole CTS; zero or less means a
        // single record named by msg.getCdsId().
        if (batchSize>0) {
            try {
                logger.info("get batch tasks with size : "+batchSize);
                // idList[0] is the start row; a second element becomes the end row, so a
                // one-element list such as ["a"] scans from "a" with endId null.
                String idList[] = producer.getBatchIdList(ctsName, timestamp);
                byte startId[] = Bytes.toBytes(idList[0]);
                byte endId[] = idList.length==2 ? Bytes.toBytes(idList[1]):null;
                UDMSResultScanner scanner = repository.getRegionCDSbyCTS(new QName(ctsName), startId, endId, null);
                try {
                    CDS cds;
                    while((cds = scanner.next()) != null) {
                        cdsList.add(cds);
                    }
                } finally {
                    // The scanner is closed even when next() throws, and an IOException still
                    // reaches the handler below.
                    scanner.close();
                }
            } catch (IOException e) {
                logger.error("IOException when getting batch id list! ",e);
                taskHistory.setFailedData(System.currentTimeMillis(), ReceiverController.getHostName(), "IOException when getting batch id list! ");
                // Records already read from a half-done scan are dropped here, because cdsList
                // outlives this call and would otherwise leak into the next message.
                cdsList.clear();
                isRunning = false;
                return taskHistory;
            }
        }
        else {
            logger.info("get single cds task : "+msg.getCdsId());
            CDSId id = repository.getIdGenerator().fromString(msg.getCdsId());
            try {
                cdsList.add(repository.read(id));
            } catch (Exception e) {
                logger.error("reading single cds error! ",e);
                taskHistory.setFailedData(System.currentTimeMillis(), ReceiverController.getHostName(), "reading single cds error! ");
                cdsList.clear();
                isRunning = false;
                return taskHistory;
            }
        }
        
        int completed=0, crashed=0;
        long sTime = System.currentTimeMillis();
        // Each record is handled on its own: a failure in analysis or in the write-back counts it
        // as crashed, and the loop moves on to the next.
        for (CDS cds:cdsList) {
            boolean isCompleted = true;
            String errorMessage = null;
            long startTime = System.currentTimeMillis();
            try {
                // No need for Version and delete operation
                if (op==TaskOperation.DELETE)
                    throw new Exception("no such Operation for analyzer!");
                analyzer.analysis(cds);
                // The same taskHistory object is updated for each record and then passed to
                // fastUpdate with that record.
                taskHistory.setSuccessData(startTime, System.currentTimeMillis(),
                        ReceiverController.getHostName(), msg.hasVersion());
                logger.debug("analysis task :"+subscriptionId+" success!");

            } catch (Throwable e) {
                errorMessage = e.getMessage();
                taskHistory.setFailedData(startTime, ReceiverController.getHostName(), errorMessage);
                logger.error("analysis task :"+subscriptionId+" failed!", e);
                isCompleted = false;
                //TODO: should we add a boolean flag here?
            }
            
            try {
                // The write-back runs even after a failed analysis, carrying the history that now
                // holds the failure.
                repository.fastUpdate(cds, taskHistory);
            } catch (Throwable e) {
                // Both messages are kept, joined by '@': analysis error "x" and write error "y"
                // give "x@y"; with no analysis error only "y" remains.
                errorMessage = (errorMessage==null ? "" : errorMessage+"@")+e.getMessage();
                logger.error(errorMessage);
                isCompleted = false;
            }
            
            if (isCompleted)
                completed++;
            else
                crashed++;
        }
        if (batchSize>0) {
            // For a batch, the counts are summarized by MessageUtils.getBatchFeedBack, for example
            // completed 8 and crashed 2, and stored with sTime, the time the loop began.
            taskHistory.setFailedData(sTime, ReceiverController.getHostName(), MessageUtils.getBatchFeedBack(completed, crashed));
            logger.info("completed batch tasks with time : "+(System.currentTimeMillis()-sTime)+"ms");
        }
        else
            logger.info("completed single with time : "+(System.currentTimeMillis()-sTime)+"ms");
        isRunning = false;
        cdsList.clear();
        return taskHistory;
    }
}
