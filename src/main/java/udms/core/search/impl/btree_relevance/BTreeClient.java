/*
 * Speaks a binary request/response protocol with the B-tree index server over HTTP. Each public
 * call opens a fresh connection and writes an operator byte, UTF ids, a multi-key flag and
 * length-prefixed key bytes built by Converter. It then reads a success boolean and, for queries,
 * CDS ids until the stream ends. Ping and add return the server's single boolean, equal queries
 * return the ids, and range queries also decode each hit's key through Converter into BTreeResult
 * entries. The request body is written and closed before the response is read, and no connection
 * state is kept between calls.
 */
package udms.core.search.impl.btree_relevance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import udms.core.repository.api.PrimitiveValueType;

/**
 * btree client for data transfer between system and udms btree web server.
 * 
 */
public class BTreeClient {
	/**
	 * These values are written verbatim as the first byte of each request, so changing a number
	 * changes what is sent on the wire.
	 */
	private enum OPERATOR {
		PING(0),ADD(1),EQUALQUERY(4),RANGEQUERY(5);
		
		public byte opNum;
		private OPERATOR(int opNum){
			this.opNum = (byte)opNum;
		}
	}
	
	private URL url;
	public BTreeClient(String url) throws MalformedURLException {
		this.url = new URL(url);
	}
	/**
	 * Each call gets its own connection with both directions enabled. The read timeout is
	 * 3,000,000 ms (50 minutes), so a slow server stalls the caller for a long time before the
	 * call fails.
	 */
	private HttpURLConnection getConnetion() throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setReadTimeout(3000000);
		return con;
	}
	public boolean ping()throws IOException {
		HttpURLConnection con = getConnetion();
		
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.PING.opNum);
		out.flush();
		out.close();
		
		// getOutputStream has already connected, so this connect() has no further effect; the
		// response is read only after the request body is closed.
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		boolean result = in.readBoolean();
		in.close();
		return result;
	}

	/**
	 * Multi-key add: the flag is true and data holds one Converter frame per value, paired by
	 * position with valueTypeList.
	 */
	public boolean add(String indexId, String cdsId,
			List<PrimitiveValueType> valueTypeList, List<Object> list)
			throws IOException {
		
		HttpURLConnection con = getConnetion();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.ADD.opNum);
		out.writeUTF(indexId);
		out.writeUTF(cdsId);
		
		//write type
		out.writeBoolean(true); // is multikey
		byte[] data = Converter.convertToBytes(valueTypeList, list);
		// This outer length is written big-endian by DataOutputStream, while the frames inside
		// data carry Converter's little-endian lengths.
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		out.close();
		
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		boolean result = in.readBoolean();
		in.close();
		return result;
	}
	public boolean add(String indexId, String cdsId,
			PrimitiveValueType valueType, Object obj) throws IOException {
		HttpURLConnection con = getConnetion();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.ADD.opNum);
		out.writeUTF(indexId);
		out.writeUTF(cdsId);
		
		//write type
		out.writeBoolean(false); // is multikey
		byte[] data = Converter.convertToBytes(valueType,obj);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		out.close();

		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		boolean result = in.readBoolean();
		in.close();
		return result;
	}
	
	/**
	 * Single-key equal query. Returns null when the server answers false or sends nothing at all,
	 * an empty list when it succeeds with no hits, and otherwise every id in the order received.
	 */
	public List<String> equalQuery(String indexId,PrimitiveValueType valueType,
			Object obj) throws IOException{
		HttpURLConnection con = getConnetion();
		
		List<String> result = new ArrayList<String>();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.EQUALQUERY.opNum);
		out.writeUTF(indexId);
		out.writeBoolean(false);
		
		//write type
		byte[] data = Converter.convertToBytes(valueType,obj);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		out.close();
		
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		
		boolean succ = false;
		try {
			 succ = in.readBoolean();
			 if (!succ) { in.close(); return null; }
		}catch(EOFException e) {
			in.close();
			return null;
		}
		
		String cdsId = null;
		// No count is read, so ids are consumed until the stream ends; an EOFException here is the
		// normal terminator of the list.
		while(true) {
			try {
			 cdsId = in.readUTF();
			} catch(EOFException e) {
				break;
			}
			result.add(cdsId);
		}
		in.close();
		return result;
	}
	
	/**
	 * Multi-key variant: the same exchange with the flag set and the values encoded as consecutive
	 * frames.
	 */
	public List<String> equalQuery(String indexId,List<PrimitiveValueType> valueType,
			List<Object> obj) throws IOException{
		HttpURLConnection con = getConnetion();
		
		List<String> result = new ArrayList<String>();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.EQUALQUERY.opNum);
		out.writeUTF(indexId);
		out.writeBoolean(true);
		
		//write type
		byte[] data = Converter.convertToBytes(valueType,obj);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		out.close();
		
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		
		boolean succ = false;
		try {
			 succ = in.readBoolean();
			 if (!succ) { in.close(); return null; }
		}catch(EOFException e) {
			in.close();
			return null;
		}
		
		String cdsId = null;
		while(true) {
			try {
			 cdsId = in.readUTF();
			} catch(EOFException e) {
				break;
			}
			result.add(cdsId);
		}
		in.close();
		return result;
	}
	
	/**
	 * Single-key range query between two encoded bounds. BTreeSearcher removes keys equal to a
	 * bound itself when it needs a strict comparison.
	 */
	public List<BTreeResult<SingleKey>> rangeQuery(String indexId,PrimitiveValueType fromType,
			Object fromObj,PrimitiveValueType toType, Object toObj) throws IOException{
		HttpURLConnection con = getConnetion();
		
		List<BTreeResult<SingleKey>> result = new ArrayList<BTreeResult<SingleKey>>();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.RANGEQUERY.opNum);
		out.writeUTF(indexId);
		out.writeBoolean(false);
		
		//write type
		byte[] fromdata = Converter.convertToBytes(fromType,fromObj);
		out.writeInt(fromdata.length);
		out.write(fromdata);
		
		byte[] todata = Converter.convertToBytes(toType,toObj);
		out.writeInt(todata.length);
		out.write(todata);
		out.flush();
		out.close();
		
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		
		boolean succ = false;
		try {
			 succ = in.readBoolean();
			 if (!succ) { in.close(); return null; }
		}catch(EOFException e) {
			in.close();
			return null;
		}
		
		
		String cdsId = null;
		// Each hit is an id, then a big-endian int length and that many key bytes. Only EOF before
		// an id ends the list; EOF inside a hit propagates from readInt or readData as an
		// IOException.
		while(true) {
			try {
			 cdsId = in.readUTF();
			} catch(EOFException e) {
				break;
			}
			int len = in.readInt();
			byte[] data = readData(in, len);
			SingleKey key = new SingleKey();
			// The one-element array lets convertToObject hand back the decoded type along with the
			// value.
			PrimitiveValueType[] temp = new PrimitiveValueType[1];
			key.obj = Converter.convertToObject(data, temp);
			key.type = temp[0];
			
			result.add(new BTreeResult<SingleKey>(cdsId, key));
		}
		in.close();
		return result;
	}
	
	public List<BTreeResult<MultiKey>> rangeQuery(String indexId,List<PrimitiveValueType> fromType,
			List<Object> fromObj,List<PrimitiveValueType> toType, List<Object> toObj) throws IOException{
		HttpURLConnection con = getConnetion();
		
		List<BTreeResult<MultiKey>> result = new ArrayList<BTreeResult<MultiKey>>();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
		out.writeByte(OPERATOR.RANGEQUERY.opNum);
		out.writeUTF(indexId);
		out.writeBoolean(true);
		
		//write type
		byte[] fromdata = Converter.convertToBytes(fromType,fromObj);
		out.writeInt(fromdata.length);
		out.write(fromdata);
		
		byte[] todata = Converter.convertToBytes(toType,toObj);
		out.writeInt(todata.length);
		out.write(todata);
		out.flush();
		out.close();
		
		
		con.connect();
		DataInputStream in = new DataInputStream(new BufferedInputStream(con.getInputStream()));
		
		boolean succ = false;
		try {
			 succ = in.readBoolean();
			 if (!succ) { in.close(); return null; }
		}catch(EOFException e) {
			in.close();
			return null;
		}
		
		String cdsId = null;
		while(true) {
			try {
			 cdsId = in.readUTF();
			} catch(EOFException e) {
				break;
			}
			int len = in.readInt();
			byte[] data = readData(in, len);
			MultiKey key = new MultiKey();
			// convertToList appends each decoded type to key.types while returning the values in
			// the same order.
			key.objs = Converter.convertToList(data, key.types);
			
			
			result.add(new BTreeResult<MultiKey>(cdsId, key));
		}
		
		in.close();
		return result;
	}
	
	/**
	 * Reads exactly len bytes in chunks of at most 8192. The buffer starts at min(len, 8192), so a
	 * large declared length does not allocate up front. For example, len 20000 reads 8192, 8192
	 * and 3616, or smaller pieces if read returns less.
	 */
	private static byte[] readData(DataInputStream in, int len) throws IOException {
		if (len < 0) throw new IOException("Invalid data length: " + len);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while (remaining > 0) {
			int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count < 0) throw new EOFException();
			buf.write(chunk, 0, count);
			remaining -= count;
		}
		return buf.toByteArray();
	}
}
