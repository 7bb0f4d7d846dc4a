/*
 * Command-line entry point that lists the CDS ids of one CTS, 100 per query, and adds each to a
 * batch job created with size 50, which the producer submits whenever a batch fills. After each
 * submitted batch it sleeps and prints a running total, and the last partial batch is submitted
 * once the listing is exhausted.
 */
package udms.core.process.taskproducer.impl;

import java.util.List;

import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.ServerRepository;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.CDSException;

/**
 * Produce job in batch, this class invite by terminal.
 *
 */
public class BatchProduceUtil {
	
	private static final String MAX_CDSID = "_ffffffff-ffff-ffff-ffff-fffffffffffg";

	/**
	 * <ul>
	 * 	<li>args[0] : cts name
	 * </ul>
	 * @param args
	 * @throws NameSpaceNotFoundException
	 * @throws CTSNotFoundException
	 * @throws IllegalArgumentException
	 * @throws CDSException
	 * @throws CTSMatchException
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, CDSException, CTSMatchException, InterruptedException {
		// Beans must be initialized before the producer and repository are fetched from the
		// container below.
		ServerBeansContainer.initialize("conf/BatchProcess.xml");
		final String ctsName = args[0];
		JobProducer producer = ServerBeansContainer.getProducer();
		
		ServerRepository repository = (ServerRepository) ServerBeansContainer.getRepository();
		IdGenerator idGenerator = repository.getIdGenerator();
		// The listing's upper bound is built as UDMS., the CTS name and the fixed suffix, the same
		// form BatchCdsJob uses for its own id.
		final CDSId maxId = idGenerator.fromString(new StringBuilder("UDMS.").append(ctsName).append(MAX_CDSID).toString());
		final CTS cts = repository.getTypeManager().getCTSByName(new QName(ctsName));
		
		CDSId startId = null;
		List<CDSId> idList = null;
		long count = 0;
		
		BatchCdsJob job = producer.createBatchJob(ctsName, 50);
		while (true) {
			// startId is moved to the last id seen, so each query continues from where the
			// previous page ended.
			idList = repository.listCDSbyCTS(cts, startId, false, maxId, true, 100);
			for (CDSId cdsId : idList) {
				startId = cdsId;
				// A true return means the job just submitted a full batch; count tracks how many
				// batches went out.
				if (job.addCdsJob(cdsId, producer)) {
					Thread.sleep(3000); // limit the speed of producing
					System.out.println(new StringBuilder("Submit  ").append(++count * 50).append("  jobs").toString());
				}
			}
			// A page shorter than 100 ends the listing; a full page triggers another query, which
			// may come back empty.
			if (idList.size() < 100) {
				break;
			}
		}
		// addCdsJob submits only when a batch fills, so the remaining ids must be submitted here;
		// the printed total is count times 50 plus the job's current index.
		producer.submitJob(job);
		System.out.println(new StringBuilder("Submit  ").append(count * 50 + job.getIndex()).append("  jobs").toString());
	}
}
