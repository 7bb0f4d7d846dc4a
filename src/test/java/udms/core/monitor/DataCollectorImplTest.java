package udms.core.monitor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class DataCollectorImplTest {

    private static final File RECEIVED = new File(System.getProperty("udms.hosts.dir", "/tmp/udms-hosts"),
            "monitor-received.txt");

    @Test
    public void nodeDataReachesTheReceiverWithThisMachinesFigures() throws Exception {
        // Lines stamped before this time come from earlier runs and are ignored.
        long since = System.currentTimeMillis();
        DataCollectorImpl collector = new DataCollectorImpl("127.0.0.1", 9097, new FakeSessionManagerImpl());
        collector.setTime(1);
        collector.start();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(500);
            if (RECEIVED.exists()) {
                List<String> lines = Files.readAllLines(RECEIVED.toPath());
                for (String line : lines) {
                    if (line.contains("\"emit\"") && line.contains("\"sessionNum\": 7")
                            && Long.parseLong(line.replaceAll(".*\"time\": (\\d+).*", "$1")) >= since) {
                        // The regex keeps only the digits after the key, so the value can be
                        // parsed as a long.
                        long memTotal = Long.parseLong(line.replaceAll(".*\"memTotal\": (\\d+).*", "$1"));
                        long diskTotal = Long.parseLong(line.replaceAll(".*\"diskTotal\": (\\d+).*", "$1"));
                        assertTrue(memTotal > 0 && diskTotal > 0);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no node data arrived at the receiver");
    }
}
