/*
 * Integration tests against the running application with its database and Redis. setUp registers
 * metadata for tables TQ and TR through /setMetaItem, creates both tables and inserts the fixture
 * rows that every test reads. It calls tearDown first, so leftovers from an aborted run are
 * dropped. Tests mix HTTP calls via post with direct AolaiService and AolaiDao calls, and assert
 * on status strings and row contents. The per-class lifecycle lets the non-static @BeforeAll and
 * @AfterAll use autowired fields.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * 元数据、自定义列、查询、建表与记录（MariaDB、Redis上经服务接口与AolaiService）
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AolaiServiceTest {

	@Autowired
	AolaiService aolai;
	@Autowired
	UtilsService utils;
	@Autowired
	TestRestTemplate rest;
	@Autowired
	AolaiDao dao;

	// 以app.key请求服务
	Map<String, Object> post(String uri, Object params) {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("k", ConfUtil.APP_KEY);
		form.add("jsonstr", utils.obj2Str(params));
		return utils.json2Map(rest.postForObject(uri, form, String.class));
	}

	// 元数据一行：flags为null、i18n、pkey
	Map<String, Object> meta(String table, String field, String alias, String type, String flags, Object sort) {
		// flags is read one character each for null, i18n and pkey; e.g. "101" gives null=1,
		// i18n=0, pkey=1. Width is fixed at 80 and the default is empty.
		String[] f = flags.split("");
		return map("table", table, "field", field, "alias", alias, "name", alias, "type", type, "null", f[0],
				"i18n", f[1], "pkey", f[2], "width", 80, "default", "", "sort", sort);
	}

	/**
	 * Takes alternating keys and values, and an odd count throws on kv[i + 1]. The generic cast
	 * lets one helper build both String and Object maps.
	 */
	static <T> Map<String, T> map(Object... kv) {
		Map<String, T> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], cast(kv[i + 1]));
		return map;
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		return (T) o;
	}

	List<Map<String, String>> items(Map<String, Object> page) {
		return cast(page.get("items"));
	}

	@BeforeAll
	void setUp() {
		// Cleaning first makes the run repeatable after a previous run failed before @AfterAll.
		tearDown();
		// TQ_NAME ("010") is the only i18n column, so TQ gets one name column per locale, and
		// TQ_ID and TR_ID ("101") are the primary keys.
		for (Map<String, Object> m : Arrays.asList(meta("TQ", "TQ_ID", "tqId", "varchar(16)", "101", 1),
				meta("TQ", "TQ_NAME", "tqName", "varchar(32)", "010", 2), meta("TQ", "TQ_NUM", "tqNum", "int", "000", 3),
				meta("TQ", "TQ_GRP", "tqGrp", "varchar(8)", "000", 4), meta("TR", "TR_ID", "trId", "varchar(16)", "101", 1),
				meta("TR", "TR_GRP", "trGrp", "varchar(8)", "000", 2), meta("TR", "TR_TITLE", "trTitle", "varchar(32)", "000", 3))) {
			assertEquals("1", post("/setMetaItem", m).get("status"));
		}
		aolai.createTable(null, "TQ");
		aolai.createTable(null, "TR");
		// The batch with i18n "en" fills TQ_NAME_EN. The later addRecord with dupl=true on a1 sets
		// the ZH name, while later tests still find "apple" under EN.
		Map<String, String> items = map("table", "TQ", "i18n", "en", "list", utils.obj2Str(Arrays.asList(
				map("tqId", "a1", "tqName", "apple", "tqNum", 3, "tqGrp", "g1"), map("tqId", "a2", "tqName", "avocado", "tqNum", 5, "tqGrp", "g2"),
				map("tqId", "b1", "tqName", "banana", "tqNum", 1, "tqGrp", "g1"))));
		assertEquals("1", aolai.batchAdd(items).get("status"));
		aolai.addRecord(null, "TQ", map("tqId", "a1", "tqName", "甲", "i18n", "ZH"), true);
		aolai.addRecord(null, "TR", map("trId", "r1", "trGrp", "g1", "trTitle", "first"), false);
		aolai.addRecord(null, "TR", map("trId", "r2", "trGrp", "g2", "trTitle", "second"), false);
	}

	@AfterAll
	void tearDown() {
		aolai.dropTable(null, "TQ");
		aolai.dropTable(null, "TR");
		// TQX rows come from metaItems, so a failure partway through that test is also cleaned
		// here.
		post("/delMetaItems", map("where", "[{\"table\":\"TQ\"},{\"table\":\"TR\"},{\"table\":\"TQX\"}]"));
	}

	@Test
	void metaItems() {
		// Aliases arrive in metadata sort order 1 to 4.
		List<Map<String, String>> list = cast(post("/getMetaList", map("table", "TQ")).get("info"));
		assertEquals(Arrays.asList("tqId", "tqName", "tqNum", "tqGrp"), Arrays.asList(list.stream().map(m -> m.get("alias")).toArray()));
		// Index 1 is tqName, the only i18n field.
		assertEquals("1", list.get(1).get("i18n"));
		post("/setMetaItem", meta("TQX", "TQX_A", "a", "int", "000", 1));
		post("/setMetaItem", meta("TQX", "TQX_B", "b", "int", "000", 2));
		// Deleting TQX_A leaves one TQX metadata row, which the next assertion checks.
		assertEquals("1", post("/delMetaItem", map("where", "{\"table\":\"TQX\",\"field\":\"TQX_A\"}")).get("status"));
		assertEquals(1, ((List<?>) post("/getMetaList", map("table", "TQX")).get("info")).size());
		assertEquals("1", post("/delMetaItems", map("where", "[{\"table\":\"TQX\"}]")).get("status"));
		assertEquals(0, ((List<?>) post("/getMetaList", map("table", "TQX")).get("info")).size());
		// 缺少参数
		assertEquals("0", post("/setMetaItem", map("table", "TQX")).get("status"));
		assertEquals("0", post("/delMetaItem", map("where", "{}")).get("status"));
	}

	@Test
	void customFields() {
		Map<String, Map<String, String>> tables = map("TQ", null);
		// tqNum gets fieldSort 2 and tqId gets 1, so the list for /tq returns tqId first, and the
		// path segment tq matches fieldUri "/tq".
		assertEquals("1", post("/setFieldItem", map("fieldUri", "/tq", "fieldAlias", "tqNum", "fieldSort", 2)).get("status"));
		assertEquals("1", post("/setFieldItems", map("table", "FIELD", "list", "[{\"fieldUri\":\"/tq\",\"fieldAlias\":\"tqId\",\"fieldSort\":1}]")).get("status"));
		List<Map<String, String>> list = cast(rest.postForObject("/getFieldList/tq?k=" + ConfUtil.APP_KEY, null, List.class));
		assertEquals("tqId", list.get(0).get("fieldAlias"));
		assertEquals(2, list.size());
		// IS_CUSTOM_COLS is static, so the finally block restores it to keep other tests seeing
		// all columns.
		ConfUtil.IS_CUSTOM_COLS = true;
		try {
			// Only the custom aliases tqId and tqNum are selected, and values come back as
			// strings.
			Map<String, String> row = items(aolai.queryList(null, tables, "/tq", map("tqId", "a1"), null, "0")).get(0);
			assertEquals(map("tqId", "a1", "tqNum", "3"), row);
			assertEquals("1", post("/delFieldInfo", map("where", "[{\"fieldUri\":\"/tq\"}]")).get("status"));
			// With the FIELD rows gone, all four TQ aliases are returned again.
			assertEquals(4, aolai.findAll(null, tables, "/tq", map("tqId", "a1"), null).get(0).size());
		} finally {
			ConfUtil.IS_CUSTOM_COLS = false;
		}
		assertEquals(0, rest.postForObject("/getFieldList/tq?k=" + ConfUtil.APP_KEY, null, List.class).size());
	}

	@Test
	void queries() {
		// like is an accepted operator. Limit 1 returns one row, but total counts both a-names
		// (apple, avocado), and tqNum desc puts avocado (5) first.
		Map<String, Object> page = aolai.queryList(map("table", "TQ", "limit", "1"), map("{tqName} like", "a%", "i18n", "en"), map("tqNum", "desc"));
		assertEquals(2, page.get("total"));
		assertEquals(map("tqId", "a2", "tqName", "avocado", "tqNum", "5", "tqGrp", "g2"), items(page).get(0));
		// Locale ZH selects TQ_NAME_ZH, where a1 was given "甲".
		assertEquals("甲", aolai.findAll(map("tqId", "a1", "i18n", "ZH"), null, null, "TQ").get(0).get("tqName"));
		// The list becomes "TQ_ID in" and, together with TQ_NUM != 1, leaves only a1 because b1
		// has tqNum 1.
		page = aolai.queryAll(map("tqId", Arrays.asList("a1", "b1"), "{tqNum} !=", 1), null, null, "TQ");
		assertEquals("a1", items(page).get(0).get("tqId"));
		assertEquals(1, page.get("total"));
		// TR joins on TR_GRP = TQ_GRP. tqGrp g1 matches a1 and b1, both paired with r1, so total
		// is 2, and offset 1 in ascending id order gives b1.
		Map<String, Map<String, String>> tables = map("TQ", null, "TR", map("trGrp", "tqGrp"));
		page = aolai.queryList(null, tables, null, map("tqGrp", "g1", "i18n", "EN"), map("tqId", "asc"), "1,1");
		assertEquals(2, page.get("total"));
		assertEquals(Arrays.asList("b1", "banana", "first"), Arrays.asList(items(page).get(0).get("tqId"), items(page).get(0).get("tqName"), items(page).get(0).get("trTitle")));
		// NOMETA has no metadata, so joinTable returns "" and the result is empty.
		assertTrue(aolai.findAll(null, map("TQ", null, "NOMETA", map("x", "tqId")), null, null, null).isEmpty());
	}

	@Test
	void conditionRules() {
		// 未知运算符、未知别名不作条件；null为is null；{V}依次取数组元素
		assertEquals(3, aolai.findAll(map("{tqNum} ;drop", 1, "nobody", 1), null, null, "TQ").size());
		// TQ_GRP is null matches none of the fixture rows.
		assertEquals(0, aolai.findAll(map("tqGrp", null), null, null, "TQ").size());
		// TQ_NUM > 4 matches a2 (5), and TQ_ID = 'b1' matches b1, giving two rows.
		assertEquals(2, aolai.findList("TQ", map("({tqNum} > {V} OR {tqId} = {V})", new String[] { "4", "'b1'" })).size());
		// ^a matches a1 and a2.
		assertEquals(2, aolai.findAll(map("{tqId} regexp", "^a"), null, null, "TQ").size());
		assertEquals(1, aolai.findAll(map("{tqNum} >=", 5), null, null, "TQ").size());
		// 行数：offset,n；非法的不用
		assertEquals("a2", aolai.findAll(null, map("tqId", "asc"), null, "TQ", null, "1,1").get(0).get("tqId"));
		// "1;1" fails the limit pattern and becomes "", so all three rows return.
		assertEquals(3, aolai.findAll(null, null, null, "TQ", null, "1;1").size());
		assertEquals("b1", aolai.findOne("TQ", map("tqNum", 1), null).get("tqId"));
		// No row has tqNum 9, so the result is an empty map rather than null.
		assertTrue(aolai.findOne("TQ", map("tqNum", 9), null).isEmpty());
	}

	@Test
	void tables() {
		assertTrue(aolai.tableExists(null, "TQ"));
		List<Map<String, String>> cols = aolai.getColumns(null, "TQ", "TQ_NAME%");
		// TQ_NAME% matches only the per-locale name columns, expected in the order ZH then EN.
		assertEquals(Arrays.asList("TQ_NAME_ZH", "TQ_NAME_EN"), Arrays.asList(cols.get(0).get("Field"), cols.get(1).get("Field")));
		assertEquals("PRI", aolai.getColumns(null, "TQ", "TQ_ID").get(0).get("Key"));
		assertTrue(aolai.getMetaTable().containsAll(Arrays.asList("TQ", "TR", "FIELD", "ACTION", "CERT")));
		// 带前缀的表：XTR
		aolai.createTable("X", "TR");
		assertTrue(aolai.tableExists("X", "TR"));
		aolai.dropTable("X", "TR");
		assertFalse(aolai.tableExists("X", "TR"));
		// A table name containing ";" is rejected with FailedException.
		assertThrows(FailedException.class, () -> aolai.createTable(null, "TR;x"));
	}

	@Test
	void records() {
		// The same batch succeeds twice only because dupl is "true".
		Map<String, String> items = map("table", "TR", "dupl", "true", "list", "[{\"trId\":\"r8\",\"trGrp\":\"x\"},{\"trId\":\"r9\",\"trGrp\":\"x\"}]");
		assertEquals("1", aolai.batchAdd(items).get("status"));
		assertEquals("1", aolai.batchAdd(items).get("status"));
		assertEquals("1", aolai.addRecord(null, "TR", map("trId", "r8", "trGrp", "y"), true).get("status"));
		// Without dupl, the existing key r8 makes the insert throw.
		assertThrows(Exception.class, () -> aolai.addRecord(null, "TR", map("trId", "r8"), false));
		// 按键更新一行，其他行不变；条件不匹配时为0
		assertEquals(1, dao.update(map("table", "TR"), map("TR_TITLE", "eighth"), map("TR_ID =", "r8")));
		assertEquals("eighth", aolai.findOne("TR", map("trId", "r8"), null).get("trTitle"));
		// r9 was inserted without a title, so it stays null.
		assertNull(aolai.findOne("TR", map("trId", "r9"), null).get("trTitle"));
		assertEquals(0, dao.update(map("table", "TR"), map("TR_TITLE", "none"), map("TR_ID =", "r0")));
		Map<String, String> dto = aolai.getDto("TR");
		// 空条件不删除；extra须同时满足
		assertEquals("0", aolai.delete(null, "TR", dto, map("{trGrp} drop", "x"), null).get("status"));
		// r8's trGrp became y in the replace above, so the extra condition trGrp x matches no row.
		assertEquals("0", aolai.delete(null, "TR", dto, map("trId", "r8"), map("trGrp", "x")).get("status"));
		assertEquals("1", aolai.delete(null, "TR", dto, map("trId", "r8"), map("trGrp", "y")).get("status"));
		// r0 does not exist, so the success comes from r9 alone.
		assertEquals("1", aolai.batchDelete(null, "TR", Arrays.asList(map("trId", "r9"), map("trId", "r0"))).get("status"));
		// Only the fixture rows r1 and r2 remain.
		assertEquals(2, aolai.findAll(null, null, null, "TR").size());
	}

}
