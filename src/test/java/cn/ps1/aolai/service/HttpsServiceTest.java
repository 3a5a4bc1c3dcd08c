/*
 * Tests HttpsService against a loopback JDK HttpServer that start() launches once on a free port,
 * and against this Spring app's own random port. Most paths echo the request method, raw query,
 * Cookie header and URL-decoded body back as JSON, so each test can check what the client really
 * sent. /d adds a Digest challenge, /x answers every request with a Basic challenge, and /r
 * redirects to a different host name. The static srv, url and basic fields are set by start() and
 * the handlers and then read by the tests, and service() changes ConfUtil statics and restores
 * them in a finally block.
 */
package cn.ps1.aolai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;

/** HttpsService 对本地HttpServer及本服务的请求测试 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class HttpsServiceTest {

	static HttpServer srv;
	/**
	 * url is the echo server's base address and is filled in only after srv has bound its port;
	 * basic keeps the Authorization header of the latest /x request, so a null value shows the
	 * client sent no credentials.
	 */
	static String url, basic;
	@Autowired
	HttpsService https;
	@Autowired
	UtilsService utils;
	@LocalServerPort
	int port;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the operating system pick a free port, and a backlog of 0 asks for the
		// system default.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 回显：方法、查询串、Cookie、请求体（JSON）
		HttpHandler echo = x -> {
			Map<String, String> m = new HashMap<>();
			m.put("m", x.getRequestMethod());
			m.put("q", x.getRequestURI().getRawQuery());
			m.put("c", x.getRequestHeaders().getFirst("Cookie"));
			// The body is URL-decoded, so a form post of y=2 comes back as the plain text "y=2"
			// and tests can compare it directly.
			m.put("b", URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), UTF_8), UTF_8));
			byte[] out = new ObjectMapper().writeValueAsBytes(m);
			// Every echoed reply sets sid=s1, which lets getAndPost check that HttpsService keeps
			// response cookies.
			x.getResponseHeaders().add("Set-Cookie", "sid=s1");
			x.getResponseHeaders().add("Content-Type", "application/json");
			// Any path that ends in "bad" gets status 500 with the same echo body, so error
			// handling can be tested with a readable reply.
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("bad") ? 500 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		};
		// The JDK server picks the longest matching context prefix, so this root handler serves
		// every path that /d, /x and /r do not claim.
		srv.createContext("/", echo);
		// HTTP Digest（qop=auth），用户u 密码pw
		srv.createContext("/d", echo).setAuthenticator(new Authenticator() {
			public Result authenticate(HttpExchange x) {
				String h = x.getRequestHeaders().getFirst("Authorization");
				if (h != null && h.startsWith("Digest ")) {
					Map<String, String> a = new HashMap<>();
					// Reads each key=value pair of the Authorization header, quoted or not; a
					// value ends at a comma or a quote.
					Matcher r = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(h);
					while (r.find()) a.put(r.group(1), r.group(2));
					String ha2 = Digest.md5(x.getRequestMethod() + ":" + a.get("uri"));
					// HA1 is md5 of "user:realm:password" ("u:r:pw"), and the expected response is
					// md5(HA1:nonce:nc:cnonce:auth:HA2), using the fixed nonce n1 that the
					// challenge below sends out.
					String s = Digest.md5("u:r:pw") + ":n1:" + a.get("nc") + ":" + a.get("cnonce") + ":auth:" + ha2;
					if (Digest.md5(s).equals(a.get("response"))) return new Success(new HttpPrincipal("u", "r"));
				}
				x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"");
				// A missing header and a wrong digest both get a 401 with the challenge, so a
				// client with a wrong password is refused again and again.
				return new Retry(401);
			}
		});
		// 要求Basic或转到另一主机名：凭据都不给
		srv.createContext("/x", x -> {
			// Stores the header before the 401 so the digest test can prove that no Basic
			// credentials were sent.
			basic = x.getRequestHeaders().getFirst("Authorization");
			x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
			x.sendResponseHeaders(401, -1);
			x.close();
		});
		srv.createContext("/r", x -> {
			x.getResponseHeaders().add("Location", "http://localhost:" + srv.getAddress().getPort() + "/d/f");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		srv.start();
		url = "http://127.0.0.1:" + srv.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		srv.stop(0);
	}

	Map<String, String> map(String s) {
		return utils.json2Map(s);
	}

	@Test
	void getAndPost() throws Exception {
		// The test expects the parameter map to be appended after the trailing "?" and the set
		// entry "a=1" to be sent as the Cookie header.
		Map<String, String> r = map(https.httpGet(url + "/g?", Set.of("a=1"), Map.of("x", "1")));
		assertEquals("x=1", r.get("q"));
		assertEquals("a=1", r.get("c"));
		assertEquals(Set.of("sid=s1"), https.getCookies());
		assertEquals(Set.of("application/json"), https.getHeader("Content-Type"));
		// 响应头按线程保存：另一线程的请求不改本线程的
		Set<String> len = https.getHeader("Content-Length");
		Thread t = new Thread(() -> https.httpPost(url + "/p", Map.of("y", "22222")));
		t.start();
		t.join();
		assertEquals(len, https.getHeader("Content-Length"));
		assertEquals("y=2", map(https.httpPost(url + "/p", Map.of("y", "2"))).get("b"));
		r = map(https.postData(url + "/p", "{\"a\":1}"));
		assertEquals("POST", r.get("m"));
		assertEquals("{\"a\":1}", r.get("b"));
		// sendPost returns raw bytes, which are decoded as UTF-8 before parsing.
		assertEquals("z=3", map(new String(https.sendPost(url + "/p", Map.of("z", "3")), UTF_8)).get("b"));
		// doPost: 表单jsonstr与k，解析JSON应答
		r = https.doPost(url + "/p", Map.of("a", 1));
		assertTrue(r.get("b").contains("jsonstr={\"a\":1}"));
		assertTrue(r.get("b").contains("k=" + ConfUtil.APP_KEY));
		// The 500 from a "/bad" path must raise FailedException with the message "httpFailed".
		assertEquals("httpFailed", assertThrows(FailedException.class, () -> https.httpGet(url + "/bad?", Map.of())).getMessage());
	}

	@Test
	void digest(@TempDir Path dir) throws Exception {
		// The client answers the 401 challenge on /d with a Digest response, and the echo then
		// returns the JSON body.
		Map<String, String> r = map(https.digestJsonRequest("u", "pw", url + "/d/j", "{\"a\":1}", "POST"));
		assertEquals("{\"a\":1}", r.get("b"));
		// With the wrong password the server retries 401 again, which surfaces as FailedException.
		assertThrows(FailedException.class, () -> https.digestJsonRequest("u", "no", url + "/d/j", "{}", "POST"));
		Path f = dir.resolve("f.json");
		// digestDownload writes the echo reply to the file, so the file's query field proves the
		// request went out with v=1.
		assertTrue(https.digestDownload("u", "pw", url + "/d/f?v=1", f.toString()));
		assertEquals("v=1", map(Files.readString(f)).get("q"));
		assertFalse(https.digestDownload("u", "no", url + "/d/f", dir.resolve("g").toString()));
		// /x offers only Basic, and the client must fail without sending an Authorization header,
		// as the next line checks.
		assertThrows(FailedException.class, () -> https.digestJsonRequest("u", "pw", url + "/x", "{}", "POST"));
		assertNull(basic);
		// Following /r leads to a different host name, and the download must report false.
		assertFalse(https.digestDownload("u", "pw", url + "/r", dir.resolve("h").toString()));
	}

	@Test
	void urlConnectAndForward() {
		// With a parameter map, urlConnect sends a GET with the parameters as the query string.
		Map<String, String> r = map(https.urlConnect(url + "/u?", Map.of("x", "1")));
		assertEquals("GET", r.get("m"));
		assertEquals("x=1", r.get("q"));
		// 非200读错误流，仍返回
		assertEquals("b", map(https.urlConnect(url + "/bad", "b", "POST")).get("b"));
		// forward只转jsonstr及Cookie
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Only jsonstr and the cookie should be forwarded; the extra parameter o must be dropped,
		// as the assertions below check.
		req.addParameter("jsonstr", "{}");
		req.addParameter("o", "1");
		req.addHeader("Cookie", "t=9");
		r = https.forward(url + "/f", req);
		assertEquals("t=9", r.get("c"));
		assertFalse(r.get("b").contains("o=1"));
		assertTrue(r.get("b").contains("jsonstr={}"));
	}

	@Test
	void service() {
		// The original values are saved because ConfUtil fields are static and shared with every
		// other test in the JVM.
		String sso = ConfUtil.SSO_URL, core = ConfUtil.APP_CORE, main = ConfUtil.APP_MAIN;
		try {
			// Both base URLs point at this Spring app, so ssoPost and corePost call its real
			// /getMetaList endpoint.
			ConfUtil.SSO_URL = ConfUtil.APP_CORE = "http://127.0.0.1:" + port;
			ConfUtil.APP_MAIN = "";
			Map<String, Object> q = Map.of("table", "FIELD");
			meta(https.ssoPost("/getMetaList", q));
			meta(https.corePost("/getMetaList", q));
			MockHttpServletRequest req = new MockHttpServletRequest();
			// forward(req) takes the servlet path and the "json" request attribute as the call to
			// make.
			req.setServletPath("/getMetaList");
			req.setAttribute("json", q);
			meta(https.forward(req));
		} finally {
			ConfUtil.SSO_URL = sso;
			ConfUtil.APP_CORE = core;
			ConfUtil.APP_MAIN = main;
		}
	}

	/**
	 * A successful metadata reply has status "1" and an info payload that mentions fieldUri.
	 */
	void meta(Map<String, Object> r) {
		assertEquals("1", r.get("status"));
		assertTrue(r.get("info").toString().contains("fieldUri"));
	}
}
