/*
 * Starts the full application on a random port and posts a form with k set to ConfUtil.APP_KEY and
 * a URL-encoded JSON string in jsonstr. It checks that AolaiJsonBody binds that JSON to a Map and
 * to a plain bean with the same result. The endpoints live in the top-level WebBodyController
 * below.
 */
package cn.ps1.aolai.annotation;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import java.net.URI;
import java.net.http.*;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.bind.annotation.*;

/** AolaiJsonBody 参数绑定为Map与Bean的测试 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class AolaiJsonBodyTest {
	@LocalServerPort int port;

	String send(String path) throws Exception {
		// The body is form-encoded, so the JSON must be URL-encoded or its braces, quotes and
		// commas would be sent raw.
		String form = "k=" + ConfUtil.APP_KEY + "&jsonstr=" + Digest.urlEncode("{\"name\":\"ab\",\"num\":3}");
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void bindsMapAndBean() throws Exception {
		assertThat(send("/webBodyMap")).isEqualTo("ab,3");
		assertThat(send("/webBodyBean")).isEqualTo("ab,3");
	}
}

// 拦截器为每个请求的参数加上i18n
class Item {
	public String name;
	public int num;
	public String i18n;
}

// 测试用控制器：嵌套于测试类会被TestTypeExcludeFilter排除，故置于顶层
@RestController
class WebBodyController {
	@RequestMapping("/webBodyMap")
	public String map(@AolaiJsonBody Map<String, Object> m) {
		// The expected "ab,3" requires num to arrive as an integer; a double would print "3.0".
		return m.get("name") + "," + m.get("num");
	}

	@RequestMapping("/webBodyBean")
	public String bean(@AolaiJsonBody Item it) {
		return it.name + "," + it.num;
	}
}
