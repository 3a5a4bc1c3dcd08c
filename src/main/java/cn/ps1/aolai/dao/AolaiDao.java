/*
 * Declares the MyBatis-style data access calls that the service layer runs for generic table
 * operations, metadata reads and role lookups. Most calls take an args map with table-level
 * settings such as the table name, plus a condition or value map. The Param names (map, data,
 * cond, values, list, table) are the names under which each argument is exposed to the statement
 * bound to the method.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/*********************************************************************************
 * 
 * AolaiDao.java 
 * 
 * 类功能简述      aolai框架的数据访问类
 * 
 ********************************************************************************/
@Repository
public interface AolaiDao {
	
	/**
	 * Receives the table name and column definitions in one string map; AolaiService.createTable
	 * fills it with the keys table and fields.
	 */
	public void create(Map<String, String> args);
    
    public void drop(@Param("table")String table);
    
    public void alter(Map<String, String> args);
    
    @Deprecated
	public List<Map<String, String>> query(@Param("sqlStr")String sqlStr);
	
	/**
	 * Returns an int, which is typically the count of rows the statement affected.
	 */
	public int addOne(@Param("map")Map<String, String> args, @Param("data")Map<String, Object> data);
	
	/**
	 * The single data map and the list of rows are passed together under separate names, so the
	 * statement can use both.
	 */
	public int batchAdd(@Param("map")Map<String, String> args, @Param("data")Map<String, Object> data, @Param("list")List<Map<String, Object>> list);
	
	public int delete(@Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);
	
	public int update(@Param("map")Map<String, String> args, @Param("values")Map<String, Object> values, @Param("cond")Map<String, Object> cond);
	
	public List<Map<String, String>> findList(@Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);
	
	public Map<String, String> findOne(@Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);
	
	/**
	 * AolaiService.queryList runs this with the same args and cond it passes to findList, so the
	 * total matches the filtered rows.
	 */
	public int countRows(@Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);
	
	public List<String> getMetaTable(@Param("gmeta")String gmeta);
	
	public List<String> showTables(@Param("table")String table);
	
	/**
	 * Takes a plain map holding table and field, as built by AolaiService.getColumns.
	 */
	public List<Map<String, String>> showColumns(Map<String, String> m);
	
	public List<Map<String, String>> getMeta(@Param("map")Map<String, String> args, @Param("cond")String[] cond);
	
	public List<Map<String, String>> getMenuRole(Map<String, Object> cond);
	
	public List<Map<String, String>> getActionRole(Map<String, Object> cond);
	
	public int getMaxCode(@Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);
	
	public List<Map<String, String>> groupCount(@Param("table")String table, @Param("map")Map<String, String> args, @Param("cond")Map<String, Object> cond);

}
