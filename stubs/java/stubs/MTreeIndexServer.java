package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import Jama.Matrix;
import udms.core.search.impl.mtree_relevance.DistanceFunction;
import udms.core.search.impl.mtree_relevance.MTreeEnum;

/**
 * Stand-in for the M-tree index HTTP server that MtreeClient calls (plugin property
 * mtree.index.url; requests are POSTed to <url>/update). No package provides that server. This one
 * keeps, per index id, the vector of each CDS id in memory and answers PING(0), ADD(1) and kNN(4)
 * by a linear scan with the distance function named by its MTreeEnum code, nearest first. Vectors
 * (double[]) are compared as one-row matrices, the form the registered distance functions take.
 * Needs the project classes on the class path.
 * Run (it is built into target/classes): java -cp target/classes:<deps> stubs.MTreeIndexServer [port]
 */
public class MTreeIndexServer implements HttpHandler {
	/** index id -> (cds id -> value) */
	private final Map<String, Map<String, Object>> indexes = new ConcurrentHashMap<String, Map<String, Object>>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MTreeIndexServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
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
				int type = in.readUnsignedByte();
				in.readUnsignedByte();
				Map<String, Object> index = indexes.get(indexId);
				if (index == null) {
					indexes.put(indexId, index = new ConcurrentHashMap<String, Object>());
				}
				index.put(cdsId, value(type, in));
				out.writeBoolean(true);
			} else if (op == 4) {
				String indexId = in.readUTF();
				int type = in.readUnsignedByte();
				final DistanceFunction df = MTreeEnum.getDistanceFunction(in.readUnsignedByte());
				int k = in.readInt();
				final Object query = value(type, in);
				final Map<String, Object> index = indexes.containsKey(indexId) ? indexes.get(indexId)
						: new ConcurrentHashMap<String, Object>();
				final Map<String, Double> distances = new ConcurrentHashMap<String, Double>();
				for (Map.Entry<String, Object> entry : index.entrySet()) {
					distances.put(entry.getKey(), df.getDistance(query, entry.getValue()));
				}
				List<String> ids = new ArrayList<String>(distances.keySet());
				Collections.sort(ids, new Comparator<String>() {
					public int compare(String a, String b) {
						return distances.get(a).compareTo(distances.get(b));
					}
				});
				out.writeBoolean(true);
				for (String id : ids.subList(0, Math.min(k, ids.size()))) {
					out.writeUTF(id);
					out.writeDouble(distances.get(id));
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

	private static Object value(int type, DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		Object value = MTreeEnum.getPrimitiveValueType(type).fromBytes(data);
		return value instanceof double[] ? new Matrix(new double[][] { (double[]) value }) : value;
	}
}
