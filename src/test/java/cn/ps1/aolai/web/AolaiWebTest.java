/*
 * Runs end-to-end HTTP requests with java.net.http against the app on its random port and checks
 * the status field of each JSON reply. send builds a form of k and jsonstr with an optional token
 * cookie, login seeds user info and a token in Redis, and call sends a logged-in request whose
 * payload is SM4-encrypted with the cert ID. The tests cover third-party keys and SM2 tickets,
 * role and base checks once APP_CODE is set, cert key issue and reply encryption. ConfUtil flags,
 * ACTION and CERT rows and Redis keys are changed inside try blocks and reset in finally.
 */
package cn.ps1.aolai.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ps1.aolai.service.*;
import cn.ps1.aolai.utils.*;
import java.net.URI;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;

/** 请求入口的测试：验签、登录令牌、权限、证书与应答加密（真实HTTP） */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class AolaiWebTest {
	@LocalServerPort int port;
	@Autowired RedisService redis;
	@Autowired AolaiService aolai;
	@Autowired UtilsService utils;
	/**
	 * T asks for the FIELD table's metadata, and APP is the app code used in roles and user maps.
	 */
	static final String T = "{\"table\":\"FIELD\"}", APP = "webApp";

	String send(String path, String k, String json, String token) throws Exception {
		// A null field is left out, so with no k the form starts with "&jsonstr=".
		String form = (k == null ? "" : "k=" + Digest.urlEncode(k)) + (json == null ? "" : "&jsonstr=" + Digest.urlEncode(json));
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		if (token != null) b.header("Cookie", "token=" + token);
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	Object status(String body) {
		return utils.json2Map(body).get("status");
	}

	// 登录：令牌与用户信息，返回{uuid, userId, certId}
	String[] login(String base) {
		// Random suffixes keep user and cert IDs apart between runs.
		String uid = "web.u" + Digest.uuid8(), cert = "web.c" + Digest.uuid8();
		// userDuty and userBase are JSON maps keyed by the app code; with company c1 and duty d1
		// the role key becomes webApp.c1.d1, and base is the bound base ID that later requests
		// must match.
		Map<String, String> user = new HashMap<>(Map.of("userId", uid, "userComp", "c1",
				"userDuty", "{\"" + APP + "\":\"d1\"}", "userBase", "{\"" + APP + "\":\"" + base + "\"}"));
		redis.setUserInfo(user);
		// Returns the token, the user ID and the cert ID in that order, which call and the tests
		// read by index.
		return new String[] { redis.newToken(uid, cert).get("token"), uid, cert };
	}

	String call(String[] u, String json) throws Exception {
		// Logged-in calls send no k; the token goes in the cookie, and the payload is
		// SM4-encrypted with the cert ID as key.
		return send("/getMetaList", null, Digest.sm4Encrypt(json, u[2]), u[0]);
	}

	@Test
	void thirdParty() throws Exception {
		// schema.sql已建FIELD的5行元数据
		Map<String, Object> rs = utils.json2Map(send("/getMetaList", ConfUtil.APP_KEY, T, null));
		// The test expects the five FIELD rows from the seed data in info.
		assertThat(rs.get("status")).isEqualTo("1");
		assertThat((List<?>) rs.get("info")).hasSize(5);
		// ENC_KEY is accepted as k just like APP_KEY.
		assertThat(status(send("/getMetaList", ConfUtil.ENC_KEY, T, null))).isEqualTo("1");
		// SM2：以ticket取公钥加密
		String ticket = "web.t" + Digest.uuid8(), pubk = redis.getSm2PubKey(ticket, 60);
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		SM2Engine sm2 = new SM2Engine();
		sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(x9.getCurve().decodePoint(Hex.decode(pubk)),
				new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH()))));
		byte[] in = T.getBytes(StandardCharsets.UTF_8);
		// The ticket is sent as k, with the SM2 ciphertext in hex as jsonstr.
		assertThat(status(send("/getMetaList", ticket, Hex.toHexString(sm2.processBlock(in, 0, in.length)), null))).isEqualTo("1");
		// An unknown k gets status "3".
		assertThat(status(send("/getMetaList", "wrong", T, null))).isEqualTo("3");
		// 调用方的base一律不用
		assertThat(send("/getFieldList/x?base=x.", ConfUtil.APP_KEY, "{}", null)).startsWith("[");
	}

	@Test
	void loggedIn() throws Exception {
		String[] u = login("7");
		// The Redis key rk is deleted before and after the test, so no stored value affects the
		// appCode checks.
		String rk = "a." + APP + ".webPeer", app = "{\"table\":\"FIELD\",\"appCode\":\"webPeer\"}";
		Map<String, Object> act = Map.of("actUri", "/getMetaList", "actApp", APP);
		redis.del(rk);
		try {
			// Before APP_CODE is set, a valid query succeeds, while "{}" without a table gets "2".
			assertThat(status(call(u, T))).isEqualTo("1");
			assertThat(status(call(u, "{}"))).isEqualTo("2");
			// Once APP_CODE is set, the user's role must list the URI, so the next call gets "5".
			ConfUtil.APP_CODE = APP;
			// 角色无此URI
			assertThat(status(call(u, T))).isEqualTo("5");
			// The role key is built from the app code, company c1 and duty d1 taken from the user
			// info.
			redis.setActionRole(APP + ".c1.d1", Map.of("/getMetaList", "1", "/x", "1"));
			assertThat(status(call(u, T))).isEqualTo("1");
			// 库号须与用户绑定的一致
			assertThat(status(call(u, "{\"table\":\"FIELD\",\"baseId\":\"8\"}"))).isEqualTo("2");
			assertThat(status(call(u, "{\"table\":\"FIELD\",\"baseId\":\"7\"}"))).isEqualTo("1");
			// 无数据体时，明文参数的库号同样校验
			assertThat(status(send("/getFieldList/x?baseId=8", null, null, u[0]))).isEqualTo("2");
			// 带appCode：按ACTION表许可
			assertThat(status(call(u, app))).isEqualTo("5");
			// Inserting the ACTION row for /getMetaList under APP makes the call that names
			// appCode webPeer succeed.
			aolai.addRecord(null, "ACTION", new HashMap<>(act), true);
			assertThat(status(call(u, app))).isEqualTo("1");
			// Once the user info "u."+uid is deleted, the token no longer passes and the reply is
			// "3".
			redis.del("u." + u[1]);
			assertThat(status(call(u, T))).isEqualTo("3");
		} finally {
			// Restores the global app code and removes the ACTION row and Redis keys created
			// above.
			ConfUtil.APP_CODE = "";
			aolai.batchDelete(null, "ACTION", List.of(act));
			redis.del(rk);
			redis.del("r." + APP + ".c1.d1");
		}
	}

	@Test
	void certKey() throws Exception {
		String id = "web" + Digest.uuid8();
		Map<String, Object> cert = new HashMap<>(Map.of("certId", id, "certKey", "key", "certState", "1"));
		// A CERT row with state "1" is inserted so that its ID can serve as a ticket while
		// IS_API_OPEN is on.
		aolai.addRecord(null, "CERT", cert, true);
		ConfUtil.IS_API_OPEN = true;
		try {
			// The reply for the ticket must hold a 32-character certKey.
			Map<String, Object> rs = utils.json2Map(send("/getCertKey?ticket=" + id, null, null, null));
			assertThat(rs.get("status")).isEqualTo("1");
			String key = String.valueOf(((Map<?, ?>) rs.get("info")).get("certKey"));
			assertThat(key).hasSize(32);
			// Deletes the Redis keys that the key request left behind for the cert ID and the
			// issued key.
			redis.del("a." + id);
			redis.del("k." + key);
			// Without a ticket the request gets "2".
			assertThat(status(send("/getCertKey", null, null, null))).isEqualTo("2");
		} finally {
			ConfUtil.IS_API_OPEN = false;
			aolai.batchDelete(null, "CERT", List.of(Map.of("certId", id)));
		}
	}

	@Test
	void advice() throws Exception {
		// This user is bound to base "0".
		String[] u = login("0");
		// Turns on both response logging and response encryption for this test only.
		ConfUtil.IS_LOG_RESP = ConfUtil.IS_ENC_RESP = true;
		try {
			// 第三方请求保持明文
			assertThat(status(send("/getMetaList", ConfUtil.APP_KEY, T, null))).isEqualTo("1");
			// A logged-in reply comes back as a jsonstr field that decrypts with the cert ID,
			// while the third-party reply above stays plain.
			String enc = String.valueOf(utils.json2Map(call(u, T)).get("jsonstr"));
			assertThat(status(Digest.decrypt(enc, u[2]))).isEqualTo("1");
		} finally {
			ConfUtil.IS_LOG_RESP = ConfUtil.IS_ENC_RESP = false;
		}
	}
}
