/*
 * Speaks a small binary protocol to the m-tree service over HTTP. Each call opens a fresh
 * connection and writes an opcode byte followed by DataOutputStream fields, which makes the
 * request a POST. It then reads a boolean status and any payload. Opcode 0 pings, 1 adds an object
 * and 4 runs a k-nearest-neighbour search. The value-type and distance-function codes come from
 * MTreeEnum.
 */
package udms.core.search.impl.mtree_relevance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

public class MtreeClient {
	private URL url;

	public MtreeClient(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	private HttpURLConnection getConnetion() throws IOException {
		HttpURLConnection con = (HttpURLConnection) this.url.openConnection();
		con.setDoOutput(true);
		con.setDoInput(true);
		// Reads time out after 30 seconds; no connect timeout is set, so the platform default
		// applies.
		con.setReadTimeout(30 * 1000);
		return con;
	}

	public boolean ping() throws IOException {
		HttpURLConnection con = getConnetion();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				con.getOutputStream()));
		out.writeByte(0);
		out.flush();
		out.close();

		con.connect();
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(con.getInputStream()));
		boolean result = in.readBoolean();
		in.close();
		return result;
	}

	public boolean add(String indexId, String cdsId, Object obj,
			PrimitiveValueType pvt, String df) throws IOException {
		HttpURLConnection con = getConnetion();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				con.getOutputStream()));
		out.writeByte(1);
		out.writeUTF(indexId);
		out.writeUTF(cdsId);
		// write(int) sends only the low 8 bits, so codes must stay within 0–255. An unregistered
		// type or function name yields null and throws on unboxing.
		out.write(MTreeEnum.getInteger(pvt));
		out.write(MTreeEnum.getInteger(df));
		byte[] binary = pvt.toBytes(obj);
		// The payload is prefixed with a 4-byte big-endian length so the server knows how many
		// bytes to read.
		out.writeInt(binary.length);
		out.write(binary);
		out.flush();
		out.close();

		con.connect();
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(con.getInputStream()));
		boolean result = in.readBoolean();
		in.close();
		return result;
	}

	public List<MTreeResult> kNN(String indexId, PrimitiveValueType pvt,
			String df, Object obj, int knn) throws IOException {
		HttpURLConnection con = getConnetion();
		List<MTreeResult> result = new ArrayList<MTreeResult>();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				con.getOutputStream()));
		// Field order is opcode, index id, type code, function code, k, length and bytes. Unlike
		// add, there is no cds id, and the server must read the fields in exactly this order.
		out.writeByte(4);
		out.writeUTF(indexId);
		out.write(MTreeEnum.getInteger(pvt));
		out.write(MTreeEnum.getInteger(df));
		out.writeInt(knn);

		byte[] binary = pvt.toBytes(obj);
		out.writeInt(binary.length);
		out.write(binary);
		out.flush();
		out.close();

		con.connect();
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(con.getInputStream()));
		boolean succeed = in.readBoolean();
		// A failure status returns null, not an empty list.
		if (succeed == false) {
			in.close();
			return null;
		}

		String cdsId = null;
		// The response carries no count. Pairs of UTF id and double are read until the stream ends
		// at an id boundary; an end of stream inside a distance throws instead.
		while (true) {
			try {
				cdsId = in.readUTF();
			} catch (EOFException e) {
				break;
			}
			double distance = in.readDouble();
			result.add(new MTreeResult(cdsId, distance));
		}
		in.close();

		return result;
	}

	/**
	 * One search hit: the stored object's id and its distance from the query.
	 */
	public static class MTreeResult {
		public String cdsId;
		public double distance;

		public MTreeResult(String cds, double dis) {
			this.cdsId = cds;
			this.distance = dis;
		}
	}
}
