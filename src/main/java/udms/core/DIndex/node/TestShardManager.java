/*
 * Exercises NodeShardManager against the shard folder named in the mock configuration, checking
 * that the installed-shard map is non-null exactly when that folder can be listed; several cases
 * are empty or fail outright.
 */
package udms.core.DIndex.node;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.util.DIndexConfiguration;

public class TestShardManager {

	private static Logger logger = Logger.getLogger(TestShardManager.class);
	private static NodeShardManager shardManager;
	private static DIndexConfiguration dconf;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		dconf = new DIndexConfiguration(MockConf.DINDEX_PROP);
		// One manager is built once for the class and is shared by all test methods.
		shardManager = new NodeShardManager(dconf.getShardFolder());
	}
	
	@Test
	public void testInstallShard() {
		Map<String, Collection<String>> map = shardManager.getInstalledShards();
		logger.info(map);
		// File.list returns null when the folder does not exist or is not a directory, and in that
		// case the map is expected to be null too.
		if (dconf.getShardFolder().list() != null)
			Assert.assertTrue(map != null);
		else
			Assert.assertTrue(map == null);
	}

	@Test
	public void testUpdateShard() {
	}

	@Test
	public void testUninstallShard() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testGetInstalledShards() {
		Map<String, Collection<String>> map = shardManager.getInstalledShards();
		logger.info(map);
		if (dconf.getShardFolder().list() != null)
			Assert.assertTrue(map != null);
		else
			Assert.assertTrue(map == null);
	}
	

	@Test
	public void testGetShardsFolder() {
		// Only calls the getter; with no assertion, it passes unless the call throws.
		shardManager.getShardsFolder();
	}

	@Test
	public void testGetShardFolder() {
		Assert.fail("Not yet implemented");
	}


}
