/*
 * Stand-in for the monitor receiver that the collectors (DataCollectorImpl, MasterDataCollector) send
 * to; the real one is not part of this tree. An Avro HTTP responder for scripts/Data.avpr: it logs
 * each emit and emitTask request and appends it, as one line of JSON, to the file given.
 * Run: java -cp <classpath> stubs/MonitorReceiver.java <Data.avpr> <port> <received file>
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.avro.Protocol;
import org.apache.avro.ipc.HttpServer;
import org.apache.avro.ipc.generic.GenericResponder;

public class MonitorReceiver extends GenericResponder {

    private final File received;

    public MonitorReceiver(Protocol protocol, File received) {
        super(protocol);
        this.received = received;
    }

    @Override
    public synchronized Object respond(Protocol.Message message, Object request) throws IOException {
        String line = "{\"message\": \"" + message.getName() + "\", \"request\": " + request + "}";
        System.out.println(line);
        try (FileWriter out = new FileWriter(received, true)) {
            out.write(line + "\n");
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        Protocol protocol = Protocol.parse(new File(args[0]));
        HttpServer server = new HttpServer(new MonitorReceiver(protocol, new File(args[2])), Integer.parseInt(args[1]));
        server.start();
        server.join();
    }
}
