/*
 * Runs JUnit checks of CTSGroupMapper against one memcached server, reading and writing that
 * server directly to see what the mapper did. setUp builds a fresh client and flushes the server,
 * so every test starts empty, and tearDown shuts the client down. Each test builds mappers with
 * arguments 0, 1 or 2. With 1, search returns stored data, update adds to a stored set, and delete
 * and clearAll remove entries. The other arguments are asserted to return null and leave the
 * server unchanged.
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

import udms.core.search.impl.CTSGroupMapper;

public class TestCTSGroupMapper{
	private MemcachedClient client;
	
	@Before
	public void setUp() throws Exception {
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(
				AddrUtil.getAddresses("172.20.1.1:11213"));
		this.client = builder.build();
		// The null asserts below depend on this flush leaving no keys from earlier tests.
		this.client.flushAll();
	}	

	@After
	public void tearDown() throws Exception {
		client.shutdown();
	}

	@Test
	public void testSearch() {
		Set<String> data = new HashSet<String>();
		data.add("a1");
		data.add("a2");
		
		try {
			// An expiry of 0 makes the entry never expire.
			this.client.set("a", 0, data);
			
			CTSGroupMapper ctsMapper = new CTSGroupMapper(0); 
			// Key a holds data, yet a mapper built with 0 still returns null.
			Assert.assertNull(ctsMapper.search("a"));
			
			ctsMapper = new CTSGroupMapper(0);
			Assert.assertNull(ctsMapper.search("a"));
			
			ctsMapper = new CTSGroupMapper(1);
			// Flushing first means this null shows a missing key under argument 1, not a blocked
			// lookup.
			this.client.flushAll();
			Assert.assertNull(ctsMapper.search("a"));
			
			this.client.set("a", 0, data);
			// After the set, argument 1 returns a set equal to data.
			Assert.assertEquals(data, ctsMapper.search("a"));
			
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
	public void testUpdate() {
		Set<String> rs;
		
		try {
			CTSGroupMapper ctsMapper = new CTSGroupMapper(0); 
			ctsMapper.update("a", "aaa");
			// Each 100 ms pause comes before the direct read, so the assert sees the server after
			// the mapper call has had time to take effect.
			Thread.sleep(100);
			Assert.assertNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(2);
			ctsMapper.update("a", "aaa");
			Thread.sleep(100);
			Assert.assertNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(1);
			ctsMapper.update("a", "aaa");
			Thread.sleep(100);
			// The stored value must be a Set<String>, or the cast throws and the test fails.
			rs = (Set<String>) this.client.get("a");
			Assert.assertEquals((long)1, (long)rs.size());
			Assert.assertEquals(true, rs.contains("aaa"));
			
			// A second value for the same key is added to the stored set rather than replacing it,
			// giving size 2.
			ctsMapper.update("a", "bbb");
			Thread.sleep(100);
			rs = (Set<String>) this.client.get("a");
			Assert.assertEquals((long)2, (long)rs.size());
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
			// add stores only when the key is absent, which holds after the flush.
			this.client.add("a", 0, data);
			
			CTSGroupMapper ctsMapper = new CTSGroupMapper(0);
			ctsMapper.delete("a");
			Thread.sleep(100);
			Assert.assertNotNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(0);
			ctsMapper.delete("a");
			Thread.sleep(100);
			Assert.assertNotNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(1);
			ctsMapper.delete("a");
			Thread.sleep(100);
			// Only argument 1 removes the key.
			Assert.assertNull(this.client.get("a"));
			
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
			this.client.add("a", 0, data);
			
			CTSGroupMapper ctsMapper = new CTSGroupMapper(0);
			ctsMapper.clearAll();
			Thread.sleep(100);
			Assert.assertNotNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(2);
			ctsMapper.clearAll();
			Thread.sleep(100);
			Assert.assertNotNull(this.client.get("a"));
			
			ctsMapper = new CTSGroupMapper(1);
			ctsMapper.clearAll();
			Thread.sleep(100);
			// Argument 1 clears the whole server, so key a is gone.
			Assert.assertNull(this.client.get("a"));
			
		} catch (IOException e) {
			// Any client exception fails the test with no message.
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
