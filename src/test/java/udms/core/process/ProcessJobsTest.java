package udms.core.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.generic.GenericRequestor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.monitor.MasterDataCollector;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.RunMethod;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.master.api.TaskMaster;
import udms.core.process.master.batch.BatchTaskInputFormat;
import udms.core.process.master.impl.ClusterDirector;
import udms.core.process.master.impl.ManagementServer;
import udms.core.process.master.impl.TaskCollector;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.monitor.CollectionCounter;
import udms.core.process.monitor.Counter;
import udms.core.process.monitor.JobCounter;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.server.ServerBeansContainer;
import udms.core.utils.AvroUtils;
import udms.core.utils.PropertyReader;

/**
 * Needs the hosts. Builds the shared beans from conf/test.xml in this JVM and the job master from
 * the same bean master.xml starts (node.xml holds it lazily), without the master's fixed-port
 * servers; so this one JVM takes every role. Makes a CTS of its own in a fresh namespace and two
 * test plugins, then runs definitions, streaming jobs, counters, batch builds, the two-phase
 * delete and the management RPC.
 */
public class ProcessJobsTest {
	private static final String NS = "process" + System.currentTimeMillis() % 1000000;
	private static final String CTS_NAME = NS + ":docs";
	private static TaskModel model;
	private static TaskManager manager;
	private static Repository repository;

	@BeforeClass
	public static void start() throws Exception {
		ServerBeansContainer.initialize("conf/test.xml");
		ServerBeansContainer.getJobMaster();
		model = ServerBeansContainer.getTaskModel();
		manager = ServerBeansContainer.getTaskManager();
		repository = ServerBeansContainer.getRepository();
		TypeManager types = ServerBeansContainer.getTypeManager();
		types.createNameSpace(NS);
		FeatureType str = types.newFeatureType(new QName(NS, "str"), types.getValueType("STRING", false, false));
		types.createFeatureType(str);
		CTS cts = types.newCTS(new QName(CTS_NAME));
		for (String f : Arrays.asList("text", "upper", "copy", "mark"))
			cts.addFeature(f, str);
		types.createCTS(cts);
		addPlugin(PluginType.ANALYSIS, new AnalyzerInfo(), UpperAnalyzer.class);
		addPlugin(PluginType.INDEX, new IndexerInfo(), RecordingIndexer.class);
	}

	/** The class itself is on the class path, so the stored jar holds only a manifest. */
	private static void addPlugin(PluginType type, BasePluginInfo info, Class<?> c) throws Exception {
		info.setPluginName(NS + c.getSimpleName());
		info.setPluginPath(NS + c.getSimpleName());
		info.setClassName(c.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, new Manifest()).close();
		ServerBeansContainer.getPluginPool().addPlugin(type, info, jar.toByteArray());
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 180; i++) {
			if (done.call())
				return;
			Thread.sleep(1000);
		}
		fail("timed out");
	}

	/** As UDMSWrapper.createAnalysis makes it: a state with no subscription. */
	private static AnalysisDefinition analysis(String name, String in, String out, boolean add) throws Exception {
		AnalysisDefinition d = new AnalysisDefinition();
		d.setDefinitionID("Analysis_" + NS + name);
		d.setCTSName(CTS_NAME);
		d.setPluginName(NS + "UpperAnalyzer");
		d.setInputFeatureNameMap(Collections.singletonMap("in", in));
		d.setOutputFeatureNameMap(Collections.singletonMap("out", out));
		d.setRunMethod(RunMethod.LOCAL);
		if (add)
			define(d);
		return d;
	}

	private static void define(final BaseDefinition d) throws Exception {
		manager.checkDefinitionValid(d);
		model.addDefinition(d, new DefinitionState());
		await(() -> manager.checkTaskReceiverStatus(d.getDefinitionID()));
	}

	private static CDSId insert(String text) throws Exception {
		CDS cds = repository.newCDS();
		cds.setCTS(ServerBeansContainer.getTypeManager().getCTSByName(new QName(CTS_NAME)));
		cds.setFeature("text", text);
		return repository.create(cds, NS).getId();
	}

	private static Object feature(CDSId id, String name) throws Exception {
		return repository.read(id).getFeature(name);
	}

	/** The two-phase delete: marked DELETE_REQUESTED here, removed by the master. */
	private static void delete(final String defId) throws Exception {
		try {
			model.deleteDefinition(defId, DefinitionGeneralState.DELETE_REQUESTED);
		} catch (DefinitionDeleteFailException e) {
			// The master in this JVM shares the cached definition: it can see the mark and write
			// before the model does, whose write then fails on the version. The delete goes on.
		}
		await(() -> !model.hasDefinition(defId));
	}

	@AfterClass
	public static void deleteDefinitions() throws Exception {
		for (String defId : model.getDefinitionIdByCTSName(CTS_NAME))
			delete(defId);
		ServerBeansContainer.getPluginPool().deletePlugin(PluginType.ANALYSIS, NS + UpperAnalyzer.class.getSimpleName());
		ServerBeansContainer.getPluginPool().deletePlugin(PluginType.INDEX, NS + RecordingIndexer.class.getSimpleName());
	}

	@Test
	public void insertRunsAnalysisAndIndexJobsAndCountsThem() throws Exception {
		final AnalysisDefinition upper = analysis("up", "text", "upper", true);
		IndexDefinition index = new IndexDefinition();
		index.setDefinitionID("Index_" + NS + "ix");
		index.setCTSName(CTS_NAME);
		index.setPluginName(NS + "RecordingIndexer");
		index.setInputFeatures(Arrays.asList("text"));
		define(index);

		final CDSId id = insert("hello");
		await(() -> "HELLO".equals(feature(id, "upper")));
		await(() -> RecordingIndexer.ADDED.contains(id.toString()));
		final JobCounter counter = ServerBeansContainer.getJobCounter();
		await(() -> {
			for (CollectionCounter c : counter.readCounter(CTS_NAME).values()) {
				Counter n = c.getCounters().get(upper.getDefinitionID());
				if (n != null && n.getCompleted() > 0)
					return true;
			}
			return false;
		});
		// the master's collector sends those counters to the monitor receiver
		new MasterDataCollector("127.0.0.1", Integer.parseInt(PropertyReader.getProperty("udms.MonitorPort")),
				ServerBeansContainer.getJobMaster(), counter);
		final File received = new File(System.getProperty("udms.hosts.dir", "/tmp/udms-hosts"),
				"monitor-received.txt");
		await(() -> Pattern.compile("\"ctsName\": \"" + CTS_NAME + "\".*\"definitionId\": \"[^\"]*"
				+ upper.getDefinitionID() + "\", \"numCompleted\": [1-9]").matcher(
				new String(Files.readAllBytes(received.toPath()), "UTF-8")).find());
	}

	@Test
	public void batchBuildRunsOverExistingCdsAndStateReturns() throws Exception {
		final CDSId id = insert("batch");
		final String defId = analysis("cp", "text", "copy", true).getDefinitionID();
		model.updateDefinition(defId, null, DefinitionBatchBuildState.BUILD_REQUESTED, null);
		await(() -> "BATCH".equals(feature(id, "copy")));
		await(() -> model.getTaskDefinition(defId).getDefinitionState()
				.getDefinitionBatchBuildState() == DefinitionBatchBuildState.INACTIVE);

		delete(defId);
		for (Definition d : model.getDefinitions("AnalysisDefinition"))
			assertTrue(!d.getDefinitionID().equals(defId));
	}

	/** Left BUILDING with no job, as after a master restart during a build, it is still deleted. */
	@Test
	public void aDefinitionLeftBuildingWithNoJobIsDeleted() throws Exception {
		final String defId = analysis("bl", "text", "copy", true).getDefinitionID();
		final int version = model.getTaskDefinition(defId).getZkDataVersion();
		model.updateDefinition(defId, null, DefinitionBatchBuildState.BUILDING, null);
		// the cache holds the written version before a delete writes on it
		await(() -> model.getTaskDefinition(defId).getZkDataVersion() > version && model.getTaskDefinition(defId)
				.getDefinitionState().getDefinitionBatchBuildState() == DefinitionBatchBuildState.BUILDING);
		delete(defId);
	}

	/** The terminal batch producer, run the README way in its own JVM, as the node config joins it. */
	@Test
	public void batchProduceUtilSubmitsBatchJobs() throws Exception {
		final CDSId id = insert("util");
		analysis("mk", "text", "mark", true);
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process util = new ProcessBuilder("java", "-cp", cp, "stubs/JavaVersionLauncher.java",
				"udms.core.process.taskproducer.impl.BatchProduceUtil", CTS_NAME).redirectErrorStream(true)
				.redirectOutput(new File("target/BatchProduceUtil.log")).start();
		try {
			await(() -> "UTIL".equals(feature(id, "mark")));
		} finally {
			util.destroy();
			util.waitFor();
		}
	}

	/** A batch whose id list row was never written fails its task instead of waiting for ever. */
	@Test(timeout = 180000, expected = IOException.class)
	public void aBatchWithoutItsIdListFails() throws Exception {
		ServerBeansContainer.getProducer().getBatchIdList(CTS_NAME, 1L);
	}

	/** A batch input whose repository could not be built fails the job instead of reading nothing. */
	@Test(expected = IOException.class)
	public void aBatchInputWithoutItsRepositoryFails() throws Exception {
		new BatchTaskInputFormat().getSplits(null);
	}

	@Test(expected = DefinitionException.class)
	public void definitionOnMissingFeatureIsRefused() throws Exception {
		manager.checkDefinitionValid(analysis("bad", "text", "nosuch", false));
	}

	@Test(expected = PluginNotFoundException.class)
	public void definitionOnUnregisteredPluginIsRefused() throws Exception {
		AnalysisDefinition d = analysis("np", "text", "upper", false);
		d.setPluginName(NS + "NoSuchPlugin");
		manager.checkDefinitionValid(d);
	}

	@Test
	public void managementServerAnswers() throws Exception {
		TaskMaster master = ServerBeansContainer.getJobMaster();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		new ManagementServer(port, new ClusterDirector(master),
				new TaskCollector(master, repository, ServerBeansContainer.getJobCounter()));
		Protocol p = AvroUtils.getProtocol("scripts/Management.avpr");
		GenericRequestor requestor = new GenericRequestor(p, new HttpTransceiver(new URL("http://127.0.0.1:" + port)));
		GenericRecord role = new GenericData.Record(p.getMessages().get("getNode").getRequest());
		role.put("role", "Master");
		assertEquals("[127.0.0.1]", requestor.request("getNode", role).toString());
		GenericRecord none = new GenericData.Record(p.getMessages().get("getTaskInfo").getRequest());
		assertTrue(((GenericRecord) requestor.request("getTaskInfo", none)).get("ctsTrackers") instanceof List);
	}
}
