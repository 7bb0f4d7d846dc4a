package udms.core.DIndex.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;
import org.junit.Test;

import udms.core.DIndex.MockUnit;
import udms.core.DIndex.dexception.IndexUnitException;
import udms.core.DIndex.index.IndexUnit;

/**
 * Builds one Lucene index at Index_Dir directly, without executors: each file in the source folder
 * becomes a document with content, filename and a sequential cdsid. The writer is opened once in
 * the static initializer and closed at the end of test, so test can add documents only once per
 * class load.
 */
public class TestIndexWriterExecutor_3 {
	private static final String Index_Dir = "D:\\Test\\Indexer\\Index\\Index3";
	private static final String Source_Dir = "D:\\DIndex\\source";
	private static Logger logger = Logger.getLogger(TestIndexWriterExecutor_3.class);
	private static IndexWriter writer;
	
	static{
		try {
			// If opening fails, writer stays null and writeIndex throws on its first document.
			writer = new IndexWriter(FSDirectory.open(new File(Index_Dir)), new StandardAnalyzer(Version.LUCENE_30), IndexWriter.MaxFieldLength.UNLIMITED);
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String readContent(File file) {
		InputStream is;
		try {
			is = new FileInputStream(file);
			// Sizes the buffer from available() and reads with one call, decoding with the
			// platform default charset; any failure returns null.
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			return new String(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * content is indexed but not stored, and filename is stored and analyzed. If getAsString
	 * throws IndexUnitException, the fields added before it stay and the document is still written
	 * with its cdsid. The method returns true whenever addDocument does not throw.
	 */
	public boolean writeIndex(IndexUnit unit, String cdsid) throws IOException {
			Document doc = new Document();
			try {
				doc.add(new Field("content", unit.getAsString("content"),
						Field.Store.NO, Field.Index.ANALYZED));
				doc.add(new Field("filename", unit.getAsString("filename"),
						Field.Store.YES, Field.Index.ANALYZED));
			} catch (IndexUnitException e) {
				e.printStackTrace();
			}
			// cdsid is not analyzed and has no norms, so it matches only an exact term such as
			// cdsid3.
			Field indexfield = new Field("cdsid", cdsid, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
			doc.add(indexfield);
			writer.addDocument(doc);
			return true;
		
	}
	
	@Test
	public void test() throws IOException{
		File dir = new File(Source_Dir);
		if (dir.isDirectory()) {
			ArrayList<String> fieldNames = new ArrayList<String>();
			fieldNames.add("content");
			fieldNames.add("filename");
			// Numbering starts at 0 each run, so the first file gets cdsid0.
			int num = 0;
			for (File file : dir.listFiles()) {
				MockUnit unit = new MockUnit();
				unit.setFields(fieldNames);
				String title = file.getName();
				String content = readContent(file);
				unit.setContent(content);
				unit.setTitle(title);	
				logger.info("index file: "+file.getName());
				writeIndex(unit, "cdsid"+(num++));
			}
		}
		// Closing commits the added documents to Index_Dir.
		writer.close();
	}
}
