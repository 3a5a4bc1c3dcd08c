/*
 * Builds and runs SQL for tables described by rows of the GMETA metadata table, mapping each alias
 * that callers use to its column. Table metadata and per-URI custom column lists are read through
 * the dao and cached in Redis under keys starting with "m.". getDto turns the metadata into an
 * alias-to-column map, and setArgsAndCond fills the args map with fields, order and limit and
 * returns the conditions; the dao methods receive both. Multi-language columns carry an {i18n}
 * placeholder that is replaced by the chosen locale before any SQL text is produced. Subclasses
 * supply findAll.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.ConfUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

/*********************************************************************************
 * 
 * GmetaService.java 
 * 
 * 类功能简述      由元数据（GMETA）驱动的数据访问基类
 * 
 ********************************************************************************/
public abstract class GmetaService {

	@Autowired
	protected UtilsService utils;
	@Autowired
	protected RedisService redis;
	@Autowired
	protected AolaiDao dao;

	// 多语言字段的语言占位符
	private static final String I18N = "{i18n}";
	// 条件中的别名：{alias}
	private static final Pattern ALIAS = Pattern.compile("\\{(\\w+)\\}");
	// 带运算符的条件：{alias} op
	private static final Pattern EXPR = Pattern.compile("\\{(\\w+)\\}\\s*(\\S+)");

	// GMETA的别名与字段（table除外）
	protected final Map<String, String> gmeta = new LinkedHashMap<>();
	{
		// Each alias maps to META_ plus its upper-case name, e.g. "pkey" -> "META_PKEY". The table
		// key is added only where the metadata table itself is queried.
		String[] keys = { "field", "alias", "name", "type", "null", "i18n", "pkey", "width", "default", "sort" };
		for (String key : keys) {
			gmeta.put(key, "META_" + key.toUpperCase());
		}
	}

	// 带库名前缀的表名
	public String getTable(Object base, String table) {
		// No separator is inserted, so base "X" with table "TR" gives "XTR", and a null or empty
		// base leaves the bare name.
		return utils.isEmpty(base) ? table : base + table;
	}

	// 表的元数据（按排序），缓存于Redis
	public List<Map<String, String>> getTableMeta(Object table) {
		// The cache key is "m." plus the table, e.g. "m.TQ". A cache hit skips the database, so
		// this method returns the stored metadata until the entry expires after
		// ConfUtil.CACHE_TIME.
		String rk = "m." + table;
		String json = redis.get(rk);
		if (json != null) return utils.json2List(json);
		// The alias map is built from gmeta directly rather than through getDto, because getDto
		// calls this method and would recurse. Rows are filtered by table and sorted by sort
		// ascending from the unprefixed table GMETA.
		Map<String, String> dto = new LinkedHashMap<>(gmeta);
		dto.put("table", "META_TABLE");
		Map<String, Object> where = new HashMap<>();
		where.put("table", String.valueOf(table));
		Map<String, String> order = new HashMap<>();
		order.put("sort", "asc");
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(null, "GMETA"));
		List<Map<String, String>> list = dao.findList(args, setArgsAndCond(args, dto, where, order));
		// An empty result is serialised as "[]" and cached too, so a table without metadata keeps
		// returning an empty list until expiry.
		redis.set(rk, utils.obj2Str(list), ConfUtil.CACHE_TIME);
		return list;
	}

	// 表的别名与字段，多语言字段带语言占位符
	public Map<String, String> getDto(String table) {
		Map<String, String> dto = new LinkedHashMap<>();
		for (Map<String, String> item : getTableMeta(table)) {
			String field = item.get("field");
			// Columns with i18n "1" get the suffix _{i18n}, e.g. TQ_NAME becomes TQ_NAME_{i18n}
			// and later TQ_NAME_EN. Map order follows META_SORT because the metadata list is
			// sorted.
			dto.put(item.get("alias"), "1".equals(item.get("i18n")) ? field + "_" + I18N : field);
		}
		return dto;
	}

	// 自定义列：FIELD中该uriKey的别名（按排序），无则为空（即全部列）
	public Map<String, String> getMetaDto(Object base, String uriKey) {
		Map<String, String> dto = new LinkedHashMap<>();
		// With custom columns off, the empty map makes joinTable select every alias of the joined
		// tables.
		if (!ConfUtil.IS_CUSTOM_COLS) return dto;
		// base and uriKey are concatenated directly, so a null base with "/tq" gives the key
		// "m.null/tq".
		String rk = "m." + base + uriKey;
		String json = redis.get(rk);
		if (json != null) return utils.json2Map(json);
		for (Map<String, String> item : getFieldList(base, uriKey)) {
			dto.put(item.get("fieldAlias"), item.get("fieldName"));
		}
		redis.set(rk, utils.obj2Str(dto), ConfUtil.CACHE_TIME);
		return dto;
	}

	// FIELD中该uriKey的自定义列
	public List<Map<String, String>> getFieldList(Object base, String uriKey) {
		Map<String, Object> where = new HashMap<>();
		where.put("fieldUri", uriKey);
		Map<String, String> order = new HashMap<>();
		order.put("fieldSort", "asc");
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(base, "FIELD"));
		// The FIELD table's own metadata must define the aliases fieldUri, fieldSort, fieldAlias
		// and fieldName used here and in getMetaDto.
		return dao.findList(args, setArgsAndCond(args, getDto("FIELD"), where, order));
	}

	// 条件中的语言：I18N_LOCALES之一，否则取第一个
	private String getLang(Map<String, ?> map) {
		// A null map yields "", and a missing i18n entry yields "NULL" from String.valueOf(null).
		// Either is kept only if it appears in ConfUtil.I18N_LOCALES, otherwise the first locale
		// applies; "en" becomes "EN" before the check.
		String lang = map == null ? "" : String.valueOf(map.get("i18n")).toUpperCase();
		return utils.findIn(ConfUtil.I18N_LOCALES, lang) ? lang : ConfUtil.I18N_LOCALES[0];
	}

	// 替换多语言字段的语言占位符
	private Map<String, String> i18nDto(Map<String, String> dto, String lang) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : dto.entrySet()) {
			map.put(e.getKey(), e.getValue().replace(I18N, lang));
		}
		return map;
	}

	// 数组转List
	private Object toList(Object val) {
		// Arrays become Lists so that the Collection test below renders them as "in" rather than
		// "=".
		return val instanceof Object[] ? Arrays.asList((Object[]) val) : val;
	}

	// 查询条件：SQL文本 -> 参数值（参数值一律绑定）
	private Map<String, Object> getCond(Map<String, String> dto, Map<String, Object> where) {
		Map<String, Object> cond = new LinkedHashMap<>();
		if (where == null) return cond;
		for (Map.Entry<String, Object> e : where.entrySet()) {
			String key = e.getKey();
			Object val = toList(e.getValue());
			Matcher m = EXPR.matcher(key);
			// i18n only selects the language and is never turned into a condition.
			if ("i18n".equals(key)) {
				continue;
			} else if (key.contains("{V}") && e.getValue() instanceof String[]) {
				// 调用方的SQL：{alias}换成字段，{V}依次换成数组元素
				String sql = getSql(dto, key, (String[]) e.getValue());
				// An unresolved alias or too few values drop the whole clause, so no placeholder
				// reaches the SQL. The clause is stored as a key with a null value, so nothing is
				// bound for it.
				if (sql != null) cond.put(sql, null);
			} else if (dto.containsKey(key)) {
				// For a plain alias key, null gives "col is null", a List gives "col in" with the
				// list as value, and anything else gives "col =". For example, tqId=[a1,b1] gives
				// the key "TQ_ID in".
				String col = dto.get(key);
				if (val == null) cond.put(col + " is null", null);
				else cond.put(col + (val instanceof Collection ? " in" : " ="), val);
			} else if (m.matches() && dto.containsKey(m.group(1))) {
				// This branch handles keys of the form "{alias} op", e.g. "{tqNum} >=" becomes
				// "TQ_NUM >=" with 5 bound. The operator must be listed in ConfUtil.SQL_EXPR, so a
				// key like "{tqNum} ;drop" is skipped. Keys matching neither a known alias nor
				// this form are skipped as well.
				String op = m.group(2).toLowerCase();
				if (!utils.findIn(ConfUtil.SQL_EXPR, op)) continue;
				if ("regexp".equals(op)) op = ConfUtil.REGEXP.trim();
				if ("rlike".equals(op)) op = ConfUtil.RLIKE.trim();
				String sql = dto.get(m.group(1)) + " " + op;
				// A null value writes the literal null after the operator, with no bound
				// parameter.
				if (val == null) cond.put(sql + " null", null);
				else cond.put(sql, val);
			}
		}
		return cond;
	}

	// 替换{alias}与{V}，有未知别名或缺值时返回null
	private String getSql(Map<String, String> dto, String key, String[] vals) {
		// Every {word} is visited: {V} takes the next array element in order, and any other name
		// is looked up as an alias. For example, "({tqNum} > {V} OR {tqId} = {V})" with
		// ["4","'b1'"] gives "(TQ_NUM > 4 OR TQ_ID = 'b1')". Values are inserted into the SQL text
		// as given, and quoteReplacement keeps $ and \ in them literal. Extra elements are
		// ignored.
		Matcher m = ALIAS.matcher(key);
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (m.find()) {
			String rep = "V".equals(m.group(1)) ? (i < vals.length ? vals[i++] : null) : dto.get(m.group(1));
			if (rep == null) return null;
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// 设置查询字段、排序、行数，返回查询条件
	public Map<String, Object> setArgsAndCond(Map<String, String> args, Map<String, String> dto, Map<String, Object> where, Map<String, String> order) {
		// The language is resolved first, so one dto serves every locale, and fields, order and
		// conditions all use the localized columns.
		Map<String, String> cols = i18nDto(dto, getLang(where));
		List<String> fields = new ArrayList<>();
		for (Map.Entry<String, String> e : cols.entrySet()) {
			// Every column is selected as CHAR under its alias, e.g. "CAST(TQ_NUM AS CHAR) AS
			// `tqNum`", which is why rows come back as string maps.
			fields.add("CAST(" + e.getValue() + " AS CHAR) AS `" + e.getKey() + "`");
		}
		args.put("fields", String.join(",", fields));
		List<String> sort = new ArrayList<>();
		if (order != null) {
			for (Map.Entry<String, String> e : order.entrySet()) {
				// Sort keys that are not aliases are dropped, and any value other than desc
				// (case-insensitive) sorts ascending.
				if (!cols.containsKey(e.getKey())) continue;
				sort.add(cols.get(e.getKey()) + ("desc".equalsIgnoreCase(e.getValue()) ? " desc" : " asc"));
			}
		}
		args.put("order", String.join(",", sort));
		String limit = args.get("limit");
		// An empty limit falls back to ConfUtil.LIMIT_ROWS. After that only "n" or "offset,n"
		// other than "0" survive, so "1;1" or "0" become "", which means no row limit.
		if (utils.isEmpty(limit)) limit = ConfUtil.LIMIT_ROWS;
		args.put("limit", utils.isMatch(limit, "\\d+(,\\d+)?") && !"0".equals(limit) ? limit : "");
		// The conditions are built from cols, so where-keys for i18n aliases hit the localized
		// column.
		return getCond(cols, where);
	}

	// 关联查询的表：第一个为主表，其后每表为“本表别名 -> 前表别名”
	public String joinTable(Object base, Map<String, String> dto, Map<String, Map<String, String>> tables, String left) {
		// all collects alias -> "table.column" across the tables in order, and putIfAbsent lets
		// the first table that defines an alias keep it.
		Map<String, String> all = new LinkedHashMap<>();
		String from = "";
		for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
			Map<String, String> cols = getDto(e.getKey());
			// Any table without metadata aborts the whole join with "", which callers treat as no
			// result. The first table's join map is never read, so it may be null.
			if (cols.isEmpty()) return "";
			String table = getTable(base, e.getKey());
			if (from.length() == 0) {
				from = table;
			} else {
				String on = "";
				for (Map.Entry<String, String> j : e.getValue().entrySet()) {
					// Each pair maps an alias of this table to an alias already seen in an earlier
					// table, and an unknown alias on either side aborts. For example, TR with
					// {trGrp: tqGrp} and left "LEFT" gives "TQ LEFT JOIN TR ON TR.TR_GRP =
					// TQ.TQ_GRP".
					if (!cols.containsKey(j.getKey()) || !all.containsKey(j.getValue())) return "";
					if (on.length() > 0) on += " AND ";
					on += table + "." + cols.get(j.getKey()) + " = " + all.get(j.getValue());
				}
				from += " " + left + " JOIN " + table + " ON " + on;
			}
			for (Map.Entry<String, String> c : cols.entrySet()) {
				all.putIfAbsent(c.getKey(), table + "." + c.getValue());
			}
		}
		// dto is modified in place for the caller. If it is empty it receives every alias;
		// otherwise its entries are rewritten to qualified columns and aliases absent from the
		// tables are removed.
		if (dto.isEmpty()) {
			dto.putAll(all);
		} else {
			Iterator<Map.Entry<String, String>> it = dto.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				if (all.containsKey(e.getKey())) e.setValue(all.get(e.getKey()));
				else it.remove();
			}
		}
		return from;
	}

	/**
	 * args.table arrives as the bare name used for the metadata lookup and is replaced with the
	 * base-prefixed name only afterwards. An unknown table returns an empty list without a query.
	 */
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where, Map<String, String> order) {
		String table = args.get("table");
		Map<String, String> dto = getDto(table);
		if (dto.isEmpty()) return new ArrayList<>();
		args.put("table", getTable(args.get("base"), table));
		return dao.findList(args, setArgsAndCond(args, dto, where, order));
	}

	/**
	 * The limit goes through the same validation in setArgsAndCond, and uriKey selects custom
	 * columns only when they are enabled.
	 */
	public List<Map<String, String>> findList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String left, String limit) {
		Map<String, String> dto = getMetaDto(base, uriKey);
		String table = joinTable(base, dto, tables, left);
		if (table.length() == 0) return new ArrayList<>();
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("limit", limit);
		return dao.findList(args, setArgsAndCond(args, dto, where, order));
	}

	public List<Map<String, String>> findList(String table, Map<String, Object> where) {
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		return findList(args, where, null);
	}

	// 单条记录，加上"status":"1"；无则为空
	public Map<String, String> findOne(String table, Map<String, Object> where, String uriKey) {
		// The query is built as a one-table join, so custom columns for uriKey apply, and no base
		// prefix is used. An unknown table or no matching row gives an empty map, so callers check
		// isEmpty rather than null.
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		tables.put(table, null);
		Map<String, String> dto = getMetaDto(null, uriKey);
		Map<String, String> args = new HashMap<>();
		args.put("table", joinTable(null, dto, tables, null));
		if (args.get("table").length() == 0) return new HashMap<>();
		Map<String, String> result = dao.findOne(args, setArgsAndCond(args, dto, where, null));
		if (result == null) return new HashMap<>();
		result.put("status", "1");
		return result;
	}

	public int count(Map<String, String> args, Map<String, Object> cond) {
		return dao.countRows(args, cond);
	}

	public abstract List<Map<String, String>> findAll(Map<String, Object> where, Map<String, String> order, String... params);

	// 非标量的值（List、Map）转成JSON文本
	private Object toValue(Object val) {
		// Lists and Maps are stored as JSON text in a single column, and other values pass to the
		// dao unchanged.
		return val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val;
	}

	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data, boolean dupl) {
		return addRecord(base, table, getDto(table), data, dupl);
	}

	// 新增一条记录，dupl：主键重复时替换
	public Map<String, String> addRecord(Object base, String table, Map<String, String> dto, Map<String, Object> data, boolean dupl) {
		// Only aliases present in data become columns, using the localized column for i18n fields;
		// e.g. {tqName:"甲", i18n:"ZH"} writes TQ_NAME_ZH. If no alias matches, the method returns
		// a failure result without a database call.
		Map<String, Object> row = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : i18nDto(dto, getLang(data)).entrySet()) {
			if (data.containsKey(e.getKey())) row.put(e.getValue(), toValue(data.get(e.getKey())));
		}
		if (row.isEmpty()) return utils.result(false);
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(base, table));
		// The dupl flag is passed to the dao only when set.
		if (dupl) args.put("dupl", "1");
		return utils.result(dao.addOne(args, row) > 0);
	}

	// 批量新增：items含base、table、dupl及list（JSON数组文本）
	public Map<String, String> batchAdd(Map<String, String> items) {
		// The work runs in two passes. The first gathers the union of column -> alias over all
		// items so every row has the same columns, and the second fills each row in that order,
		// with null where an item lacks the alias.
		String table = items.get("table");
		Map<String, String> dto = i18nDto(getDto(table), getLang(items));
		List<Map<String, Object>> list = utils.json2List(items.get("list"));
		Map<String, Object> data = new LinkedHashMap<>();
		for (Map<String, Object> item : list) {
			for (Map.Entry<String, String> e : dto.entrySet()) {
				if (item.containsKey(e.getKey())) data.put(e.getValue(), e.getKey());
			}
		}
		if (data.isEmpty()) return utils.result(false);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> item : list) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : data.entrySet()) {
				row.put(e.getKey(), toValue(item.get(e.getValue())));
			}
			rows.add(row);
		}
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(items.get("base"), table));
		// parseBoolean enables dupl only for "true", in any letter case.
		if (Boolean.parseBoolean(items.get("dupl"))) args.put("dupl", "1");
		return utils.result(dao.batchAdd(args, data, rows) > 0);
	}

	// 删除：条件为空时不删除，extra为每行须另外满足的条件
	public Map<String, String> delete(Object base, String table, Map<String, String> dto, Map<String, Object> where, Map<String, Object> extra) {
		// Emptiness is checked on where alone, before extra is merged, so extra can never make a
		// delete happen by itself. For example, {"{trGrp} drop": "x"} gives no condition and a
		// failure result.
		Map<String, String> cols = i18nDto(dto, getLang(where));
		Map<String, Object> cond = getCond(cols, where);
		if (cond.isEmpty()) return utils.result(false);
		cond.putAll(getCond(cols, extra));
		Map<String, String> args = new HashMap<>();
		args.put("table", getTable(base, table));
		return utils.result(dao.delete(args, cond) > 0);
	}

	public Map<String, String> batchDelete(Object base, String table, Map<String, String> dto, List<Map<String, Object>> list, Map<String, Object> extra) {
		boolean done = false;
		// Every where runs, since |= does not short-circuit. The result is success if at least one
		// delete removed rows.
		for (Map<String, Object> where : list) {
			done |= utils.isSuccess(delete(base, table, dto, where, extra));
		}
		return utils.result(done);
	}

	public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list) {
		return batchDelete(base, table, getDto(table), list, null);
	}

	// 用户在该应用的机构与岗位
	public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user) {
		// compId comes from the user's ConfUtil.USERCOMP entry. userDuty is JSON keyed by app
		// code, so a missing appCode looks up the key "null".
		Map<String, Object> duty = new HashMap<>();
		duty.put("compId", user.get(ConfUtil.USERCOMP));
		Map<String, Object> userDuty = utils.json2Map(user.get("userDuty"));
		duty.put("dutyId", userDuty.get(String.valueOf(params.get("appCode"))));
		return duty;
	}

}
