/*
 * Integration tests of the plugin layer against the running hosts, configured from conf/test.xml.
 * setUp creates a namespace named from the clock, with seven feature types and four CTSs built
 * from them. tearDown drops that namespace and the TF-IDF working folder. One test takes an
 * analyzer plugin, packed in a jar in memory, through the plugin pool. The others run three small
 * analyzers directly on CDSs made through the repository and check the feature each one writes.
 */
package udms.core.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.plugins.analyzer.AbstractCEDDExtractor;
import udms.core.plugins.analyzer.AbstractTFIDFAnalyzer;
import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.analyzer.DocumentAnalyzer;
import udms.core.plugins.analyzer.KMeansCluster;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.RunMethod;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.process.RecordingIndexer;
import udms.core.process.master.batch.BatchTaskBuilder;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.server.ServerBeansContainer;

/**
 * Needs the hosts. Builds the beans from conf/test.xml; registers, lists, instantiates and deletes
 * an analyzer plugin through the plugin pool, and runs an image, a document and a collection
 * analyzer (small concrete subclasses of the tree's abstract analyzers, as plugin jars bring) on
 * CDSs made in a namespace of its own, dropped at the end.
 */
public class PluginJobsTest {
	/**
	 * The millisecond clock modulo 1,000,000 keeps six digits. For example, 5123456 gives
	 * plugin123456, so each run gets its own namespace, plugin names and definition ids.
	 */
	private static final String NS = "plugin" + System.currentTimeMillis() % 1000000;
	private static Repository repository;
	private static TypeManager types;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerBeansContainer.initialize("conf/test.xml");
		repository = ServerBeansContainer.getRepository();
		types = ServerBeansContainer.getTypeManager();
		types.createNameSpace(NS);
		// Each row is a feature name, a value type name and a flag string. A non-empty flag, here
		// only on docs_words, passes true as the third argument to getValueType.
		String[][] features = { { "image", "BLOB", "" }, { "cedd", "VECTOR", "" }, { "doc", "BLOB", "" },
				{ "text", "BLOB", "" }, { "words", "STRING", "" }, { "docs_words", "LINK", "h" }, { "result", "STRING", "" } };
		for (String[] f : features) {
			types.createFeatureType(types.newFeatureType(new QName(NS, f[0]), types.getValueType(f[1], false, !f[2].isEmpty())));
		}
		// The first entry of each row is the CTS name, and the rest are features added under their
		// own names.
		String[][] ctss = { { "pic", "image", "cedd" }, { "page", "doc", "text" }, { "word", "words" }, { "corpus", "docs_words", "result" } };
		for (String[] c : ctss) {
			CTS cts = types.newCTS(new QName(NS, c[0]));
			for (int i = 1; i < c.length; i++) {
				cts.addFeature(c[i], types.getFeatureTypeByName(new QName(NS, c[i])));
			}
			types.createCTS(cts);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		types.dropNameSpace(NS);
		// AbstractTFIDFAnalyzer keeps its collection under Plugin/<plugin> in the working directory
		FileUtils.deleteDirectory(new File("Plugin/" + NS + "tfidf"));
		new File("Plugin").delete();
	}

	/**
	 * The arguments alternate between feature name and value. The created CDS is read back, so the
	 * caller gets it as stored.
	 */
	private static CDS create(String cts, Object... features) throws Exception {
		CDS cds = repository.newCDS();
		cds.setCTS(types.getCTSByName(new QName(NS, cts)));
		for (int i = 0; i < features.length; i += 2) {
			cds.setFeature((String) features[i], features[i + 1]);
		}
		return repository.read(repository.create(cds, null).getId());
	}

	private static Blob blob(String name, byte[] content) {
		// The first argument is the text after the first dot of the name, so pic.png gives png.
		// The stream is attached so the content is uploaded when the CDS is created.
		Blob blob = new Blob(name.substring(name.indexOf('.') + 1), (long) content.length, name);
		blob.setStreamToInput(new ByteArrayInputStream(content));
		return blob;
	}

	/**
	 * Builds a LOCAL definition with one input mapping and one output mapping, prefixing the
	 * plugin name and definition id with NS.
	 */
	private static AnalysisDefinition definition(String plugin, String in, String inFeature, String out, String outFeature) {
		AnalysisDefinition d = new AnalysisDefinition();
		d.setDefinitionID("Analysis_" + NS + plugin);
		d.setPluginName(NS + plugin);
		d.setInputFeatureNameMap(Collections.singletonMap(in, inFeature));
		d.setOutputFeatureNameMap(Collections.singletonMap(out, outFeature));
		d.setRunMethod(RunMethod.LOCAL);
		return d;
	}

	@Test
	public void thePoolRegistersListsInstantiatesAndDeletesAPluginFromAJar() throws Exception {
		PluginPool pool = ServerBeansContainer.getPluginPool();
		String name = NS + "kmeans";
		// The XML declares MAP_REDUCE and one input feature named in, typed global:Vector. Both
		// are checked once the plugin is listed.
		String xml = "<AnalyzerInfo><PluginName>" + name + "</PluginName><ClassName>" + KMeansCluster.class.getName()
				+ "</ClassName><PluginPath>" + name + "</PluginPath><RunMethod>MAP_REDUCE</RunMethod>"
				+ "<InputFeature2FeatureTypeMap><Feature><Name>in</Name><FeatureType>global:Vector</FeatureType></Feature>"
				+ "</InputFeature2FeatureTypeMap></AnalyzerInfo>";
		AnalyzerInfo info = new AnalyzerInfo();
		info.fromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(jar, new Manifest());
		// The jar holds only KMeansCluster's class file, copied from the class path under its
		// package path.
		String entry = KMeansCluster.class.getName().replace('.', '/') + ".class";
		out.putNextEntry(new ZipEntry(entry));
		IOUtils.copy(KMeansCluster.class.getClassLoader().getResourceAsStream(entry), out);
		out.close();

		assertTrue(pool.addPlugin(PluginType.ANALYSIS, info, jar.toByteArray()));
		try {
			AnalyzerInfo listed = null;
			// Polls up to 100 × 100 ms until the pool lists the plugin, keeping the entry with
			// this name.
			for (int i = 0; i < 100 && listed == null; i++) {
				for (PluginInfo p : pool.getPluginInfoList(PluginType.ANALYSIS)) {
					listed = p.getPluginName().equals(name) ? (AnalyzerInfo) p : listed;
				}
				Thread.sleep(100);
			}
			assertEquals(RunMethod.MAP_REDUCE, listed.getRunMethod());
			assertEquals(Arrays.asList("global:Vector"), listed.getInputFeature2FeatureTypeMap().get("in"));

			Analyzer analyzer = pool.getNewAnalyzer(name, definition("kmeans", "in", "cedd", "out", "result"));
			assertEquals(KMeansCluster.class.getName(), analyzer.getClass().getName());
			// loaded from the stored jar, not from the class path
			assertNotSame(KMeansCluster.class, analyzer.getClass());

			// an index plugin of the same name and the analyzer each keep their own class
			IndexerInfo indexer = new IndexerInfo();
			indexer.setPluginName(name);
			indexer.setPluginPath(name);
			indexer.setClassName(RecordingIndexer.class.getName());
			ByteArrayOutputStream empty = new ByteArrayOutputStream();
			new JarOutputStream(empty, new Manifest()).close();
			// An index plugin with the same name is registered with an empty jar, to show that the
			// two types keep separate classes under one name.
			assertTrue(pool.addPlugin(PluginType.INDEX, indexer, empty.toByteArray()));
			try {
				for (int i = 0; i < 100 && pool.getPluginInfoList(PluginType.INDEX).stream().noneMatch(p -> p.getPluginName().equals(name)); i++) {
					Thread.sleep(100);
				}
				assertEquals(RecordingIndexer.class.getName(), pool.getNewIndexer(name, new IndexDefinition()).getClass().getName());
				assertEquals(KMeansCluster.class.getName(), pool.getNewAnalyzer(name, definition("kmeans", "in", "cedd", "out", "result")).getClass().getName());
			} finally {
				// The nested finally blocks delete the index plugin before the analyzer plugin,
				// and both are deleted even if an assertion fails.
				assertTrue(pool.deletePlugin(PluginType.INDEX, name));
			}
		} finally {
			assertTrue(pool.deletePlugin(PluginType.ANALYSIS, name));
		}
		// Deletion is confirmed once getPluginInfo throws PluginNotFoundException, polled for up
		// to 10 s.
		for (int i = 0; i < 100; i++) {
			try {
				pool.getPluginInfo(PluginType.ANALYSIS, name);
				Thread.sleep(100);
			} catch (PluginNotFoundException expected) {
				return;
			}
		}
		fail("the deleted plugin is still listed");
	}

	/** A colour descriptor: the mean red, green and blue of the image. */
	public static class MeanColour extends AbstractCEDDExtractor {
		public MeanColour(AnalysisDefinition d, Repository r) {
			super(d, r);
		}

		@Override
		public void init() {
		}

		@Override
		public List<CDS> process() {
			// Sums each channel over every pixel of the image from the superclass, then divides by
			// the pixel count.
			double[] v = new double[3];
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					Color c = new Color(image.getRGB(x, y));
					v[0] += c.getRed();
					v[1] += c.getGreen();
					v[2] += c.getBlue();
				}
			}
			for (int i = 0; i < 3; i++) {
				v[i] /= image.getWidth() * image.getHeight();
			}
			setVector(v);
			return null;
		}
	}

	@Test
	public void anImageAnalyzerWritesItsDescriptor() throws Exception {
		// Columns 0 and 1 are red and columns 2 and 3 are blue. Red averages 8 × 255 / 16 = 127.5,
		// green 0 and blue 127.5. PNG is lossless, so the values match exactly.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				image.setRGB(x, y, x < 2 ? 0xff0000 : 0x0000ff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		CDS cds = create("pic", "image", blob("pic.png", png.toByteArray()));
		// analysis sets the descriptor on this CDS object, so it is read back without going to the
		// repository.
		new MeanColour(definition("colour", "image", "image", "cedd", "cedd"), repository).analysis(cds);
		assertArrayEquals(new double[] { 127.5, 0, 127.5 }, (double[]) cds.getFeature("cedd"), 0);
	}

	/** Keeps the text Tika extracted. */
	public static class TextOf extends DocumentAnalyzer {
		public TextOf(AnalysisDefinition d, Repository r) {
			super(d, r);
		}

		@Override
		public void init() {
		}

		@Override
		public List<CDS> process() {
			// The output is the source text unchanged.
			setOutputFile(getSource());
			return null;
		}
	}

	@Test
	public void theDocumentAnalyzerExtractsTheTextOfAPage() throws Exception {
		String page = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>"
				+ "<body><p>Main text of the page</p></body></html>";
		CDS cds = create("page", "doc", blob(NS + ".xhtml", page.getBytes("UTF-8")));
		new TextOf(definition("text", DocumentAnalyzer.INPUT_FEATURE_NAME, "doc", DocumentAnalyzer.OUTPUT_FEATURE_NAME,
				"text"), repository).analysis(cds);
		// The CDS is updated so the text feature is stored before its stream is read back from the
		// repository.
		repository.update(cds);
		InputStream text = repository.getInputStream(cds.getId(), "text");
		assertEquals("Main text of the page", IOUtils.toString(text, "UTF-8").trim());
	}

	/** TF-IDF of each word in each document of the collection, one "document word score" line each. */
	public static class TfIdf extends AbstractTFIDFAnalyzer {
		public TfIdf(AnalysisDefinition d, Repository r) {
			super(d, r);
		}

		@Override
		public void init() {
		}

		@Override
		public List<CDS> process() {
			try {
				FileSystem fs = FileSystem.get(BatchTaskBuilder.getConf());
				FileStatus[] docs = fs.listStatus(new Path(inputCollectionPath));
				Map<String, List<String>> words = new HashMap<String, List<String>>();
				Map<String, Integer> df = new HashMap<String, Integer>();
				for (FileStatus doc : docs) {
					// Each file in the collection folder is one document, split on whitespace.
					// Each distinct word in a document adds one to its document frequency.
					List<String> w = Arrays.asList(IOUtils.toString(fs.open(doc.getPath()), "UTF-8").split("\\s+"));
					words.put(doc.getPath().getName(), w);
					for (String word : new HashSet<String>(w)) {
						df.put(word, df.containsKey(word) ? df.get(word) + 1 : 1);
					}
				}
				List<String> lines = new ArrayList<String>();
				for (Map.Entry<String, List<String>> doc : words.entrySet()) {
					for (String word : new TreeSet<String>(doc.getValue())) {
						// tf is the word's count over the document length, and idf is ln(N / df)
						// with N the number of documents.
						double tf = (double) Collections.frequency(doc.getValue(), word) / doc.getValue().size();
						lines.add(doc.getKey() + " " + word + " " + tf * Math.log((double) docs.length / df.get(word)));
					}
				}
				// The result file sits beside the input collection path, with the suffix tfidf.
				outputPath = inputCollectionPath + "tfidf";
				try (OutputStream out = fs.create(new Path(outputPath))) {
					IOUtils.write(String.join("\n", lines), out, "UTF-8");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return null;
		}
	}

	@Test
	public void aCollectionAnalyzerComputesTfIdfOverLinkedDocuments() throws Exception {
		List<CDSId> docs = new ArrayList<CDSId>();
		// For "apple pie apple" and "apple tart", apple appears in both documents, so ln(2/2) = 0.
		// pie scores (1/3)·ln 2 and tart (1/2)·ln 2, which gives four entries in all.
		for (String text : new String[] { "apple pie apple", "apple tart" }) {
			docs.add(create("word", "words", text).getId());
		}
		CDS corpus = create("corpus", "docs_words", new HierarchyPath(docs));
		TfIdf analyzer = new TfIdf(definition("tfidf", AbstractTFIDFAnalyzer.INPUT_FEATRUE_NAME, "docs_words",
				AbstractTFIDFAnalyzer.OUTPUT_FEATURE_NAME, "result"), repository);
		analyzer.analysis(Collections.singletonList(corpus));
		Map<String, Double> scores = new HashMap<String, Double>();
		// The result feature holds the path of the output file. Each key joins the document name
		// and the word.
		for (String line : FileUtils.readLines(new File((String) corpus.getFeature("result")), "UTF-8")) {
			String[] parts = line.split(" ");
			scores.put(parts[0] + parts[1], Double.valueOf(parts[2]));
		}
		assertEquals(4, scores.size());
		assertEquals(0, scores.get("0_apple"), 0);
		assertEquals(Math.log(2) / 3, scores.get("0_pie"), 1e-9);
		assertEquals(Math.log(2) / 2, scores.get("1_tart"), 1e-9);
	}
}
