/*
 * Keeps login sessions, cached user and role data, per-IP attempt counters and SM2 key pairs in
 * sharded Redis, each under its own key prefix (t., k., u., r., d., a.). The higher-level methods
 * are built on generic wrappers such as set, hmset, hmget and expire. Each wrapper borrows its own
 * pooled connection and gives it back in a finally block. Most wrappers log errors and return
 * false or null instead of throwing. Reads of tokens, roles and users first call expire, which
 * both tests that the key exists and renews its lifetime, so active entries keep living and idle
 * ones lapse.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {
	private static Logger LOG = LoggerFactory.getLogger(RedisService.class);
	/**
	 * Each call takes one connection from this pool. Nested calls, such as hmset calling expire,
	 * take a second one.
	 */
	@Autowired
	private ShardedJedisPool jedisPool;
	
	/**
	 * With multi-login off, a user has only one valid token, tracked by the k.userId pointer.
	 */
	private boolean singleUser(){
		return !ConfUtil.IS_MULTI_LOGIN;
	}
	/**
	 * The hash is written while userId is still plain. Redis keeps that plain copy, and only the
	 * returned map has userId replaced by its SM4 encryption under spec.
	 */
	public Map<String, String> newToken(String userId, String spec){

		Map<String, String> token = new HashMap<>();
		token.put("certId", spec);
		token.put("userId", userId);
		token.put("token", Digest.uuid8());
		this.setToken(token);
		token.put("userId", Digest.sm4Encrypt(userId, spec));
		return token;
	}
	/**
	 * In single-login mode, k.userId is overwritten with the newest uuid, so verifyToken rejects
	 * any older token of the same user.
	 */
	public void setToken(Map<String, String> token){
		String uuid = token.get("token");
		this.hmset("t."+uuid, token, ConfUtil.CACHE_TIME);
		if(singleUser()){
			String userId = token.get("userId");
			this.set("k."+userId, uuid, ConfUtil.CACHE_TIME);
		}
	}
	/**
	 * Only the token hash is deleted; a k.userId pointer is left to expire on its own.
	 */
	public void clearToken(Map<String, String> token){
		LOG.debug("clearToken..."+token);
		this.del("t."+token.get("token"));
	}
	@Deprecated
	public Map<String, String> verifyToken(Map<String, String> cookies){
		String uuid = cookies.get("token");
		return this.verifyToken(uuid);
	}
	/**
	 * Returns the token hash only if it exists. Its TTL is renewed on each success. In
	 * single-login mode, k.userId must also still point to this uuid, and that pointer is renewed
	 * as well. Otherwise it returns null.
	 */
	public Map<String, String> verifyToken(String uuid){
		String tid = "t."+uuid;
		Map<String, String> token = this.hmget(tid);
		if(token!=null&&this.expire(tid)){
			if(!singleUser())return token;
			String uid = "k."+token.get("userId");
			if(uuid.equals(this.get(uid))&&this.expire(uid)){
				return token;
			}
			LOG.debug("> verifyToken...uuid="+uuid);
			LOG.debug("> verifyToken...userId="+uid);
		}
		return null;
	}
	public void setActionRole(String key, Map<String, String> actMap){
		this.hmset("r."+key, actMap, ConfUtil.CACHE_TIME);
	}
	public String getActionRole(String key, String act){
		key = "r."+key;
		// A missing role key gives an empty string, but a present key without that action gives
		// null from hget.
		return this.expire(key) ? this.hget(key, act) : "";
	}
	public void setUserInfo(Map<String, String> user){
		String uid = "u."+user.get("userId");
		this.hmset(uid, user, ConfUtil.CACHE_TIME);
	}
	public Map<String, String> getUserInfo(Object userId){
		String rdsKey = "u."+userId;
		// Same as hmget, but the expire call renews the entry and gives null once it has lapsed.
		return this.expire(rdsKey) ? this.hmget(rdsKey) : null;
	}
	public boolean set(String key, String val) {
		return this.set(key, val, 0);
	}
	/**
	 * A sec of zero or less stores the value with no expiry. Any failure returns false.
	 */
	public boolean set(String key, String val, int sec) {

		LOG.debug("set..."+key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			if (sec > 0) jedis.setex(key, sec, val);
			else jedis.set(key, val);
		} catch (Exception e) {
			result = false;
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	public boolean hmset(String key, Map<String, String> map) {
		return this.hmset(key, map, 0);
	}
	/**
	 * The TTL is set by a separate expire call after the write, so a failure between the two can
	 * leave the hash without an expiry.
	 */
	public boolean hmset(String key, Map<String, String> map, int sec) {

		LOG.debug("hmset..."+key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			jedis.hmset(key, map);
			if (sec > 0) this.expire(key, sec);
		} catch (Exception e) {
			result = false;
			LOG.error("->hmset..." + e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	public Map<String, String> hmget(String key) {

		LOG.debug("hmget..."+key);
		Map<String, String> result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.hgetAll(key);
			// An empty hash is turned into null, so callers test for null alone to find a missing
			// key.
			if (result != null && result.isEmpty()) {
				result = null;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	public String hget(String key, String field) {
		
		LOG.debug("hget..."+key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.hget(key, field);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	public boolean hset(String key, String field, String val) {
		return this.hset(key, field, val, 0);
	}
	public boolean hset(String key, String field, String val, int sec) {
		
		LOG.debug("hset..."+key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			jedis.hset(key, field, val);
			if (sec > 0) this.expire(key, sec);
		} catch (Exception e) {
			result = false;
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	public String get(String key) {
		
		LOG.debug("get..."+key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.get(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return result;
	}
	/**
	 * KEYS is run on every shard and the results are merged, because each shard holds only part of
	 * the keyspace.
	 */
	public List<String> getKeys(String pattern) {
	   ShardedJedis jedis = jedisPool.getResource();
	   List<String> keyList = new ArrayList<>();
	   try {
		   Collection<Jedis> allShards = jedis.getAllShards();
		   for (Jedis j: allShards) {
			   Set<String> set = j.keys(pattern);
			   keyList.addAll(set);
		   }
	   } finally {
		   this.close(jedis);
	   }
	   return keyList;
	}
	public boolean del(
		String key
	) {
		Long count = 0L;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			count = jedis.del(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return count > 0L;
	}
	/**
	 * Keys are found shard by shard, then deleted through the sharded client, which routes each
	 * key to its own shard. It returns true if at least one key was removed.
	 */
	public boolean delKeys(String pattern) {
	   ShardedJedis jedis = jedisPool.getResource();
	   Long count = 0L;
	   try {
		   Collection<Jedis> allShards = jedis.getAllShards();
		   for (Jedis j: allShards) {
			   Set<String> set = j.keys(pattern);
			   for(String key: set) {
				   count += jedis.del(key);
			   }
		   }
	   } finally {
		   this.close(jedis);
	   }
	   return count > 0L;
	}
	public boolean delKeys(List<String> keyList) {
	   ShardedJedis jedis = jedisPool.getResource();
	   Long count = 0L;
	   try {
		   for(String key: keyList) {
			   count += jedis.del(key);
		   }
	   } finally {
		   this.close(jedis);
	   }
	   return count > 0L;
	}
	public boolean hdel(
		String key,
		String... fields
	) {
		Long count = 0L;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			count = jedis.hdel(key, fields);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			this.close(jedis);
		}
		return count > 0L;
	}
	public boolean exists(
		String key
	) {
		ShardedJedis jedis = jedisPool.getResource();
		try {
			return jedis.exists(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return false;
		} finally {
			this.close(jedis);
		}
	}
	public boolean expire(String key) {

		return this.expire(key, ConfUtil.CACHE_TIME);
	}
	/**
	 * EXPIRE returns 1 only when the key exists, so true means the key was present and its timeout
	 * was reset.
	 */
	public boolean expire(
		String key,
		int sec
	) {
		long result = 0L;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.expire(key, sec);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			e.printStackTrace();
		} finally {
			this.close(jedis);
		}
		return result>0L;
	}
	/**
	 * Closing a pooled ShardedJedis returns it to the pool.
	 */
	private void close(ShardedJedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}
	////////////////防机器人暴力破解////////////////////
	
	public boolean isBlocked(String ip) {
		// Read as two windows and two limits: 10 attempts within 60 seconds, or 50 within 1800
		// seconds. The last window, 1800, is also the lock time.
		int[] num = {
			60, 1800, 10, 50,
		};
		return this.isBlocked(ip, num);
	}
	/**
	 * num holds windows in seconds in its first half and limits in its second half. A stored time
	 * list, oldest first, is checked against it. When too many times fall in a window, the IP is
	 * locked. Otherwise the current time is added.
	 */
	public boolean isBlocked(String ip, int[] num) {
		String rk = "d."+ip;
		Map<String, String> addr = this.hmget(rk);
		String time = String.valueOf(new Date().getTime());
		int loop = num.length/2;
		if(addr==null) {
			addr = new HashMap<>();
			addr.put("locked", "0");
		}else {
			// A locked IP returns at once without a new write, so the lock lasts exactly the TTL
			// set when it was locked.
			if("1".equals(addr.get("locked"))) return true;
			String[] arr = addr.get("time").split(",");
			int len = arr.length;
			int i = 0;
			for(; i<len; i++) {
				long diff = new Date().getTime() - Long.parseLong(arr[i]);
				// Windows are tried in array order, and the first one holding this time decides.
				// Since the list runs oldest first, len-i counts the times from this one to the
				// newest. Example: 10 stored times all under 60 seconds old gives i=0 and
				// 10-0>=10, so the IP is locked.
				for(int n=0; n<loop; n++) {
					if(diff<num[n]*1000L) {
						if(len-i>=num[n+loop]) {
							addr.put("locked", "1");
							this.hmset(rk, addr, num[loop-1]);
							return true;
						}
						break;
					}
				}
			}
			// Times older than the longest window are dropped; the list stays oldest first.
			for(i=len-1; i>=0; i--) {
				if(new Date().getTime()-Long.parseLong(arr[i])<num[loop-1]*1000L) time = arr[i]+","+time;
			}
		}
		addr.put("time", time);
		// The record expires one longest window after the last attempt, so an IP that stays quiet
		// that long starts clean.
		this.hmset(rk, addr, num[loop-1]);
		return false;
	}
	/**
	 * ----------------------------SM2----------------------------------
	 * */
	public String getSm2PubKey(Object ticket, int sec) {
		// The private key is stored under both the ticket and the public key, with the same TTL.
		Map<String, String> keyPair = Digest.genSm2Pair();
		String pubk = keyPair.get("pubk");
		String prik = keyPair.get("prik");
		this.set("a."+ticket, prik, sec);
		this.set("k."+pubk, prik, sec);
		return pubk;
	}
	/**
	 * Looks up by ticket first, then by public key, so a caller may pass either one.
	 */
	public String getSm2PriKey(Object key) {
		String prik = this.get("a."+key);
		return prik==null?this.get("k."+key):prik;
	}
}
