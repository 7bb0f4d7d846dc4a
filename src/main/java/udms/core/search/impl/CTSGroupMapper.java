/*
 * Keeps a set of strings in memcached for each key. update reads a key's set, adds one value and
 * writes the set back; search returns the stored set. Each constructor takes or reads a type, and
 * only type 1 builds a client. With any other type every method does nothing and search returns
 * null. Subclasses pass a different serverKey to read another server setting.
 */
package udms.core.search.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;

import udms.core.utils.Md5Util;

public class CTSGroupMapper {
	
	Logger log = Logger.getLogger(CTSGroupMapper.class);
	
	private int type;
	private MemcachedClient memcachedClient;
	private int waittime;
	
	/**
	 * With type 1, reads the server address and wait time from conf/memcached.properties, resolved
	 * against the working directory, under the ctsmapper.server setting.
	 */
	public CTSGroupMapper(int type) throws IOException{
		this(type, "ctsmapper.server");
	}
	
	/**
	 * serverKey names the setting that holds the server; TableQueryMapper uses its own key.
	 */
	protected CTSGroupMapper(int type, String serverKey) throws IOException{
		this.type = type;
		if(1 == type){
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream("conf/memcached.properties")) {
				prop.load(in);
			}
		
			String server = prop.getProperty(serverKey);
			// The wait time is the get timeout in milliseconds; a missing data.waittime makes
			// parseInt throw NumberFormatException.
			waittime = Integer.parseInt(prop.getProperty("data.waittime"));
			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(server));
			builder.setCommandFactory(new BinaryCommandFactory());
			builder.getConfiguration().setStatisticsServer(false);
			memcachedClient = builder.build();
			memcachedClient.setEnableHeartBeat(false);
			// Serialized values may be up to 512 * 1024 * 1024 = 536870912 bytes, so large sets
			// still pass the transcoder.
			memcachedClient.setTranscoder(new SerializingTranscoder(512 * 1024 * 1024));
			
			log.info("CTSGroupMapper successfully started.");
		}else{
			log.info("Query cache disabled.");
		}
	}
	
	public CTSGroupMapper(Map<String, String> params) throws IOException{
		this(params, "ctsmapper.server");
	}
	
	protected CTSGroupMapper(Map<String, String> params, String serverKey) throws IOException{
		// A missing or non-numeric memcached.type makes parseInt throw before any client is built.
		this.type = Integer.parseInt(params.get("memcached.type"));
		if(1 == type){
			
			String server = params.get(serverKey);
			waittime = Integer.parseInt(params.get("data.waittime"));
			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(server));
			builder.setCommandFactory(new BinaryCommandFactory());
			builder.getConfiguration().setStatisticsServer(false);
			memcachedClient = builder.build();
			memcachedClient.setEnableHeartBeat(false);
			memcachedClient.setTranscoder(new SerializingTranscoder(512 * 1024 * 1024));
			
			log.info("CTSGroupMapper successfully started.");
		}else{
			log.info("Query cache disabled.");
		}
	}
	
	public Set<String> search(String key) {
		Set<String> result = null;
		if(1 == type){
			try {
				// Returns null on a miss, and also on a timeout, interruption or memcached error,
				// which are only logged.
				result = memcachedClient.get(key,waittime);
			} catch (TimeoutException e) {
				log.error(e);
			} catch (InterruptedException e) {
				log.error(e);
			} catch (MemcachedException e) {
				log.error(e);
			}
		}
		return result;
	}
	
	public void update(String key, String value){
		if(1 == type){
			try {

				// Read, add and write back: the whole set is rewritten with expiry 0, so entries
				// stay until deleted or flushed.
				Set<String> result = memcachedClient.get(key,waittime);
				
				if(result == null){
					result = new HashSet<String>();
				}
				
				// Only the value is shortened: 250 or more chars become the MD5 string, while the
				// key is used as given. Length here counts chars, not UTF-8 bytes.
				if(value.length() >= 250) value = Md5Util.getMD5Str(value);
				result.add(value);
				this.memcachedClient.set(key,0,result);
	
			} catch (TimeoutException e) {
				log.debug(e);
			} catch (InterruptedException e) {
				log.debug(e);
			} catch (MemcachedException e) {
				log.debug(e);
			}
		}
	}
	
	public void delete(String key){
		if(1 == type){
			try {
				// No reply is awaited, so a failed delete goes unreported.
				this.memcachedClient.deleteWithNoReply(key);
			}catch (InterruptedException e) {
				log.debug(e);
			} catch (MemcachedException e) {
				log.debug(e);
			}
		}
	}

	public void clearAll(){
		if(1 == type){
			try {
				// Flushes every key on the configured server, not only the sets written here.
				this.memcachedClient.flushAllWithNoReply();	
			}catch (InterruptedException e) {
				log.debug(e);
			} catch (MemcachedException e) {
				log.debug(e);
			}
		}
	}
	
	/**
	 * True only for type 1, the one case in which a client exists.
	 */
	public boolean isEnable(){
		if(1 == type) return true;
		else return false;
	}
	
}
