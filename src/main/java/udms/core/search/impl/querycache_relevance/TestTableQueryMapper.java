/*
 * Exercises TableQueryMapper against a live memcached server, using a second client of its own to
 * seed values and to read back what the mapper wrote. setUp builds that client and flushes the
 * server, so each test starts from an empty cache, and tearDown shuts the client down. Each test
 * runs one mapper operation with constructor arguments 0 and 2 (or 0 twice), then 1, and asserts
 * that only the instance built with 1 reads or changes the cache.
 */
package udms.core.search.impl.querycache_relevance;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import udms.core.search.impl.TableQueryMapper;

public class TestTableQueryMapper {
	private MemcachedClient client = null;
	@Before
	public void setUp() throws Exception {
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses("172.20.1.1:11212"));
		client = builder.build();
		// flushAll empties the whole server, so no test sees keys left behind by an earlier one.
		client.flushAll();
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.shutdown();
			client = null;
		}
	}

	@Test
	public void testSearch() {
		Set<String> data = new HashSet<String>();
		data.add("a1");
		data.add("a2");
		try {
			// An expiry of 0 stores the set with no expiration time.
			client.set("a", 0, data);
			TableQueryMapper tqMapper = new TableQueryMapper(0);
			Assert.assertNull(tqMapper.search("a"));

			client.set("a", 0, data);
			tqMapper = new TableQueryMapper(2);
			// The key is still present here, so this null comes from the mapper itself and not
			// from a cache miss.
			Assert.assertNull(tqMapper.search("a"));
			
			tqMapper = new TableQueryMapper(1);
			// The flush happens after the mapper is built, so its first search is a real miss;
			// re-setting the key then shows the same instance returns the stored value.
			client.flushAll();
			Assert.assertNull(tqMapper.search("a"));
			client.set("a", 0, data);
			// Set equality ignores order, so the HashSet's iteration order of a1 and a2 does not
			// matter.
			Assert.assertEquals(data, tqMapper.search("a"));
		} catch (IOException e) {
			// Every checked failure from the client or from sleep becomes a bare test failure, and
			// the exception itself is dropped.
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
		
	}

	@Test
	public void testUpdate() {
		try {
			
			TableQueryMapper tqMapper = new TableQueryMapper(0);
			tqMapper.update("a", "aaa");
			// Waits 100 ms before reading the key back through the test's own client.
			Thread.sleep(100);
			Assert.assertNull(client.get("a"));

			tqMapper = new TableQueryMapper(2);
			tqMapper.update("a", "aaa");
			Thread.sleep(100);
			Assert.assertNull(client.get("a"));
			
			tqMapper = new TableQueryMapper(1);
			tqMapper.update("a", "aaa");
			Thread.sleep(100);
			// The cast assumes the mapper stores a Set of strings under the key; after the first
			// update it holds exactly "aaa".
			Set<String> rs = (Set<String>) client.get("a");
			Assert.assertEquals(1, rs.size());
			Assert.assertEquals(true, rs.contains("aaa"));
			
			// A second value for the same key is added to the stored set instead of replacing it,
			// so the size goes from 1 to 2.
			tqMapper.update("a", "bbb");
			Thread.sleep(100);
			rs = (Set<String>) client.get("a");
			Assert.assertEquals(2, rs.size());
			Assert.assertEquals(true, rs.contains("aaa"));
			Assert.assertEquals(true, rs.contains("bbb"));
			
		} catch (IOException e) {
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
	}

	@Test
	public void testDelete() {
		List<String> data = new LinkedList<String>();
		data.add("a1");
		data.add("a2");
		try {
			// add stores only when the key is absent, which setUp's flush guarantees.
			client.add("a", 0, data);
			TableQueryMapper tqMapper = new TableQueryMapper(0);
			tqMapper.delete("a");
			Thread.sleep(100);
			// The mapper built with 0 leaves the seeded key in place.
			Assert.assertNotNull(client.get("a"));
			
			tqMapper = new TableQueryMapper(0);
			tqMapper.delete("a");
			Thread.sleep(100);
			Assert.assertNotNull(client.get("a"));


			tqMapper = new TableQueryMapper(1);
			tqMapper.delete("a");
			Thread.sleep(100);
			// Only the mapper built with 1 removes the key.
			Assert.assertNull(client.get("a"));
			
		} catch (IOException e) {
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
	}

	@Test
	public void testClearAll() {
		List<String> data = new LinkedList<String>();
		data.add("a1");
		data.add("a2");
		try {
			client.add("a", 0, data);
			TableQueryMapper tqMapper = new TableQueryMapper(0);
			tqMapper.clearAll();
			Thread.sleep(100);
			Assert.assertNotNull(client.get("a"));

			tqMapper = new TableQueryMapper(0);
			tqMapper.clearAll();
			Thread.sleep(100);
			Assert.assertNotNull(client.get("a"));
			
			tqMapper = new TableQueryMapper(1);
			tqMapper.clearAll();
			Thread.sleep(100);
			// clearAll through the mapper built with 1 removes the key seeded at the start of the
			// test.
			Assert.assertNull(client.get("a"));
		} catch (IOException e) {
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
	}
}
