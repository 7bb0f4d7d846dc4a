/*
 * Wraps a Lucene IndexWriter over one local shard directory. initWriter must run first: it opens
 * the writer and pulls every readable sub-index found in that directory into it, keeping those
 * readers open. writeIndex and deleteIndex commit after every call, and updateIndex is a delete
 * followed by a write. mergeIndex and closeIndex both close the collected readers and then the
 * writer, and mergeIndex also tries to remove the sub-index directories.
 */
package udms.core.DIndex.writer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import udms.core.DIndex.dexception.IndexUnitException;
import udms.core.DIndex.index.IndexUnit;
import udms.core.DIndex.model.DIndexDefinition;

public class LuceneIndexWriter implements DIndexWriter {

	private static final Logger logger = Logger.getLogger(LuceneIndexWriter.class);

	private IndexWriter writer;
	private DIndexDefinition _definition;
	private File _indexfile;
	private List<IndexReader> readers = new ArrayList<IndexReader>();

	@Override
	public boolean deleteIndex(String cdsid) throws IOException {

		// The document count is taken before and after the delete. For example, 10 before and 9
		// after returns true. An id with no matching document leaves 10 and 10, so the result is
		// false.
		int beforeNums = writer.numDocs();

		logger.debug("delete doc:" + cdsid);
		logger.debug("before delete, the docs num: " + beforeNums);

		writer.deleteDocuments(new Term("cdsid", cdsid)); 
		writer.commit();

		logger.debug("after delete, the docs num: " + writer.numDocs());

		if (beforeNums - writer.numDocs() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void initWriter(File indexfile, DIndexDefinition definition)
	throws IOException {

		this._indexfile = indexfile;
		this._definition = definition;

		writer = new IndexWriter(
				FSDirectory.open(indexfile),
				new StandardAnalyzer(Version.LUCENE_30),
				IndexWriter.MaxFieldLength.UNLIMITED);

		// add every readable sub index into the writer
		for(File subfile : _indexfile.listFiles()){
			IndexReader reader = null;
			try{
				reader = IndexReader.open(FSDirectory.open(subfile));
				readers.add(reader);
			}catch(Throwable e){
				if(subfile.isDirectory()){
					closeIndex();
					throw new IOException("cannot open sub index: " + subfile.getAbsolutePath(), e);
				}
			}
			if(reader != null){
				writer.addIndexes(reader);
			}
		}

	}

	@Override
	public boolean writeIndex(IndexUnit indexUnit, String cdsid)
	throws IOException {

		if (writer == null) {
			logger.info("Index Writer is null");
			return false;
		}

		// add fields to document
		List<String> inputFields = indexUnit.getFields();
		Document doc = new Document();
		for(String field : inputFields){
			try {
				String value = indexUnit.getAsString(field);
				Field indexfield = null;
				long length = value.length();
				// Size bands by character count: 1024 or more is tokenized but not stored; 128 to
				// 1023 is stored and tokenized; under 128 is stored as one exact term without
				// norms. A 200-character value therefore falls in the middle band.
				if(length >= 1024){
					indexfield = new Field(field,
							value,
							Field.Store.NO,
							Field.Index.ANALYZED);
				}else if(length < 1024 && length >= 128){
					indexfield = new Field(field,
							value,
							Field.Store.YES,
							Field.Index.ANALYZED);
				}else{
					indexfield = new Field(field,
							value,
							Field.Store.YES,
							Field.Index.NOT_ANALYZED_NO_NORMS);
				}
				doc.add(indexfield);
			} catch (IndexUnitException e) {
				// One unreadable field returns false before anything is added, so the whole
				// document is dropped.
				logger.error("Create index fail!");
				return false;
			}
		}
		// The id is indexed untokenized so that deleteIndex's exact Term on "cdsid" matches it.
		Field indexfield = new Field("cdsid",
        		 					 cdsid,
        		 					 Field.Store.YES,
        		 					 Field.Index.NOT_ANALYZED);
		doc.add(indexfield);
		// add document to writer
		writer.addDocument(doc);
		writer.commit();

		return true;
	}

	@Override
	public boolean updateIndex(IndexUnit indexUnit, String cdsid) throws IOException {
		// Short-circuit: if the delete removed nothing, the write is skipped and false is
		// returned, so only ids that already exist can be updated.
		if(deleteIndex(cdsid) && writeIndex(indexUnit, cdsid)){
			return true;
		}
		return false;
	}

	@Override
	public boolean mergeIndex() throws IOException {
		// Segments are optimized while the readers are still open. Only afterwards are the readers
		// and the writer closed.
		writer.optimize();
		for(IndexReader reader : readers){
			logger.info("close index reader...");
			reader.close();
		}

		writer.close();
		File[] files = _indexfile.listFiles();

		// Only sub-directories are removed here; plain files in the shard directory are left.
		for(int i = 0; i < files.length; i++){
			if(files[i].isDirectory()){
				logger.info("after merge delete the old subindexfile : " + files[i].getAbsolutePath());
				deleteDir(files[i]);
				files[i].delete();
			}
		}

		_indexfile.delete();
		return true;
	}

	private void deleteDir(File dir){
		//clean the local path
		for(File subfile : dir.listFiles()){
			if(subfile.isDirectory()){
				deleteDir(subfile);
			}
			subfile.delete();
		}
	}
	
	@Override
	public boolean closeIndex() throws IOException {
		for(IndexReader reader : readers){
			reader.close();
		}
		writer.close();
		return true;
	}

	@Override
	public boolean flushIndex() throws IOException {
		writer.optimize();
		return true;
	}

	@Override
	public boolean commitIndex() throws IOException {
		writer.commit();
		return true;
	}

	@Override
	public double getShardSize() throws IOException {
		long size = getDirSize(_indexfile);
		// Converts bytes to megabytes, for example 3,145,728 bytes gives 3.0.
		return (size + 0.0) / (1024 * 1024);
	}

	/**
	 * get directory size
	 * @param dir
	 * @return
	 */
	private long getDirSize(File dir){

		long size = 0;
		// Recursively sums file lengths. A directory whose listing is null adds 0.
		if (!dir.isFile()) {
			File[] files=null;
			if(dir!=null){
				files = dir.listFiles();
			}

			if (files == null) {
				return size;
			}

			for (File file : files) {
				size += getDirSize(file);
			}

			return size;
		} else {
			size += dir.length();
			return size;
		}
	}

}
