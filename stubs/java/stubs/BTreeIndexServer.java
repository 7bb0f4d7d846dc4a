package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.search.impl.btree_relevance.Converter;

/**
 * Stand-in for the B-tree index HTTP server that BTreeClient calls (plugin property
 * btree.index.url; requests are POSTed to <url>/update). No package provides that server. This one
 * keeps, per index id, the key of each CDS id in memory and answers the client's binary protocol:
 * PING(0), ADD(1), EQUALQUERY(4) and RANGEQUERY(5, both bounds inclusive), single and multi keys,
 * comparing keys with their PrimitiveValueType. Needs the project classes on the class path.
 * Run (it is built into target/classes): java -cp target/classes:<deps> stubs.BTreeIndexServer [port]
 */
public class BTreeIndexServer implements HttpHandler {
	/** index id -> (cds id -> encoded key) */
	private final Map<String, Map<String, byte[]>> indexes = new ConcurrentHashMap<String, Map<String, byte[]>>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new BTreeIndexServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			byte op = in.readByte();
			if (op == 0) {
				out.writeBoolean(true);
			} else if (op == 1) {
				String indexId = in.readUTF();
				String cdsId = in.readUTF();
				in.readBoolean();
				Map<String, byte[]> index = indexes.get(indexId);
				if (index == null) {
					indexes.put(indexId, index = new ConcurrentHashMap<String, byte[]>());
				}
				index.put(cdsId, read(in));
				out.writeBoolean(true);
			} else if (op == 4 || op == 5) {
				String indexId = in.readUTF();
				in.readBoolean();
				List<Object> from = decode(read(in));
				List<Object> to = op == 4 ? from : decode(read(in));
				out.writeBoolean(true);
				Map<String, byte[]> index = indexes.get(indexId);
				if (index != null) {
					for (Map.Entry<String, byte[]> entry : index.entrySet()) {
						List<Object> key = decode(entry.getValue());
						if (compare(key, from) >= 0 && compare(key, to) <= 0) {
							out.writeUTF(entry.getKey());
							if (op == 5) {
								out.writeInt(entry.getValue().length);
								out.write(entry.getValue());
							}
						}
					}
				}
			} else {
				out.writeBoolean(false);
			}
		} catch (Exception e) {
			bytes.reset();
			out.writeBoolean(false);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	/** Values are stored with their types in the list: type0, value0, type1, value1... */
	private static List<Object> decode(byte[] data) {
		List<PrimitiveValueType> types = new ArrayList<PrimitiveValueType>();
		List<Object> values = Converter.convertToList(data, types);
		List<Object> key = new ArrayList<Object>();
		for (int i = 0; i < types.size(); i++) {
			key.add(types.get(i));
			key.add(values.get(i));
		}
		return key;
	}

	/** Compares part by part with the first key's types; a missing or null part is smallest. */
	private static int compare(List<Object> a, List<Object> b) {
		for (int i = 0; i < Math.min(a.size(), b.size()); i += 2) {
			Object x = a.get(i + 1), y = b.get(i + 1);
			int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((PrimitiveValueType) a.get(i)).compare(x, y);
			if (c != 0) {
				return c;
			}
		}
		return a.size() - b.size();
	}
}
