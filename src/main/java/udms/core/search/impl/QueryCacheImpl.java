/*
 * Caches query results in memcached behind the QueryCache interface. The type set at construction
 * governs every method. Type 0 disables the cache. Type 1 stores entries without expiry and allows
 * delete and clearAll. Other types store entries that expire after the configured minutes, while
 * delete and clearAll do nothing. Every key passes through compressKey, so search, insert and
 * delete address the same stored entry, and update only logs.
 */
package udms.core.search.impl;

import com.google.code.yanf4j.core.impl.StandardSocketOption;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;

import udms.core.search.api.QueryCache;
import udms.core.utils.Md5Util;

public class QueryCacheImpl implements QueryCache {

	/*
	 * Owned variables
	 */
	Logger log = Logger.getLogger(QueryCacheImpl.class);

	/**
	 * With type 0, the client, expiretime and waittime are never set, and every method skips them.
	 */
	private int type;
	private MemcachedClient memcachedClient;
	private int expiretime;
	private int waittime;

	/*
	 * Constructor
	 */
	public QueryCacheImpl(int type) throws IOException {
		this.type = type;
		if(0 == type){
			log.info("Query cache disabled.");
			return;
		}else{
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream("conf/memcached.properties")) {
				prop.load(in);
			}

			String servers = prop.getProperty("memcached.servers");
			// Weights are space-separated and paired with the servers in order; for example, "1 2"
			// gives [1, 2], so the second server is weighted twice the first.
			String[] weights = prop.getProperty("memcached.weights").split(" ");
			int[] weightsInt = new int[weights.length];
			for (int i = 0; i < weightsInt.length; i++) {
				weightsInt[i] = Integer.parseInt(weights[i]);
			}
			// data.expiretime is in minutes; 5 becomes 300 seconds, which is used only when type
			// is neither 0 nor 1.
			expiretime = 60 * Integer.parseInt(prop.getProperty("data.expiretime"));
			waittime = Integer.parseInt(prop.getProperty("data.waittime"));

			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(servers), weightsInt);
			builder.setCommandFactory(new BinaryCommandFactory());
			// Socket buffers are 32 KB for receive and 16 KB for send, and with TCP_NODELAY false,
			// Nagle's algorithm stays on.
			builder.setSocketOption(StandardSocketOption.SO_RCVBUF, 32 * 1024);
			builder.setSocketOption(StandardSocketOption.SO_SNDBUF, 16 * 1024);
			builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false);
			builder.getConfiguration().setStatisticsServer(false);
			memcachedClient = builder.build();
			memcachedClient.setEnableHeartBeat(false);
			// data.maxsize is in megabytes; 4 gives 4 * 1024 * 1024 = 4194304 bytes as the largest
			// value the transcoder accepts.
			memcachedClient.setTranscoder(new SerializingTranscoder(Integer.parseInt(prop.getProperty("data.maxsize")) * 1024 * 1024));
			
			log.info("QueryCacheImpl successfully stated.");	
		}
	}
	
	public QueryCacheImpl(Map<String, String> params) throws IOException {
		// The params map carries the same keys as memcached.properties plus memcached.type; a
		// missing number makes parseInt throw.
		this.type = Integer.parseInt(params.get("memcached.type"));

		if(0 == type){
			log.info("Query cache disabled.");
			return;
		}else{
			String servers = params.get("memcached.servers");
			String[] weights = params.get("memcached.weights").split(" ");
			int[] weightsInt = new int[weights.length];
			for (int i = 0; i < weightsInt.length; i++) {
				weightsInt[i] = Integer.parseInt(weights[i]);
			}
			expiretime = 60 * Integer.parseInt(params.get("data.expiretime"));
			waittime = Integer.parseInt(params.get("data.waittime"));

			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(servers), weightsInt);
			builder.setCommandFactory(new BinaryCommandFactory());
			builder.setSocketOption(StandardSocketOption.SO_RCVBUF, 32 * 1024);
			builder.setSocketOption(StandardSocketOption.SO_SNDBUF, 16 * 1024);
			builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false);
			builder.getConfiguration().setStatisticsServer(false);
			memcachedClient = builder.build();
			memcachedClient.setEnableHeartBeat(false);
			memcachedClient.setTranscoder(new SerializingTranscoder(Integer.parseInt(params.get("data.maxsize")) * 1024 * 1024));
			
			log.info("QueryCacheImpl successfully stated.");	
		}		
	}
	
	/*
	 * Implemented methods
	 */
	@Override
	public Object search(String key) {
		Object result = null;
		if(0 != type){
			try {
				// A miss returns null. A timeout also counts as a miss and is logged at debug
				// level, while other errors are logged at error level.
				result = memcachedClient.get(compressKey(key),waittime);
			} catch (TimeoutException e) {
				log.debug("No result found from cache.");
			} catch (InterruptedException e) {
				log.error(e);
			} catch (MemcachedException e) {
				log.error(e);
			}
		}
		return result;
	}

	@Override
	public void insert(String key, Object value) {
		if (0 != type) {
			try {
				// Type 1 stores with expiry 0, meaning no expiry; other enabled types use
				// expiretime seconds. No reply is awaited.
				this.memcachedClient.setWithNoReply(compressKey(key), (type == 1 ? 0 : expiretime), value);
			} catch (InterruptedException e) {
				log.error(e);
			} catch (MemcachedException e) {
				log.error(e);
			}
		}
	}

	@Override
	public void update(String key, Object value) {
		// To replace an entry, call insert instead, since its set overwrites the key.
		log.error("Does not support UPDATE!");
		return;
	}

	@Override
	public void delete(String key) {
		// Only type 1 deletes; other enabled types skip the call.
		if (1 == type) {
			try {
				this.memcachedClient.deleteWithNoReply(compressKey(key));
			} catch (InterruptedException e) {
				log.error(e);
			} catch (MemcachedException e) {
				log.error(e);
			}
		}
	}

	@Override
	public void clearAll() {
		if (1 == type) {
			try {
				// Flushes every key on all configured servers, including keys this cache never
				// wrote.
				this.memcachedClient.flushAllWithNoReply();
			} catch (InterruptedException e) {
				log.error(e);
			} catch (MemcachedException e) {
				log.error(e);
			}
		}
	}

	@Override
	public boolean isEnable() {
		// True for any type but 0, including expiring caches.
		if(0 != type) return true;
		else return false;
	}
	
	private String compressKey(String key) {
		// Memcached keys are limited to 250 bytes; keys of 250 bytes or more in UTF-8 become their
		// MD5 string.
		if(key.getBytes(Charset.forName("UTF-8")).length >= 250){
			// The same long key always yields the same hash, so its entry can still be found. For
			// example, a 300-byte key is hashed, while a 100-byte key is kept as is.
			return Md5Util.getMD5Str(key);
		}else{
			return key;
		}
	}
}
