/*
 * Exercises RedisService against a live Redis reached through the ShardedJedisPool, inside a full
 * Spring context. A single test runs in order through plain and timed values, single-login tokens,
 * user info, action roles, SM2 keys kept per ticket, pattern-based key lookup and deletion, and
 * attempt counting by IP. Keys start with "rules" and IDs carry System.nanoTime(), so repeated
 * runs do not collide, and the last lines delete what the test created.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * RedisService 的测试（真实Redis）：令牌单点登录、用户信息、角色、键、防暴力破解、SM2密钥
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class RedisServiceTest {

	@Autowired
	RedisService redis;
	@Autowired
	ShardedJedisPool pool;

	/**
	 * Reads the TTL straight from Redis, bypassing RedisService; Redis reports -1 for a key with
	 * no expiry.
	 */
	long ttl(String key) {
		try (ShardedJedis j = pool.getResource()) {
			return j.ttl(key);
		}
	}

	@Test
	void tokensAndCache() throws Exception {
		// 无时限的set不过期
		assertTrue(redis.set("rules.k", "v"));
		assertEquals("v", redis.get("rules.k"));
		// A set without a lifetime must leave the key without expiry.
		assertEquals(-1L, ttl("rules.k"));
		assertTrue(redis.set("rules.k", "v", 100));
		assertTrue(ttl("rules.k") > 0);
		// 单点登录：后一次登录使前一个令牌失效
		String uid = "rulesUser" + System.nanoTime();
		String u1 = redis.newToken(uid, "rulesCert").get("token");
		assertEquals(uid, redis.verifyToken(u1).get("userId"));
		// Issuing a second token for the same user makes the first one fail verification.
		String u2 = redis.newToken(uid, "rulesCert").get("token");
		assertNull(redis.verifyToken(u1));
		assertNotNull(redis.verifyToken(u2));
		redis.clearToken(Map.of("token", u2));
		assertNull(redis.verifyToken(u2));
		// 用户信息与角色
		redis.setUserInfo(Map.of("userId", uid, "userName", "规则"));
		assertEquals("规则", redis.getUserInfo(uid).get("userName"));
		assertNull(redis.getUserInfo("rulesNobody"));
		// A role that does not exist yields "", while an existing role without that action yields
		// null.
		assertEquals("", redis.getActionRole("rulesNoRole", "act"));
		redis.setActionRole("rulesRole", Map.of("act", "1"));
		assertNull(redis.getActionRole("rulesRole", "other"));
		assertEquals("1", redis.getActionRole("rulesRole", "act"));
		// SM2：按票据或公钥都取得同一私钥
		String pubk = redis.getSm2PubKey("rulesTicket", 60);
		String prik = redis.getSm2PriKey("rulesTicket");
		assertNotNull(prik);
		assertEquals(prik, redis.getSm2PriKey(pubk));
		redis.del("k." + pubk);
		// 按模式查删键
		redis.set("rules.d.1", "1");
		redis.hset("rules.d.2", "f", "2", 60);
		// The pattern matches both the string key and the hash key.
		assertEquals(2, redis.getKeys("rules.d.*").size());
		assertTrue(redis.delKeys("rules.d.*"));
		assertTrue(redis.getKeys("rules.d.*").isEmpty());
		// delKeys returns false once nothing matches the pattern.
		assertFalse(redis.delKeys("rules.d.*"));
		// 防暴力破解：默认1分钟内第11次被拒，且保持拒绝
		String ip = "rules" + System.nanoTime();
		// Ten attempts pass; after them, the counter key "d."+ip must live longer than the
		// one-minute window but at most 1800 seconds.
		for (int i = 0; i < 10; i++) assertFalse(redis.isBlocked(ip));
		long left = ttl("d." + ip);
		assertTrue(left > 60 && left <= 1800);
		assertTrue(redis.isBlocked(ip));
		assertTrue(redis.isBlocked(ip));
		// 时间窗以秒计：1秒内第4次被拒
		ip += "s";
		// With {1, 3} the window is one second and three attempts pass, so the fourth attempt,
		// made after 100 ms and still inside the window, is refused.
		for (int i = 0; i < 3; i++) assertFalse(redis.isBlocked(ip, new int[] { 1, 3 }));
		Thread.sleep(100);
		assertTrue(redis.isBlocked(ip, new int[] { 1, 3 }));
		redis.del("t." + u1);
		redis.del("rules.k");
		// Removes leftover keys such as the "d." counters through the one-character-prefix
		// pattern; at least one such key still exists, so the result is true.
		assertTrue(redis.delKeys("?.rules*"));
	}
}
