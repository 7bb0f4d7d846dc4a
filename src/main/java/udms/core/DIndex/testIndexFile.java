/*
 * Command-line helpers for inspecting Lucene index folders on local disk and copying index data
 * out of HDFS, printing their findings to standard output.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

import udms.core.DIndex.util.ConfigurationFactory;

public class testIndexFile {
	public static void countDocNum(String path) throws CorruptIndexException, IOException{
		File file=new File(path);
		IndexReader reader=IndexReader.open(FSDirectory.open(file));
		// maxDoc counts every document slot, including deleted ones not yet merged away, so the
		// printed number can exceed the live document count.
		System.out.println(reader.maxDoc());
		reader.close();
		System.out.println("complete!");
	}
	public static void getFieldValue(String path,String fieldname) throws CorruptIndexException, IOException{
		File file=new File(path);
		FSDirectory dir=FSDirectory.open(file);
		IndexReader reader=IndexReader.open(dir);
		// Walks every live document number below maxDoc; doc.get prints null when the document lacks
		// the field.
		try{
			for(int i=0;i<reader.maxDoc();i++){
				// Deleted numbers are skipped because reading a deleted document through the
				// reader raises an exception.
				if(reader.isDeleted(i)) continue;
				Document doc=reader.document(i);
				System.out.println(doc.getFields());
				System.out.println(doc.get(fieldname));
			}
		}finally{
			reader.close();
			dir.close();
		}

	}
	public static void copyFileFromHDFS(String src,String dest) throws IOException{
		FileSystem fs=FileSystem.get(ConfigurationFactory.getConf());
		// listStatus prints only the direct children of src; copyToLocalFile then copies src
		// itself, with everything under it, to dest.
		for(FileStatus status:fs.listStatus(new Path(src))){
			System.out.println(status.getPath().getName());
		}
		fs.copyToLocalFile(new Path(src), new Path(dest));
	}
	public static void main(String[] args) throws CorruptIndexException, IOException{
		String filename="D:\\workspace\\DIndexTest\\testdefinitionid2\\testshard\\dell-PC1318238196443";
		// Only the HDFS copy runs here; it copies the shard10 folder to the local testindex path.
		copyFileFromHDFS("/DIndex/Index_Id1/shard10", "D:\\workspace\\DIndexConf\\testindex");
	}
}
