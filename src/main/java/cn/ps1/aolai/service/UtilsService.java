/*
 * Provides shared helpers that Spring request handlers call: it reads the parsed JSON body and the
 * logged-in user from request attributes, converts between Maps, Lists and JSON text through one
 * shared Jackson mapper, builds status/info result maps, checks strings against regexes, does date
 * and month arithmetic, sets and clears cookies under a domain taken from the referer, and formats
 * money. Many helpers return an empty map or list, false, 0 or their input instead of throwing.
 * The request helpers rely on earlier code having stored the "json", "user" and "certId"
 * attributes. The injected application context is the only instance field.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class UtilsService {

	/**
	 * One static mapper serves obj2Str, node2Obj, json2Map and json2List for every instance.
	 */
	private static ObjectMapper jsonMapper = new ObjectMapper();
	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

	/**
	 * Subclass of TypeReference that lets json2Map and json2List pass a generic target type to
	 * readValue.
	 */
	private class typeRef<T> extends TypeReference<T> {
	}

	/**
	 * Used only to test whether a named bean is registered.
	 */
	@Autowired
	private ApplicationContext appCtx;

	// 判断是否是postgres数据库
	boolean isPostgres() {
		return this.appCtx.containsBean("dsPostgres");
	}

	// 请求参数转Map<String, String>
	public Map<String, String> getParams(HttpServletRequest req) {
		// Two steps: the attribute becomes a Map<String, Object> (empty when it is absent or not a
		// map), and then a new map is built with each value turned into text by String.valueOf.
		// Null values stay null.
		return obj2Map(this.jsonParams(req));
	}

	public Map<String, Object> jsonParams(HttpServletRequest req) {
		// getAttribute returns Object, so the obj2Map(Object) overload runs and hands back the
		// same map instance, not a copy. Changes to the result write through to the request
		// attribute.
		return obj2Map(req.getAttribute("json"));
	}

	// 当前登录用户信息
	public Map<String, String> userSelf(HttpServletRequest req) {
		// When no "user" attribute is present this gives an empty map, so callers such as
		// setUserComp read null.
		return obj2Map(req.getAttribute("user"));
	}

	// 当前登录用户的机构
	public String setUserComp(HttpServletRequest req, Map<String, Object> params, String key) {
		String userComp = userSelf(req).get("userComp");
		// With an empty or null key, params is left unchanged and only the company value is
		// returned.
		if (!isEmpty(key)) {
			params.put(key, userComp);
		}
		return userComp;
	}

	// 为0置0，否则置1
	public void resetState(Map<String, Object> cond, String key) {
		// Only the exact string "0" stays "0". A null, a missing key or an Integer 0 all become
		// "1", because equals compares against the String.
		cond.put(key, "0".equals(cond.get(key)) ? "0" : "1");
	}

	// 组合编码
	public String idCode(Object pId, int id, int bitW) {
		// A parent id of "0" means no prefix. For id 1 the prefix is kept and the id is
		// zero-padded to bitW: pId "12", id 1, bitW 2 gives "1201". For any other id only the
		// width grows to prefix length plus bitW: pId "12", id 5, bitW 2 gives "0005".
		String newId = "0".equals(pId) ? "" : String.valueOf(pId);
		if (id == 1) {
			return newId + String.format("%0" + bitW + "d", id);
		}
		bitW = newId.length() + bitW;
		return String.format("%0" + bitW + "d", id);
	}

	// 设置需要新数据与老数据不相同的条件
	public <T> Map<String, T> sameIf(Map<String, T> data, String[] keys) {
		Map<String, T> where = new HashMap<>();
		// keys[1..] become equality conditions, and "i18n" is always copied, even when it is null.
		// keys[0] names the field that must differ and is stored under a "{name} !=" key. With
		// keys {"id","name"} and data {id:5, name:"a"} the result is {name:"a", i18n:null, "{id}
		// !=":5}. An empty keys array throws when keys[0] is read.
		for (int i = 1; i < keys.length; i++) {
			where.put(keys[i], data.get(keys[i]));
		}
		where.put("i18n", data.get("i18n"));
		if (data.containsKey(keys[0])) {
			where.put("{" + keys[0] + "} !=", data.get(keys[0]));
		}
		return where;
	}

	public boolean availParams(Map<?, ?> map, String key) {
		return availParams(map, new String[] { key });
	}

	// 检验参数
	public boolean availParams(Map<?, ?> params, String[] keys) {
		// A null or empty map fails even when keys is empty. Only the presence of each key is
		// checked, so a key mapped to null still passes.
		if (isEmpty(params)) {
			return false;
		}
		for (int i = 0; i < keys.length; i++) {
			if (!params.containsKey(keys[i])) {
				LOG.debug("invalidParams=" + keys[i]);
				return false;
			}
		}
		return true;
	}

	// 数字字符串转成累加数组
	public int[] num2Arr(String numStr) {
		int[] num = str2num(numStr);
		// Running prefix sum over single digits: "231" gives [2,3,1] and then [2,5,6].
		for (int i = 1; i < num.length; i++) {
			num[i] += num[i - 1];
		}
		return num;
	}

	// 拆分数字字符串
	public int[] str2num(String numStr) {
		// The whole string must be digits, and null fails the test. Each character is parsed on
		// its own, so long strings cannot overflow.
		if (!isMatch(numStr, "\\d+")) {
			return new int[] {};
		}
		// A string that is not all digits, such as a negative number, yields an empty array.
		String[] arr = numStr.split("");
		int[] num = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			num[i] = Integer.parseInt(arr[i]);
		}
		return num;
	}

	// 数组合并成字符串
	public String arr2Str(String[] arr) {
		StringBuffer sb = new StringBuffer();
		// A null element is appended as the text "null".
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	// 取整数
	public <T> int getInt(Map<String, T> map, String key) {
		// The value is turned into text and must match -?\d+, so "3.5" or "abc" give 0. Text that
		// matches but lies outside int range makes Integer.valueOf throw NumberFormatException.
		if (!isEmpty(map) && !isEmpty(map.get(key))) {
			String str = String.valueOf(map.get(key));
			if (isInteger(str)) {
				return Integer.valueOf(str);
			}
		}
		return 0;
	}

	// 首字母大写
	public String initCap(Object str) {
		// Every letter is lowercased before the first is raised, so "hELLO" becomes "Hello". Null
		// becomes "Null", and an empty string throws on cs[0].
		char[] cs = String.valueOf(str).toLowerCase().toCharArray();
		cs[0] = Character.toUpperCase(cs[0]);
		return String.valueOf(cs);
	}

	// Object转Map
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> obj2Map(Object data) {
		return data instanceof Map ? (Map<String, T>) data : new HashMap<String, T>();
	}

	// Object转List
	@SuppressWarnings("unchecked")
	public <T> List<T> obj2List(Object data) {
		return data instanceof Collection ? (List<T>) data : new ArrayList<T>();
	}

	// Object转Map
	@SuppressWarnings("unchecked")
	public Map<String, String> obj2Map(Map<String, Object> obj) {
		Map<String, String> map = new HashMap<>();
		// The instanceof test acts only as a null check here. Null input gives an empty map.
		if (obj instanceof Map) {
			for (Map.Entry<String, Object> e : obj.entrySet()) {
				Object val = e.getValue();
				map.put(e.getKey(), val == null ? null : String.valueOf(val));
			}
		}
		return map;
	}

	// Map转Object
	@SuppressWarnings("unchecked")
	public Map<String, Object> map2Obj(Map<String, String> obj) {
		Map<String, Object> map = new HashMap<>();
		if (obj instanceof Map) {
			for (Map.Entry<String, String> e : obj.entrySet()) {
				map.put(e.getKey(), e.getValue());
			}
		}
		return map;
	}

	// Object转字符串
	public String obj2Str(Object obj) {
		try {
			// A serialization failure prints the stack trace and returns null. success(Object,
			// req) passes that null on.
			return jsonMapper.writeValueAsString(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// String节点转Object
	public Map<String, Object> node2Obj(String jsonStr, String path) {
		try {
			if (!isEmpty(jsonStr)) {
				JsonNode node = jsonMapper.readTree(jsonStr);
				// A null path converts the whole document. Otherwise only the named top-level
				// field is converted. Empty text or a parse error both fall through to an empty
				// map.
				return node2Obj(path == null ? node : node.path(path));
			}
		} catch (Exception e) {
			LOG.error("node2Obj...");
			e.printStackTrace();
		}
		return new HashMap<>();
	}

	// String节点转Object
	public Map<String, Object> node2Obj(String jsonStr) {
		return node2Obj(jsonStr, null);
	}

	// JsonNode转Object
	public Map<String, Object> node2Obj(JsonNode jsonNode) {
		Map<String, Object> map = new HashMap<>();
		// Scalars are stored as text under the key "", so numbers become strings, and arrays are
		// stored as a list under "". A parent unwraps any child map that is exactly {"": x}.
		// Example: {"a":1,"b":[1,{"c":2}]} gives {a:"1", b:["1",{c:"2"}]}. A top-level scalar or
		// array comes back still wrapped under "".
		if (jsonNode.isValueNode()) {
			map.put("", jsonNode.asText());
		} else if (jsonNode.isArray()) {
			List<Object> list = new ArrayList<>();
			Iterator<JsonNode> it = jsonNode.iterator();
			while (it.hasNext()) {
				Map<String, Object> child = node2Obj(it.next());
				if (child.keySet().size() == 1 && child.keySet().contains("")) {
					list.add(child.get(""));
				} else {
					list.add(child);
				}
			}
			map.put("", list);
		} else {
			Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> entity = it.next();
				Map<String, Object> child = node2Obj(entity.getValue());
				if (child.keySet().size() == 1 && child.keySet().contains("")) {
					map.put(entity.getKey(), child.get(""));
				} else {
					map.put(entity.getKey(), child);
				}
			}
		}
		return map;
	}

	// String转Map
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> json2Map(String str) {
		try {
			if (str != null) {
				// Null input skips parsing and gives an empty map. On a parse error the message is
				// logged and at most 200 characters of the input are debug-logged.
				return jsonMapper.readValue(str, new typeRef<Map<String, T>>());
			}
		} catch (Exception e) {
			LOG.error("json2Map..." + e.getMessage());
			toDebug("json2Map", str);
		}
		return new HashMap<>();
	}

	// 方法名与LOG.debug内容分开，字符串长度超过200则截断
	void toDebug(String method, String str) {
		// str must not be null. json2Map only calls this after its own null check has passed.
		if (str.length() > 200) {
			str = str.substring(0, 200) + "...";
		}
		LOG.debug(method + "..." + str);
	}

	// String转List
	@SuppressWarnings("unchecked")
	public <T> List<T> json2List(Object str) {
		try {
			if (str != null) {
				// A non-String argument fails the cast, the catch block takes it, and an empty
				// list is returned.
				return jsonMapper.readValue((String) str, new typeRef<List<T>>());
			}
		} catch (Exception e) {
			LOG.error("json2List..." + e.getMessage());
		}
		return new ArrayList<T>();
	}

	// 二级Map
	public <T> Map<String, Map<String, T>> list2Map(List<Map<String, T>> list, String key) {
		Map<String, Map<String, T>> map = new HashMap<>();
		if (list != null && key != null) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, T> item = list.get(i);
				// The key value is cast to String, so any other type throws. Items that share a
				// key overwrite one another, and the last one wins.
				map.put((String) item.get(key), item);
			}
		}
		return map;
	}

	// 一级Map
	public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
		Map<String, String> map = new HashMap<>();
		if (list != null && key != null && val != null) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> item = list.get(i);
				// Duplicate key values also keep the last item.
				map.put(item.get(key), item.get(val));
			}
		}
		return map;
	}

	// 返回JSON格式数据
	public Map<String, String> result(String status) {
		Map<String, String> result = new HashMap<>();
		result.put("status", status);
		return result;
	}

	public Map<String, String> result(boolean status) {
		return result(status ? "1" : "0");
	}

	public Map<String, String> result(String status, String info) {
		Map<String, String> result = result(status);
		if (info != null) {
			result.put("info", info);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> Object result(Map<String, T> map) {
		// A map that already carries "status" passes through unchanged. Any other map goes through
		// success(Object) and becomes {status:"1", info:map}.
		return map.containsKey("status") ? map : success(map);
	}

	public Map<String, String> failed(String info) {
		return result("0", info);
	}

	@SuppressWarnings("unchecked")
	public <T> boolean isFailed(Map<String, T> result) {
		// Only the String "0" counts as failure. An Integer 0 does not.
		return "0".equals(result.get("status"));
	}

	@SuppressWarnings("unchecked")
	public <T> boolean isSuccess(Map<String, T> result) {
		return "1".equals(result.get("status"));
	}

	public Map<String, String> success(String info) {
		return result("1", info);
	}

	public Map<String, String> success() {
		return result("1");
	}

	public Map<String, Object> success(Object obj) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", "1");
		result.put("info", obj);
		return result;
	}

	public Map<String, String> success(Object obj, HttpServletRequest req) {
		Object cert = req.getAttribute("certId");
		// The object is serialized to JSON and passed to Digest.encrypt with the certId attribute,
		// turned into text, as the second argument. A missing attribute passes the text "null".
		// The returned text becomes the info value.
		return success(Digest.encrypt(obj2Str(obj), String.valueOf(cert)));
	}

	// 从一个List中查找值所在的Map
	public Map<String, String> findIn(List<Map<String, String>> list, String key, String val) {
		// Returns the first map whose value matches, or null when none matches or any argument is
		// null.
		if (list instanceof Collection && key != null && val != null) {
			for (int i = 0; i < list.size(); i++) {
				if (val.equals(list.get(i).get(key))) {
					return list.get(i);
				}
			}
		}
		return null;
	}

	// 从一组中找出某一项
	public boolean findIn(List<String> list, String str) {
		return list instanceof Collection && list.contains(str);
	}

	// 从一组中找出某一项
	public boolean findIn(String[] arr, String str) {
		if (!isEmpty(arr) && str != null) {
			for (int i = 0; i < arr.length; i++) {
				// Elements must be non-null, because equals is called on each array element.
				if (arr[i].equals(str)) {
					return true;
				}
			}
		}
		return false;
	}

	// 查找字符串是否包含正则串
	public boolean findIn(String str, String regex) {
		if (str != null && regex != null) {
			// find() looks for a match anywhere in str, while isMatch needs the whole string to
			// match. The pattern is compiled again on every call.
			return Pattern.compile(regex).matcher(str).find();
		}
		return false;
	}

	// 字符串与正则匹配
	public boolean isMatch(String input, String regex) {
		if (input != null && regex != null) {
			return Pattern.matches(regex, input);
		}
		return false;
	}

	// 判断整型数字
	public boolean isInteger(String str) {
		return isMatch(str, "-?\\d+");
	}

	// 判断数字字符串
	public boolean isNumeric(String str) {
		// Accepts "-1.5" and "12". Rejects ".5", "1." and exponents.
		return isMatch(str, "(-?\\d+)(\\.\\d+)?");
	}

	// 判断身份证号
	public boolean isIdcard(String str) {
		// Checks the format only (17 digits plus a digit, X or x). No check digit is computed.
		return isMatch(str, "\\d{17}[\\dXx]");
	}

	// 判断手机号
	public boolean isMobile(String str) {
		// Eleven digits in all: a 1, then a digit from 3 to 9, then nine more digits.
		return isMatch(str, "1[3-9]\\d{9}");
	}

	// 判断时间格式
	public boolean isDatetime(String str, String pat) {
		try {
			// SimpleDateFormat is lenient by default and parse succeeds on a matching prefix.
			// Out-of-range fields roll over, and trailing text is ignored.
			new SimpleDateFormat(pat).parse(str);
			return true;
		} catch (ParseException e) {
			LOG.error("isDatetime..." + str);
			e.printStackTrace();
			return false;
		}
	}

	// 将时间格式转成另一种格式
	public String timeFormat(String str, String pat0, String pat1) {
		try {
			Calendar cal = Calendar.getInstance();
			// On a parse failure the input text is returned unchanged.
			cal.setTime((new SimpleDateFormat(pat0)).parse(str));
			str = (new SimpleDateFormat(pat1)).format(cal.getTime());
		} catch (ParseException e) {
			LOG.error("timeFormat..." + str);
			e.printStackTrace();
		}
		return str;
	}

	// 取毫秒差，正数表示begin时间早
	public long timeDiff(Date begin, Date end) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(end);
		long msec = cal.getTimeInMillis();
		cal.setTime(begin);
		// The result is end minus begin, so it is positive when begin is earlier.
		return msec - cal.getTimeInMillis();
	}

	// 返回毫秒差
	public long timeDiff(String begin, String end) {
		return diffMsec(begin, end, "yyyy-MM-dd HH:mm:ss");
	}

	// 返回毫秒差
	public long diffMsec(String begin, String end) {
		return diffMsec(begin, end, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	// 返回毫秒差
	private long diffMsec(String begin, String end, String pat) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pat);
			// An empty begin gives 0, and an empty end means now. A parse failure also gives 0,
			// the same as two equal times.
			if (isEmpty(begin)) {
				return 0;
			}
			Date endDate = isEmpty(end) ? new Date() : sdf.parse(end);
			return timeDiff(sdf.parse(begin), endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// 返回当前日期
	public String today(String pattern) {
		return today(pattern, Calendar.getInstance());
	}

	// 返回当前日期内容
	private String today(String pattern, Calendar cal) {
		// An empty or null pattern falls back to second precision.
		pattern = isEmpty(pattern) ? "yyyy-MM-dd HH:mm:ss" : pattern;
		return (new SimpleDateFormat(pattern)).format(cal.getTime());
	}

	// n年后日期
	public String nextYear(String pattern, int n) {
		Calendar cal = Calendar.getInstance();
		// A negative n moves the date back by years.
		cal.add(Calendar.YEAR, n);
		return today(pattern, cal);
	}

	// 下月
	public String nextMonth(String month, int m) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		Calendar cal = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current time, so the result is the current
			// month shifted by m. Calendar carries overflow into the year, so December plus 1
			// gives January of the next year.
			cal.setTime(sdf.parse(month));
		} catch (ParseException e) {
			LOG.error("nextMonth...");
			e.printStackTrace();
		}
		cal.add(Calendar.MONTH, m);
		return sdf.format(cal.getTime());
	}

	// 下月
	public String nextMonth(String month) {
		return nextMonth(month, 1);
	}

	// 上月
	@Deprecated
	public String prevMonth(String month, int m) {
		return nextMonth(month, -m);
	}

	// 上月
	public String prevMonth(String month) {
		return nextMonth(month, -1);
	}

	// 解析URI
	String[] getHost(String uri) {
		int idx = uri.indexOf("://");
		uri = idx > 0 ? uri.substring(idx + 3) : uri;
		idx = uri.indexOf('/');
		uri = idx > 0 ? uri.substring(0, idx) : uri;
		return uri.split(":");
	}

	// 取URI路径
	public String getRequestURI(HttpServletRequest req) {
		String uri = req.getServletPath();
		// The servlet path must contain '/'. The result keeps that slash.
		return uri.substring(uri.lastIndexOf('/'));
	}

	// 取referer二级域名
	private String getDomain(HttpServletRequest req) {
		String ref = req.getHeader("Referer");
		if (isEmpty(ref)) {
			ref = req.getRequestURL().toString();
		}
		LOG.debug("getDomain..." + ref);
		String host = getHost(ref)[0];
		String[] arr = host.split("\\.");
		// A host of exactly three labels drops the first one (x.y.z becomes y.z). Any other count,
		// such as an IPv4 address, is kept whole.
		return arr.length == 3 ? arr[1] + "." + arr[2] : host;
	}

	// cookie无法保存包含英文逗号的字符串
	@SuppressWarnings("unchecked")
	public void setCookies(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> map) {
		if (isEmpty(map)) {
			return;
		}
		String domain = getDomain(req);
		for (Map.Entry<String, String> e : map.entrySet()) {
			String k = e.getKey();
			// certId is never written to a cookie.
			if (k.equals("certId")) {
				continue;
			}
			String v = Digest.encodeURIComponent(e.getValue());
			Cookie c = new Cookie(k, v);
			// clearCookies uses the same domain and path "/" as here, so it can overwrite these
			// cookies.
			c.setDomain(domain);
			c.setPath("/");
			rsp.addCookie(c);
		}
	}

	// 获取所有Cookie
	public Map<String, String> getCookies(HttpServletRequest req) {
		Map<String, String> map = new HashMap<>();
		Cookie[] cookies = req.getCookies();
		if (!isEmpty(cookies)) {
			for (Cookie c : cookies) {
				// When names repeat, the last cookie wins.
				map.put(c.getName(), Digest.decodeURIComponent(c.getValue()));
			}
		}
		return map;
	}

	// 获取单个Cookie
	public String getCookie(HttpServletRequest req, String key) {
		Cookie[] cookies = req.getCookies();
		if (!isEmpty(cookies)) {
			for (Cookie c : cookies) {
				if (c.getName().equals(key)) {
					return Digest.decodeURIComponent(c.getValue());
				}
			}
		}
		return null;
	}

	// 删除单个Cookie
	@Deprecated
	public void delCookie(HttpServletRequest req, HttpServletResponse rsp, String key) {
		Cookie[] cookies = req.getCookies();
		if (!isEmpty(cookies)) {
			for (Cookie c : cookies) {
				if (c.getName().equals(key)) {
					// A browser removes a cookie only when domain and path match how it was set,
					// so these are set again before max-age 0.
					c.setDomain(getDomain(req));
					c.setPath("/");
					c.setMaxAge(0);
					rsp.addCookie(c);
					break;
				}
			}
		}
	}

	// 清除所有Cookie
	public void clearCookies(HttpServletRequest req, HttpServletResponse rsp) {
		Cookie[] cookies = req.getCookies();
		if (!isEmpty(cookies)) {
			String domain = getDomain(req);
			for (Cookie c : cookies) {
				c.setDomain(domain);
				c.setPath("/");
				c.setMaxAge(0);
				rsp.addCookie(c);
			}
		}
	}

	// 返回本机IP地址
	public String getLocalIp() {
		try {
			// If the lookup fails, the loopback address text is returned.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "127.0.0.1";
		}
	}

	// 返回客户端真实IP地址
	public String getClientIp(HttpServletRequest req) {
		String ip = req.getHeader("X-Forwarded-For");
		LOG.debug("X-Forwarded-For..." + ip);
		// X-Forwarded-For may list several comma-separated addresses. The first entry is taken,
		// and "unknown" counts as absent.
		if (isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = req.getRemoteAddr();
			if (isEmpty(ip)) {
				return "";
			}
		}
		int p = ip.indexOf(',');
		return p > 0 ? ip.substring(0, p) : ip;
	}

	// 返回当前语言环境
	public String getLocale(HttpServletRequest req) {
		return req.getLocale().getLanguage();
	}

	// 生成文件路径
	public <T> String getFilePath(Map<String, T> map, String[] keys) {
		StringBuffer sb = new StringBuffer();
		for (String key : keys) {
			// Each value is followed by a separator, so the path ends with one. A missing key adds
			// a "null" segment.
			sb.append(map.get(key) + File.separator);
		}
		return sb.toString();
	}

	// 组装请求串
	public String buildUri(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				String key = e.getKey();
				String val = e.getValue();
				// Pairs with an empty key or value are skipped. Only values are URL-encoded, and
				// their order follows the map's iteration order.
				if (this.notEmpty(key, val)) {
					if (sb.length() > 0) {
						sb.append("&");
					}
					sb.append(key).append("=").append(Digest.urlEncode(val));
				}
			}
		}
		return sb.toString();
	}

	// 判断非空字符串
	public boolean notEmpty(String... values) {
		// Calling this with no arguments returns false.
		if (isEmpty(values)) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			if (this.isEmpty(values[i])) {
				return false;
			}
		}
		return true;
	}

	// 判断空
	public boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Map<?, ?>) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Collection<?>) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		if (obj instanceof Optional<?>) {
			return !((Optional<?>) obj).isPresent();
		}
		return false;
	}

	// 判断空
	public <T> boolean isEmpty(Map<String, T> map) {
		return map == null || map.isEmpty();
	}

	// 下一步，不超过最大值
	public int toStep(int min, int max, int step) {
		// The sum is capped at max, with no lower bound.
		int num = min + step;
		return num > max ? max : num;
	}

	// 关闭IO流
	public void close(Closeable... closeables) {
		if (closeables != null) {
			// Each closeable is closed on its own. A failure is printed and does not stop the
			// rest.
			for (Closeable closeable : closeables) {
				if (closeable != null) {
					try {
						closeable.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 分转元
	public String toYuan(String money) {
		return toYuan(money, null);
	}

	public String toYuan(String money, String blank) {
		try {
			// Input that is not an integer counts as 0 cents. "1234567" gives "12,345.67" and "-5"
			// gives "-0.05". When blank is given, zero returns blank instead.
			long l = isInteger(money) ? Long.parseLong(money) : 0;
			if (blank != null && l == 0) {
				return blank;
			}
			return (new DecimalFormat("#,##0.00")).format(l / 100.0);
		} catch (Exception e) {
			LOG.error("toYuan..." + e.getMessage());
			return blank == null ? "0.00" : blank;
		}
	}

	// 元转分
	public String toCent(String money) {
		return toCent(money, null);
	}

	// 元转分
	public String toCent(String money, String blank) {
		String result = "0";
		try {
			// Commas are stripped first, so "1,234.5" gives "123450". Non-numeric text gives "0",
			// or blank when it is given. Fractions of a cent are rounded by DecimalFormat's
			// default half-even mode.
			money = isEmpty(money) ? "0" : money.replace(",", "");
			double d = isNumeric(money) ? Double.valueOf(money) * 100 : 0;
			result = (new DecimalFormat("#0")).format(d);
		} catch (Exception e) {
			LOG.error("toCent..." + e.getMessage());
		}
		return blank != null && "0".equals(result) ? blank : result;
	}

	// 数字转汉字
	public String toRmb(String money) {
		// The input is read as cents, because the lowest unit is 分.
		return isInteger(money) ? toRmb(Long.parseLong(money)) : "";
	}

	// 数字转汉字
	public String toRmb(long n) {
		String[] digit = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
		String[][] units = { { "分", "角", "元", "万", "亿", "万" }, { "", "拾", "佰", "仟" } };
		String s = "";
		String head = n < 0 ? "负" : "";
		n = Math.abs(n);

		// The two lowest digits become 分 and 角. Each pass through the next loop takes four digits
		// under 元, 万, 亿 and 万, so at most 18 digits are rendered.
		for (int i = 0; i < 2 && n > 0; i++, n = n / 10) {
			s = digit[(int) (n % 10)] + units[0][i] + s;
		}
		for (int k = 2; k < units[0].length && n > 0; k++) {
			String p = "";
			for (int j = 0; j < units[1].length && n > 0; j++, n = n / 10) {
				p = digit[(int) (n % 10)] + units[1][j] + p;
			}
			// The trailing zero digits of a group are dropped, and a group that was all zeros
			// becomes a single 零.
			p = p.replaceAll("(零.)*零$", "").replaceAll("^$", "零");
			s = p + units[0][k] + s;
		}
		// Example: 10005 gives "壹佰元零角伍分", which collapses to "壹佰元零伍分". Example: 100 gives
		// "壹元零角零分", which becomes "壹元零" and then "壹元整".
		s = s.replaceAll("(零.)*零元", "元").replaceAll("(零.)+", "零");
		return head + s.replaceAll("零$", "整");
	}

	// 判断是否超过大小限制
	public boolean overSize(long kiloByte, String limit) {
		String[] unit = { "K", "M", "G", "T", "P" };
		limit = String.valueOf(limit).toUpperCase();
		if (limit.length() > 0) {
			for (int i = 0; i < unit.length; i++) {
				// A unit must follow at least one character. indexOf < 1 skips both a missing unit
				// and a leading one.
				if (limit.indexOf(unit[i]) < 1) {
					continue;
				}
				limit = limit.split(unit[i])[0];
				if (!isInteger(limit)) {
					return false;
				}
				// K divides by 1024^0, M by 1024, and so on, with truncation. So 5000 KB against
				// "4M" gives 4, and 4 > 4 is false. A limit without a unit is compared in KB, and
				// a null limit returns false.
				kiloByte = (long) (kiloByte / Math.pow(1024, i));
				return kiloByte > Integer.parseInt(limit);
			}
			return isInteger(limit) && kiloByte > Integer.parseInt(limit);
		}
		return false;
	}

}
