/*
 * Starts one ImportThread with id 0 on a fixed local source file and returns. "finished" is
 * printed right after the thread starts, not when the import ends.
 */
package udms.core.DIndex.index;

import java.io.File;

public class ImportSogo {

	public static void main(String[] args) {
		try {
			String dataDir = "D:\\DIndex\\Source\\SogouT.011.txt";
			File file = new File(dataDir);
			Thread th = new ImportThread(0, file.getAbsolutePath());
			th.start();
			System.out.println("finished");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
