/*
 * Exposes request handlers and query helpers built on the metadata and data access support
 * inherited from GmetaService. Handlers parse the request's JSON parameters, check the required
 * keys and throw FailedException when a check fails. Each change to GMETA or FIELD data is
 * followed by clearing the Redis keys that start with "m." when the result status is "1". The
 * query overloads either reduce to a positional queryAll or findAll call, or build an args and
 * cond pair that is used first for the row count and then for the page of rows. createTable
 * produces DDL text from a table's metadata rows.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/*********************************************************************************
 * 
 * AolaiService.java 
 * 
 * 类功能简述      aolai框架的数据访问类
 * 
 ********************************************************************************/
@Service
public class AolaiService extends GmetaService {
	
	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);
	
	/**
	 * Keys that setMetaItem requires in the request parameters before it writes a metadata row.
	 */
	private static final String[] metaKeys = {
	    "field", "alias", "name", "type", "null", "i18n", "pkey", "width", "default", "sort", "table"
	};
	
	public Map<String, Object> getMetaList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Object table = params.get("table");
		// A request without a table parameter is rejected before any lookup is made.
		if(table == null) throw new FailedException();
		return utils.success(getTableMeta(table));
	}
	
	public Map<String, String> setMetaItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		if(!utils.availParams(params, metaKeys)) throw new FailedException();
		Map<String, String> dto = getMetaDto();
		// The last argument is passed as true, which matches the dupl flag of addMeta.
		Map<String, String> result = addRecord(null, "GMETA", dto, params, true);
		return eraseMetaDto(result);
	}
	
	public Map<String, String> delMetaItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		// A missing where value becomes the text "null" before it is parsed, so an empty result
		// map is the only condition that is rejected.
		String whr = String.valueOf(params.get("where"));
		Map<String, Object> where = utils.json2Map(whr);
		if(where.isEmpty()) throw new FailedException();
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = delete(null, "GMETA", dto, where, null);
		return eraseMetaDto(result);
	}
	
	public Map<String, String> delMetaItems(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		String whr = String.valueOf(params.get("where"));
		List<Map<String, Object>> list = utils.json2List(whr);
		if(list.size() == 0) throw new FailedException();
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = batchDelete(null, "GMETA", dto, list, null);
		return eraseMetaDto(result);
	}

	public List<Map<String, String>> getFieldList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		return getFieldList(params.get("base"), utils.getRequestURI(req));
	}
	
	public Map<String, String> setFieldItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		// Only aliases of FIELD columns whose null flag is "1" are required; getMetaSql turns that
		// same flag into NOT NULL.
		if(!utils.availParams(params, getMetaKeys("FIELD", "null"))) throw new FailedException();
		Object base = params.get("base");
		Map<String, String> result = addRecord(base, "FIELD", params, true);
		return eraseMetaDto(result, base);
	}
	
	public Map<String, String> setFieldItems(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		// The table key must be present, although it is then overwritten with FIELD.
		if(!params.containsKey("table")) throw new FailedException();
		Map<String, String> items = utils.obj2Map(params);
		items.put("table", "FIELD");
		items.put("dupl", "true");
		Map<String, String> result = batchAdd(items);
		return eraseMetaDto(result, params.get("base"));
	}
	
	public Map<String, String> delFieldInfo(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Object obj = params.get("where");
		if(utils.isEmpty(obj)) throw new FailedException();
		String whr = String.valueOf(obj);
		List<Map<String, Object>> list = utils.json2List(whr);
		Object base = params.get("base");
		Map<String, String> result = batchDelete(base, "FIELD", list);
		return eraseMetaDto(result);
	}
	
	/**
	 * Always clears the shared "m.*" keys, whatever base the caller used.
	 */
	private <T> Map<String, T> eraseMetaDto(Map<String, T> result) {
		return eraseMetaDto(result, "");
	}

	/**
	 * Clears the cache only on status "1". With IS_CUSTOM_COLS, base "b1" clears "m.b1*";
	 * otherwise "m.*" clears the keys of every base.
	 */
	private <T> Map<String, T> eraseMetaDto(Map<String, T> result, Object base) {
		if("1".equals(result.get("status"))) {
			eraseMetaDto(ConfUtil.IS_CUSTOM_COLS ? base : "");
		}
		return result;
	}
	
	private void eraseMetaDto(Object rk) {
		// A null rk produces the pattern "m.null*".
		redis.delKeys("m." + rk + "*");
	}

	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String limit) {
		return queryList(base, tables, uriKey, where, order, "left", limit);
	}
	
	/**
	 * The DTO for uriKey picks the joined table expression; an empty join result returns a page
	 * with total 0 and no items, and skips both queries.
	 */
	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String left, final String limit) {
		Map<String, String> dto = getMetaDto(base, uriKey);
		String table = joinTable(base, dto, tables, left);
		if(utils.isEmpty(table)) return splitPage(0, new ArrayList<Map<String, String>>());
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("alias", uriKey);
		args.put("limit", limit);
		// Both count and findList below use the same args and cond, so the total describes the
		// same filter as the returned items, apart from the limit.
		Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
		int total = count(args, cond);
		LOG.debug("> total..." + total);	
		List<Map<String, String>> items = dao.findList(args, cond);
		return splitPage(total, items);
	}
	
	/**
	 * Builds the common page shape used by every queryList overload: {"total": n, "items": rows}.
	 */
	private Map<String, Object> splitPage(int total, List<Map<String, String>> items) {
		Map<String, Object> result = new HashMap<>();
		result.put("total", total);
		result.put("items", items);
		return result;
	}
	
	public Map<String, Object> queryList(Map<String, String> args, Map<String, Object> where, Map<String, String> order) {
		String table = args.get("table");
		// The DTO is resolved from the logical table name before args.table is replaced with the
		// name qualified by base. setArgsAndCond therefore still sees the logical name, while
		// count and findList use the resolved one.
		Map<String, String> dto = getDto(table);
		table = getTable(args.get("base"), table);
		Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
		args.put("table", table);
		int total = count(args, cond);
		List<Map<String, String>> items = dao.findList(args, cond);
		return splitPage(total, items);
	}
	
	public Map<String, Object> queryList(Map<String, String> args, Map<String, Object> where) {
		return queryList(args, where, null);
	}
	
	public Map<String, Object> queryList(Object base, String table, String uriKey, Map<String, Object> where, Map<String, String> order) {
		// A null base stays null rather than becoming the text "null".
		String db = base == null ? null : String.valueOf(base);
		return queryAll(where, order, db, table, uriKey);
	}
	
	public Map<String, Object> queryList(Object base, String table, String uriKey, Map<String, Object> where) {
		return queryList(base, table, uriKey, where, null);
	}
	
	public Map<String, Object> queryList(String table, String uriKey, Map<String, Object> where) {
		return queryList(null, table, uriKey, where, null);
	}
	
	public Map<String, Object> queryList(String table, Map<String, Object> where) {
		return queryList(table, null, where);
	}
	
	public Map<String, Object> queryAll(Map<String, Object> where, Map<String, String> order, String... params) {
		// Values are mapped by position to base, table, alias and limit, so callers pass two to
		// four. For example ("b1", "USER", "u") sets base=b1, table=USER, alias=u and no limit.
		if(params == null || params.length < 2) return splitPage(0, new ArrayList<Map<String, String>>());
		String[] keys = {"base", "table", "alias", "limit"};
		Map<String, String> args = new HashMap<>();
		for(int i=0; i<params.length; i++){
			args.put(keys[i], params[i]);
		}
		return queryList(args, where, order);
	}
	
	@Override
	public List<Map<String, String>> findAll(Map<String, Object> where, Map<String, String> order, String... params) {
		// Uses the same positional mapping as queryAll, but returns an empty list instead of an
		// empty page when fewer than two values are given.
		if(params == null || params.length < 2) return new ArrayList<>();
		String[] keys = {"base", "table", "alias", "limit"};
		Map<String, String> args = new HashMap<>();
		for(int i=0; i<params.length; i++){
			args.put(keys[i], params[i]);
		}
		return findList(args, where, order);
	}
	
	public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order) {
		// Defaults to a left join and passes limit "0" to findList.
		return findList(base, tables, uriKey, where, order, "left", "0");
	}
	
	public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String left) {
		return findList(base, tables, uriKey, where, order, left, "0");
	}
	
	@Deprecated
	public Map<String, String> addMeta(Map<String, Object> data, boolean dupl) {
		return addRecord(null, "GMETA", getMetaDto(), data, dupl);
	}
	
	@Deprecated
	public Map<String, String> delMeta(List<Map<String, Object>> list) {
		return batchDelete(null, "GMETA", getMetaDto(), list, null);
	}
	
	/**
	 * Works on a copy, so setting table to META_TABLE leaves the shared gmeta map unchanged.
	 */
	private Map<String, String> getMetaDto() {
		Map<String, String> map = new HashMap<>();
		map.putAll(gmeta);
		map.put("table", "META_TABLE");
		return map;
	}
	
	/**
	 * Collects the alias of each metadata row whose column key equals "1". The set removes
	 * duplicates, and the order of the resulting array is not defined.
	 */
	private String[] getMetaKeys(String table, String key) {
		List<Map<String, String>> list = getTableMeta(table);
		Set<String> keySet = new HashSet<>();
		for(Map<String, String> item : list) {
			if("1".equals(item.get(key))) {
				keySet.add(item.get("alias"));
			}
		}
		String[] keys = new String[keySet.size()];
		return keySet.toArray(keys);
	}

	public boolean tableExists(Object base, String table) {
		List<String> list = dao.showTables(getTable(base, table));
		// A table counts as existing only when showTables returns at least one name for the
		// qualified table.
		return list.size() > 0;
	}

	public List<String> getMetaTable() {
		return dao.getMetaTable(getTable(null, "GMETA"));
	}

	public List<Map<String, String>> getColumns(Object base, String table, String field) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("field", field);
		return dao.showColumns(map);
	}

	public Map<String, String> dropTable(Object base, String table) {
		// Names that do not match \w+ are rejected before they reach the DDL statement.
		if(!utils.isMatch(table, "\\w+")) throw new FailedException();
		dao.drop(getTable(base, table));
		// Clears the cached metadata of all bases after the drop.
		eraseMetaDto("");
		return utils.success();
	}

	public Map<String, String> createTable(Object base, String table) {
		if(!utils.isMatch(table, "\\w+")) throw new FailedException();
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("fields", getMetaSql(table));
		dao.create(map);
		LOG.debug("> createTable..." + map);
		return utils.success();
	}

	/**
	 * Joins column definitions with commas and appends a composite key when any column has pkey
	 * "1". For example, {id, INT, null=1, pkey=1, default=""} and {name, VARCHAR(20), i18n=1,
	 * default="''"} with locales [zh, en] give "id INT NOT NULL,name_zh VARCHAR(20) DEFAULT
	 * '',name_en VARCHAR(20) DEFAULT '',PRIMARY KEY (id)".
	 */
	private String getMetaSql(String table) {
		List<Map<String, String>> meta = getTableMeta(table);
		String sql = "";
		String pkey = "";
		String[] lang = ConfUtil.I18N_LOCALES;
		for(int i=0; i<meta.size(); i++) {
			if(i > 0) sql += ",";
			Map<String, String> map = meta.get(i);
			// An i18n column becomes one physical column per configured locale, each with a name
			// ending in _locale and the same type and flags.
			if("1".equals(map.get("i18n"))) {
				for(int j=0; j<lang.length; j++) {
					if(j > 0) sql += ",";
					String field = map.get("field") + "_" + lang[j];
					sql += field + " " + map.get("type");
					if("1".equals(map.get("null"))) sql += " NOT NULL";
					// When a localized column is a key, every locale column joins the primary key.
					if("1".equals(map.get("pkey"))) {
						if(pkey.length() > 0) pkey += ",";
						pkey += field;
					}
					// Each metadata row must carry a non-null default value, using an empty string
					// for none, because length() is called on it directly.
					if(map.get("default").length() > 0) {
						sql += " DEFAULT " + map.get("default");
					}
				}
			} else {
				String field = map.get("field");
				sql += field + " " + map.get("type");
				if("1".equals(map.get("null"))) sql += " NOT NULL";
				if("1".equals(map.get("pkey"))) {
					if(pkey.length() > 0) pkey += ",";
					pkey += field;
				}
				if(map.get("default").length() > 0) {
					sql += " DEFAULT " + map.get("default");
				}
			}
		}
		if(pkey.length() > 0) {
			sql += ",PRIMARY KEY (" + pkey + ")";
		}
		return sql;
	}
	
}
