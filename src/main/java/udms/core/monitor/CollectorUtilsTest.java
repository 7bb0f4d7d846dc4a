/*
 * Runs shell scripts through CollectorUtils.runShell and checks that each output line comes back
 * as one list element, in order. It also checks that the cpu, memory and disk scripts print lines
 * in the same label-and-number layout that DataCollectorImpl parses, and that the parsed values
 * fall in plausible ranges.
 */
package udms.core.monitor;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class CollectorUtilsTest {
	@Test
	public void testRunShell() throws Exception {
		// getResource("") resolves to this class's package directory, so both shellTest scripts
		// must sit next to the compiled class.
		String path = this.getClass().getResource("").getPath();
		String she = "shellTest1.sh";
		String Line1 = "hello";
		List<String> runResult = CollectorUtils.runShell(path + she);
		Assert.assertEquals(Line1,runResult.get(0));
	}
	
	@Test
	public void testRunShell2() throws Exception {
		String path = this.getClass().getResource("").getPath();
		String she = "shellTest2.sh";
		String Line1 = "hello";
		String Line2 = "world";
		List<String> runResult = CollectorUtils.runShell(path + she);
		Assert.assertEquals(Line1,runResult.get(0));
		Assert.assertEquals(Line2,runResult.get(1));
	}

	@Test
	public void testRunCPU() throws Exception {
		List<String> runResult = CollectorUtils.runShell("scripts/cpu.sh");
		Assert.assertTrue(runResult.size()==1);
		String s = runResult.get(0);
		// The text between the first ':' and the first '%' must be a bare integer; a line ending
		// in ":37%" gives 37. Long.parseLong and Integer.parseInt reject surrounding spaces.
		int cpuRatio = Integer.parseInt(s.substring(s.indexOf(':')+1, s.indexOf('%')));
		Assert.assertTrue(cpuRatio>=0&&cpuRatio<=100);
	}
	@Test
	public void testRunMem() throws Exception {
		List<String> runResult = CollectorUtils.runShell("scripts/mem.sh");
		Assert.assertTrue(runResult.size()==2);
		// The first line carries the total and the second the free amount, each number placed
		// between ':' and "kB".
		long memTotal = Long.parseLong(runResult.get(0).substring(runResult.get(0).indexOf(':')+1, runResult.get(0).indexOf("kB")));
		long memFree = Long.parseLong(runResult.get(1).substring(runResult.get(1).indexOf(':')+1, runResult.get(1).indexOf("kB")));
		Assert.assertTrue(memFree>=0);
		// Requires at least 100000 kB of memory in use.
		Assert.assertTrue(memTotal-memFree>=100000);
	}
	@Test
	public void testRunDisk() throws Exception {
		List<String> runResult = CollectorUtils.runShell("scripts/disk.sh");
		Assert.assertTrue(runResult.size()>=1);
		long diskt = 0, disku = 0;
		for (String s : runResult) {
			// Adding 6 and 5 skips the lengths of "Total:" and "Used:". A line "Total:500Used:200"
			// adds 500 to the total and 200 to the used amount, summed over every line.
			diskt += Long.parseLong(s.substring(s.indexOf("Total:")+6, s.indexOf("Used")));
			disku += Long.parseLong(s.substring(s.indexOf("Used:")+5));
		}
		Assert.assertTrue(disku<=diskt);
		Assert.assertTrue(disku>=100000);
	}

}
