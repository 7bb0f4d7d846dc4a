/*
 * Runs JUnit checks of QueryCacheImpl against three memcached servers that one client addresses
 * together, reading and writing them directly. setUp flushes all servers and tearDown closes the
 * client. Mappers built with 0 are asserted to ignore reads and writes. Those built with 1 or 2
 * read through, but only 1 deletes and clears, and an insert under 2 expires within a minute.
 * Several tests sleep 5 or 30 seconds to check expiry, so they take well over a minute in total,
 * and two bulk tests write 10,000 and 100,000 entries.
 */
package udms.core.search.impl.querycache_relevance;

import java.io.IOException;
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

import udms.core.search.impl.QueryCacheImpl;

public class TestQueryCacheImpl {
	private MemcachedClient client;

	@Before
	public void setUp() throws Exception {
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(
				AddrUtil.getAddresses("172.20.1.1:11211 172.20.1.1:11212 172.20.1.1:11213"),
				new int[] {1, 1, 1});
		this.client = builder.build();
		this.client.flushAll();
	}

	@After
	public void tearDown() throws Exception {
		client.shutdown();
	}

	@Test
	public void testSearch() {
		try {
			this.client.set("a", 0, "aaa");

			QueryCacheImpl querycache = new QueryCacheImpl(0);
			// Argument 0 returns null even though key a is stored.
			Assert.assertNull(querycache.search("a"));

			querycache = new QueryCacheImpl(1);
			Assert.assertEquals("aaa", querycache.search("a"));
			
			// The expiry of 10 seconds makes b readable after the first 5 s pause and gone after
			// the second.
			this.client.set("b", 10, "bbb");
			Assert.assertEquals("bbb", querycache.search("b"));

			Thread.sleep(5000);

			Assert.assertEquals("bbb", querycache.search("b")); 

			Thread.sleep(5000);

			Assert.assertNull(querycache.search("b")); 
			
			// Argument 2 reads through as well and sees the same expiry.
			querycache = new QueryCacheImpl(2);
			Assert.assertEquals("aaa", querycache.search("a"));
			
			// b is stored again because it expired above.
			this.client.set("b", 10, "bbb");
			Assert.assertEquals("bbb", querycache.search("b"));

			Thread.sleep(5000);

			Assert.assertEquals("bbb", querycache.search("b"));

			Thread.sleep(5000);

			Assert.assertNull(querycache.search("b"));
			
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		} catch (IOException e) {
			Assert.fail();
		}
	}

	@Test
	public void testInsert() {
		
		try {

			QueryCacheImpl querycache = new QueryCacheImpl(0);
			querycache.insert("a", "aaa");
			Thread.sleep(100);
			// Argument 0 writes nothing to the server.
			Assert.assertNull(this.client.get("a"));

			querycache = new QueryCacheImpl(1);
			querycache.insert("a", "aaa");
			Thread.sleep(100);
			Assert.assertEquals("aaa", this.client.get("a"));
			
			Thread.sleep(30 * 1000);
			// Under argument 1 the value is still present about 60 s after insert, so it does not
			// expire within that time.
			Assert.assertEquals("aaa", this.client.get("a"));
			
			Thread.sleep(30 * 1000);
			Assert.assertEquals("aaa", this.client.get("a"));
			
			querycache = new QueryCacheImpl(2);
			querycache.insert("a", "aaa");
			Thread.sleep(100);
			Assert.assertEquals("aaa", this.client.get("a"));
			
			Thread.sleep(30 * 1000);
			// Under argument 2 the value survives 30 s but is gone by 60 s.
			Assert.assertEquals("aaa", this.client.get("a"));
			
			Thread.sleep(30 * 1000);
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
	public void testDelete() {		
		try {
			this.client.add("a", 0, "aaa");
			
			QueryCacheImpl querycache = new QueryCacheImpl(0);
			querycache.delete("a");
			Thread.sleep(100);
			Assert.assertEquals("aaa", this.client.get("a"));

			// a still exists, so this add stores nothing and the value stays aaa.
			this.client.add("a", 0, "aaa");
			
			querycache = new QueryCacheImpl(2);
			querycache.delete("a");
			Thread.sleep(100);
			// Argument 2 does not delete.
			Assert.assertEquals("aaa", this.client.get("a"));
			
			querycache = new QueryCacheImpl(1);
			querycache.delete("a");
			Thread.sleep(100);			
			// Only argument 1 removes the key.
			Assert.assertNull(this.client.get("a"));
			
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		} catch (IOException e) {
			Assert.fail();
		}
	}
	
	@Test
	public void testClearAll() {
		try {
			QueryCacheImpl querycache = new QueryCacheImpl(0);
			
			this.client.add("a", 0, "aaa");
			querycache.clearAll();
			Thread.sleep(100);
			Assert.assertEquals("aaa", this.client.get("a"));

			// Key a is still stored from the add above, so this null shows the clear worked.
			querycache = new QueryCacheImpl(1);
			querycache.clearAll();
			Thread.sleep(100);
			Assert.assertNull(this.client.get("a"));
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		} catch (IOException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSearch_10000data() {
		try {
			QueryCacheImpl querycache = new QueryCacheImpl(1);

			for (int i = 0; i < 10000; i++) {
				// The numeric suffix makes each of the 10,000 keys and values distinct.
				querycache.insert("slfjaslkjfewljg;aasdfwe" + i, "agjka;sfjwe" + i);
			}

			// All entries are checked after a single 500 ms pause, so any write not yet on the
			// server fails the assert.
			Thread.sleep(500);

			for (int i = 0; i < 10000; i++) {
				Assert.assertEquals("agjka;sfjwe" + i, 
									this.client.get("slfjaslkjfewljg;aasdfwe" + i));
			}
		} catch (IOException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSearch_100000data() {
		try {
			QueryCacheImpl querycache = new QueryCacheImpl(1);

			// The same check at 100,000 entries: one wrong or missing value fails the test.
			for (int i = 0; i < 100000; i++) {
				querycache.insert("slfjaslkjfewljg;aasdfwe" + i, "agjka;sfjwe" + i);
			}

			Thread.sleep(500);

			for (int i = 0; i < 100000; i++) {
				Assert.assertEquals("agjka;sfjwe" + i, 
									this.client.get("slfjaslkjfewljg;aasdfwe" + i));
			}
		} catch (IOException e) {
			Assert.fail();
		} catch (InterruptedException e) {
			Assert.fail();
		} catch (TimeoutException e) {
			Assert.fail();
		} catch (MemcachedException e) {
			Assert.fail();
		}
	}

}
