package udms.core.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the shell scripts the collectors and the cluster director use.
 */
public class CollectorUtils {

	/**
	 * Runs script with sh and the given arguments, waits for it, and returns the lines it printed
	 * on standard output.
	 */
	public static List<String> runShell(String script, String... args) throws IOException,
			InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add("sh");
		command.add(script);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
		process.waitFor();
		return lines;
	}
}
