/*
 * Shared constants: the UTF-8 encoding name and its Charset, date and time patterns, durations
 * counted in seconds, and short key prefixes for Redis data.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;

public class Const {

	/**
	 * 编码类型，字符类型数据
	 */
	public static final String UTF8 = "UTF-8";
	@Deprecated
	public static final Charset CHARSET = Charset.forName(UTF8);

	/**
	 * 时间格式
	 */
	// 日期
	public static final String MON = "yyyyMM";
	/**
	 * Pattern letters follow the usual Java date formatting rules; DAY gives eight digits with no
	 * separators, SDF and DTF add dashes and a time.
	 */
	public static final String DAY = "yyyyMMdd";
	public static final String SDF = "yyyy-MM-dd";
	public static final String DTF = "yyyy-MM-dd HH:mm:ss";
	public static final String MSEC = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * 时长（秒）
	 */
	// 天
	public static final int ONE_DD = 24 * 60 * 60;
	// 小时
	public static final int TEN_HH = 10 * 60 * 60;
	/**
	 * TWO_HH is 2 * 60 * 60 = 7200 seconds, the same number ConfUtil uses as its default
	 * CACHE_TIME.
	 */
	public static final int TWO_HH = 2 * 60 * 60;
	public static final int ONE_HH = 60 * 60;
	// 分钟
	public static final int TEN_MM = 10 * 60;
	public static final int TWO_MM = 2 * 60;
	public static final int ONE_MM = 60;

	/**
	 * REDIS数据.
	 */
	public static final String RDS_APPID = "a.";
	/**
	 * Every prefix is distinct; RDS_LOSS uses an upper-case L, so key comparisons must keep case.
	 */
	public static final String RDS_BASE = "b.";
	public static final String RDS_COMP = "c.";
	public static final String RDS_DENY = "d.";
	public static final String RDS_FLAG = "f.";
	public static final String RDS_CERT = "k.";
	public static final String RDS_LOSS = "L.";
	public static final String RDS_ADDR = "i.";
	public static final String RDS_META = "m.";
	public static final String RDS_ORGN = "o.";
	public static final String RDS_PAGE = "p.";
	public static final String RDS_ROLE = "r.";
	public static final String RDS_TOKEN = "t.";
	public static final String RDS_USER = "u.";
	public static final String RDS_CODE = "v.";

}
