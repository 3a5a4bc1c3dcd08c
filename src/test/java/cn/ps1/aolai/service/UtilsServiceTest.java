/*
 * Unit tests that build UtilsService directly with no Spring context and check its money, size,
 * code, condition, date, client-IP and reply helpers against fixed inputs. confFlags also checks
 * that ConfUtil's static values match the "config" resource bundle.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

/**
 * UtilsService 与 ConfUtil 规则的单元测试（无Spring上下文）
 */
class UtilsServiceTest {

	private final UtilsService u = new UtilsService();

	@Test
	void money() {
		// Amounts are in cents: 12345 is read as 123.45 yuan.
		assertEquals("壹佰贰拾叁元肆角伍分", u.toRmb(12345));
		assertEquals("壹元整", u.toRmb(100));
		assertEquals("负壹佰贰拾叁元肆角伍分", u.toRmb("-12345"));
		// 10203 cents (102.03 yuan) shows how zero digits inside the number are written.
		assertEquals("壹佰零贰元零叁分", u.toRmb(10203));
		// 100000000 cents is one million yuan.
		assertEquals("壹佰万元整", u.toRmb(100000000));
		// A string that is not a whole number of cents gives an empty result.
		assertEquals("", u.toRmb("1.5"));
		// toYuan turns cents into yuan with thousands separators, gives 0.00 for a value that is
		// not a number, and gives the supplied default when the amount is zero.
		assertEquals("1,234.56", u.toYuan("123456"));
		assertEquals("0.00", u.toYuan("x"));
		assertEquals("-", u.toYuan("0", "-"));
		// toCent reverses toYuan: "1,234.5" becomes 123450 cents, an empty string becomes "0", and
		// a value that is not a number becomes the default.
		assertEquals("123450", u.toCent("1,234.5"));
		assertEquals("0", u.toCent(""));
		assertEquals("-", u.toCent("x", "-"));
		assertEquals("10", u.toCent("0.1", "-"));
	}

	@Test
	void overSizeAndIdCode() {
		// The unit suffix is case-insensitive; 2048 is over the "1M" limit and 2047 is not.
		assertTrue(u.overSize(2048, "1M"));
		assertFalse(u.overSize(2047, "1m"));
		assertTrue(u.overSize(501, "500"));
		assertFalse(u.overSize(500, "500"));
		// A fractional limit such as "1.5M" or a null limit never reports an overflow.
		assertFalse(u.overSize(9999, "1.5M"));
		assertFalse(u.overSize(9999, null));
		// The expected codes are the prefix followed by a two-digit number, so 1 gives "0101" and
		// 102 gives "0102".
		assertEquals("0101", u.idCode("01", 1, 2));
		assertEquals("0102", u.idCode("01", 102, 2));
		assertEquals("03", u.idCode("0", 3, 2));
	}

	@Test
	void sameIf() {
		Map<String, Object> d = new HashMap<>();
		d.put("b", "2");
		d.put("i18n", "EN");
		String[] keys = { "a", "b" };
		// With "a" missing from the data, the result keeps only "b" and the i18n value; once "a"
		// is present, its value appears under the key "{a} !=".
		Map<String, Object> w = u.sameIf(d, keys);
		assertEquals(2, w.size());
		assertEquals("2", w.get("b"));
		assertEquals("EN", w.get("i18n"));
		d.put("a", "1");
		assertEquals("1", u.sameIf(d, keys).get("{a} !="));
	}

	@Test
	void timeAndMonth() {
		assertEquals("20240105", u.timeFormat("2024-01-05", "yyyy-MM-dd", "yyyyMMdd"));
		// Input that cannot be parsed comes back unchanged.
		assertEquals("bad", u.timeFormat("bad", "yyyy-MM-dd", "yyyyMMdd"));
		assertEquals("202501", u.nextMonth("202412"));
		assertEquals("202412", u.prevMonth("202501"));
		// Thirteen months after 202501 is 202602.
		assertEquals("202602", u.nextMonth("202501", 13));
	}

	@Test
	void clientIp() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setRemoteAddr("9.9.9.9");
		req.addHeader("X-Forwarded-For", "1.2.3.4, 5.6.7.8");
		// The first address in X-Forwarded-For wins, and a header of "unknown" falls back to the
		// remote address.
		assertEquals("1.2.3.4", u.getClientIp(req));
		req = new MockHttpServletRequest();
		req.setRemoteAddr("9.9.9.9");
		req.addHeader("X-Forwarded-For", "unknown");
		assertEquals("9.9.9.9", u.getClientIp(req));
	}

	@Test
	void successEncrypts() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The certId attribute is the key for encrypting the reply, so info decrypts with
		// "rulesCert" and gives null with any other key.
		req.setAttribute("certId", "rulesCert");
		Map<String, String> obj = Map.of("a", "中");
		String info = u.success(obj, req).get("info");
		assertEquals(u.obj2Str(obj), Digest.decrypt(info, "rulesCert"));
		assertNull(Digest.decrypt(info, "other"));
	}

	@Test
	void confFlags() {
		// APP_KEY must equal app.key from the config bundle, and ENC_KEY must be its md5.
		String key = ResourceBundle.getBundle("config").getString("app.key");
		assertEquals(key, ConfUtil.APP_KEY);
		assertEquals(Digest.md5(key), ConfUtil.ENC_KEY);
		assertFalse(ConfUtil.IS_MULTI_LOGIN || ConfUtil.API_PERMIT);
		assertArrayEquals(new String[] { "ZH", "EN" }, ConfUtil.I18N_LOCALES);
		assertEquals(" regexp", ConfUtil.REGEXP);
	}
}
