/*
 * Runs USQL text for one session through the ULProcessor and BlobManager taken from the UDMSClient
 * at construction. For queries, inserts and set-updates, it first asks the server for the file
 * names involved, copies each local file into a Blob, and then sends the statement with those
 * blobs. get works the other way, writing the blobs the server names into files under the path it
 * returns. executeUpdate chooses a path from the leading word and sends everything else to the
 * server unchanged. Query results come back either as an aggregation or as a cursor paged with
 * this statement's fetch size.
 */
package udms.core.udbc.client.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ParseException;
import udms.core.utils.FileNameUtil;

public final class StatementImpl implements Statement
{
	private int fetchSize ;

	private ULProcessor ulProcessorAgent;

	private final UUID sessionId;

	private CDSId insertCDSId;

	private BlobManager blobManager;

	private static final String COMMAND_NOT_EXIST = "Command does not exist";

	private UDMSClient udmsClient;


	/**
	 * This constructor initializes a StatementImpl with UDMSClient and initial the
	 * fetch size of statement. The fetch size indicates the amount of CDS which will
	 * be fetched from the dataset.
	 * @param udmsClient, the client this statement works with
	 */
	StatementImpl(UDMSClient udmsClient)
	{
		// The default is 50 rows per fetch; because the value is copied into each ResultSetImpl,
		// setFectchSize affects only result sets created afterwards.
		this.fetchSize = 50;
		this.udmsClient = udmsClient;
		this.ulProcessorAgent = udmsClient.getUlProcessor();
		this.blobManager = udmsClient.getBlobManager();
		this.sessionId = udmsClient.getSessionId();
	}


	/**
	 * Execute query operations
	 *
	 * @param usql
	 * @return
	 * @throws Exception 
	 *
	 * */
	public ResultSet executeQuery(String usql)throws Exception // 这是执行查询功能
	{
		CursorIdOrPrimitiveValueList cursorIdOrPrimitiveValueList = null;
		// Each file name returned by preSelect is uploaded as a Blob keyed by that same name
		// before the query itself is sent.
		List<String> fileNames = ulProcessorAgent.preSelect(sessionId,usql);
		Map<String, Blob> blobMap = new HashMap<String,Blob>();

		for(String fileName:fileNames){
			blobMap.put(fileName, fillBlob(fileName));
		}
		cursorIdOrPrimitiveValueList = ulProcessorAgent.executeQuery(sessionId,usql, blobMap);
		CTS cts = null;
		// The CTS is looked up by name for both result kinds; isEgg chooses the aggregation result
		// over a cursor.
		cts = udmsClient.getCTS(QName.fromStringToQName(cursorIdOrPrimitiveValueList.ctsName));
		if(cursorIdOrPrimitiveValueList.isEgg)
		{
			return new ResultSetImpl(sessionId, cursorIdOrPrimitiveValueList.aggResults, cursorIdOrPrimitiveValueList.aggTypes, cts);
		}
		else
		{
			return new ResultSetImpl(sessionId, cursorIdOrPrimitiveValueList.cursorId, fetchSize, ulProcessorAgent, cts, cursorIdOrPrimitiveValueList.featureNames);
		}

	}

	//检测语句类型进行分支，考虑全局变量局部变量名字是不是要分一下
	public int executeUpdate(String usql)throws Exception
	{
		// The prefix checks run in order on the lower-cased text and the first match wins;
		// startsWith needs no word break after the keyword, so any text starting with get goes to
		// getBlob.
		if(usql.toLowerCase().startsWith("insert")){
			return insert(usql);
		}
		if(usql.toLowerCase().startsWith("import")){
			return this.udmsClient.importXML(FileNameUtil.removeAt(usql));
		}
		if(usql.toLowerCase().startsWith("get")){
			return getBlob(usql);
		}
		if(usql.toLowerCase().startsWith("add")){
			// The text must read add plugin followed by at least one more word; para[2] is passed
			// as the first argument and the full text, after FileNameUtil.removeAt, as the second.
			String[] para = usql.split("\\s+");
			if(para.length < 3)
				throw new Exception(COMMAND_NOT_EXIST);
			if(!para[1].toLowerCase().equals("plugin"))
				throw new Exception(COMMAND_NOT_EXIST);
			return udmsClient.addPlugin(para[2], FileNameUtil.removeAt(usql));
		}
		if(usql.toLowerCase().startsWith("export")){
			String[] para = usql.split("\\s+");
			if(para.length < 3)
				throw new Exception(COMMAND_NOT_EXIST);
			// At least three whitespace-separated words are required, and the last one is passed
			// as the second argument.
			return this.udmsClient.exportXML(FileNameUtil.removeAt(usql), para[para.length-1]);
		}
		// Only an update whose next word is set is handled here with blob upload; other update
		// forms fall through to the server.
		if(usql.toLowerCase().matches("update\\s+set.*")){
			return updateCDS(usql);
		}
		/*
		 * others are delt by server processor.
		 */
		return ulProcessorAgent.executeUpdate(sessionId,usql);

	}

	@Override
	public String executeShow(String usql)throws ParseException, Exception
	{
		return ulProcessorAgent.executeShow(sessionId, usql);
	}


	/**
	 * this method return the size of statement will fetch data from the dataset on the server
	 * @return fetch size of this statement
	 */
	public int getFectchSize()
	{
		return fetchSize;
	}

	/**
	 * This method will set the fectch size of statement
	 * @param rows, the size of CDS will fetch from server
	 */
	public void setFectchSize(int rows)
	{
		this.fetchSize = rows;
	}


	private int insert(String usql) throws Exception {	
		// preInsert gives lists of file names under integer keys; the uploaded blobs are grouped
		// under the same keys. The returned CDSId is kept for getCDSId, and the method always
		// reports one row.
		Map<Integer, List<String>> fileNameMap = ulProcessorAgent.preInsert(sessionId,usql);
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		List<Blob> blobs;
		for(int i:fileNameMap.keySet()){
			blobs = new ArrayList<Blob>();
			for(String fileName:fileNameMap.get(i)){
				blobs.add(fillBlob(fileName));
			}
			blobMap.put(i, blobs);
		}
		insertCDSId = ulProcessorAgent.insert(sessionId,usql,blobMap);
		return 1;
	}

	private int updateCDS(String usql) throws ParseException, Exception
	{	
		// Same upload steps as insert, but the row count comes from the server.
		Map<Integer, List<String>> fileNameMap = ulProcessorAgent.preUpdate(sessionId,usql);
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		List<Blob> blobs;
		for(int i:fileNameMap.keySet()){
			blobs = new ArrayList<Blob>();
			for(String fileName:fileNameMap.get(i)){
				blobs.add(fillBlob(fileName));
			}
			blobMap.put(i, blobs);
		}
		return ulProcessorAgent.updateCDS(sessionId,usql,blobMap);
	}

	private void storeBlob(String filePath, Blob blob) throws BlobException,IOException, BlobNotFoundException {
		String blobName = blob.getName();
		// Only a bare file name is accepted, so the output file lands directly under filePath;
		// filePath is joined by plain concatenation and so needs its own trailing separator.
		if(!isPlainFileName(blobName))
			throw new IOException("Invalid blob name: " + blobName);
		File file = new File(filePath+blobName);
		OutputStream outputStream = new FileOutputStream(file);
		InputStream inputStream = blobManager.getBlobInputStream(blob);
		FileNameUtil.writeTo(inputStream, outputStream);
	}
	
	private static boolean isPlainFileName(String name) {
		// Rejects null, empty, . and .., any slash, backslash or colon, and any name that
		// File.getName would shorten; for example a/b and ..\x both fail.
		return name != null && !name.isEmpty()
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(':') < 0
				&& name.equals(new File(name).getName());
	}

	private Blob fillBlob(String fileName) throws Exception{
		File file;
		try{
			file = new File(fileName);
		}
		catch(Error e)
		{
			throw new Exception("Invalid FilePath");
		}
		// The Blob takes the extension from FileNameUtil, the length of the file, and its last
		// path element as its name; a missing file makes FileInputStream throw before anything is
		// copied.
		Blob blob = new Blob(FileNameUtil.getExtName(fileName),file.length(),file.getName());
		InputStream inputStream = new FileInputStream(file);
		OutputStream outputStream = blobManager.getOutputStream(blob);
		FileNameUtil.writeTo(inputStream, outputStream);
		return blob;
	}
	private int getBlob(String usql) throws ParseException, Exception {
		// The server answers with the blobs to copy and the local directory for them; the number
		// of files written is returned.
		UDBCBlobName udbcBlobName = ulProcessorAgent.getBlob(sessionId, usql);
		int i=0;
		for(Blob blob:udbcBlobName.blobs){
			storeBlob(udbcBlobName.filePath,blob);
			i++;
		}
		return i;
	}

	@Override
	public CDSId getCDSId() {
		// Null until an insert has run on this statement; each insert replaces it.
		return insertCDSId;
	}

}
