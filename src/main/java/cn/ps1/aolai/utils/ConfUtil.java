package cn.ps1.aolai.utils;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds config, params and valid bundles, read once when the class loads. If a bundle is absent,
 * getBundle throws and class loading fails.
 */
public class ConfUtil {

	// 日志对象
	private static Logger LOG = LoggerFactory.getLogger(ConfUtil.class);
	// 默认配置
	private static ResourceBundle CONF = ResourceBundle
			.getBundle("config");
	// 参数配置
	private static ResourceBundle PARAM = ResourceBundle
			.getBundle("params");
	// 验证配置
	private static ResourceBundle VALID = ResourceBundle
			.getBundle("valid");

	// 公钥私钥标识
	public static final String PUB_KEY = "pubk";
	public static final String PRI_KEY = "prik";
	// JSON标识
	public static final String JSONSTR = "jsonstr";
	// IP地址标识
	public static final String IPADDR = "ipaddr";
	// Token标识
	public static final String TOKEN = "token";
	// 证书K值
	public static final String CERT_K = "k";
	// 逗号分号分割符
	public static final String COMMA = ",|;";
	// 用户号标识
	public static final String USERID = "userId";
	// 用户信息
	public static final String USERCOMP = "userComp";
	// 证书号标识
	public static final String CERTID = "certId";
	// 跟踪号标识
	public static final String TRACEID = "traceId";


	/**
	 * 全局配置参数
	 */
	// APP验签码
	public static String APP_KEY = "";
	// 加密密钥K
	public static String ENC_KEY = "";
	// APP应用码
	public static String APP_CODE = "";
	// APP应用核
	public static String APP_CORE = "";
	// APP应用主
	public static String APP_MAIN = "";
	// 数据库BaseKey
	public static String BASE_DBID = "";
	// 多数据库Dot
	public static String BASE_DOT = "";
	// 数据库名变量
	public static String BASE_NAME = "";
	// 主库名变量
	public static String BASE_MAIN = "";
	// I18N语言
	public static String[] I18N_LOCALES = new String[] {};
	// SSO服务端
	public static String SSO_URL = "";
	// 验证标记
	public static String VALID_MUST = "";
	// 数据行数
	public static String LIMIT_ROWS = "";
	// HTTP客户端
	public static int HTTP_TIMEOUT = 120000;
	// REDIS缓存
	public static int CACHE_TIME = 7200;
	// SQL标记
	public static String[] SQL_EXPR = new String[] {
		"=" //0
		, ">" //1
		, "<" //2
		, ">=" //3
		, "<=" //4
		, "<>" //5
		, "!=" //6
		, "regexp" //7
		, "rlike" //8
		, "is" //9
		, "not" //10
		, "null" //11
		, "and" //12
		, "or" //13
		, "like" //14
		, "in" //15
		, "(" //16
		, ")" //17
		, "between" //18
		, "length(" //19
	};
	// API权限
	public static boolean API_PERMIT = false;
	// 是否跟踪
	public static boolean IS_TRACKING = false;
	// 是否公开
	public static boolean IS_API_OPEN = false;
	// 是否加密
	public static boolean IS_ENC_RESP = false;
	// 是否日志
	public static boolean IS_LOG_RESP = false;
	// 是否免签
	public static boolean IS_ENC_OMIT = false;
	// 同一用户同时登陆
	public static boolean IS_MULTI_LOGIN = false;
	// 自定义列选项
	public static boolean IS_CUSTOM_COLS = false;
	// 正则运算符
	public static String REGEXP = " ";
	public static String RLIKE = " ";

	// 初始化
	static {
		// Without app.key a random key is made at each start, so no fixed key in the source passes.
		APP_KEY = getConf("app.key", Digest.randStr("app.key"));
		// Must run after APP_KEY is set, because ENC_KEY is derived from it. Changing app.key also
		// changes ENC_KEY.
		ENC_KEY = Digest.md5(APP_KEY);
		APP_CODE = getConf("app.code");
		APP_CORE = getConf("app.core");
		APP_MAIN = getConf("app.main");
		BASE_DBID = getConf("base.dbid", "baseId");
		BASE_DOT = getConf("base.dot", ".");
		BASE_NAME = getConf("base.name");
		BASE_MAIN = getConf("base.main", "public");
		// Splits on commas or semicolons, so "ZH;EN,JA" gives three locales.
		I18N_LOCALES = getConf("i18n.locales", "ZH,EN").split(COMMA);
		SSO_URL = getConf("sso.url");
		VALID_MUST = getConf("valid.must");
		LIMIT_ROWS = getConf("limit.rows");
		// A non-numeric value throws during class initialization and makes ConfUtil unusable.
		HTTP_TIMEOUT = Integer.parseInt(getConf("http.timeout", "120000"));
		String conf = getConf("cache.time");
		// An empty cache.time keeps the 7200 default.
		if(conf.length() > 0){
			CACHE_TIME = Integer.parseInt(conf);
		}
		// Any non-empty value turns a flag on, except "false" or "0".
		API_PERMIT = getFlag("api.permit");
		IS_TRACKING = getFlag("app.trace");
		IS_API_OPEN = getFlag("api.open");
		IS_ENC_RESP = getFlag("enc.resp");
		IS_LOG_RESP = getFlag("log.resp");
		IS_ENC_OMIT = getFlag("enc.omit");
		IS_MULTI_LOGIN = getFlag("multi.login");
		IS_CUSTOM_COLS = getFlag("cols.custom");
		// Appends to the initial space, so the default yields " regexp".
		REGEXP += getConf("sql.regexp","regexp");
		RLIKE += getConf("sql.rlike","rlike");
		conf = getConf("sql.expr");
		if(conf.length() > 0){
			// Replaces the whole default table. The index numbers beside the defaults hold only if
			// the same order is kept.
			SQL_EXPR = conf.split(COMMA);
		}
	}

	/**
	 * 获取配置.
	 * @param key
	 * @param def
	 * @return
	 */
	public static String getConf(String key, String def){
		return getProp(CONF, key, def);
	}

	/**
	 * 获取配置.
	 * @param key
	 * @return
	 */
	public static String getConf(String key){
		return getProp(CONF, key, "");
	}

	/**
	 * 获取开关：空、false或0为关闭.
	 * @param key
	 * @return
	 */
	private static boolean getFlag(String key){
		String val = getConf(key).trim();
		return val.length() > 0 && !"false".equalsIgnoreCase(val) && !"0".equals(val);
	}

	/**
	 * 获取参数.
	 * @param key
	 * @return
	 */
	public static String getParam(String key){
		return getProp(PARAM, key, "");
	}

	/**
	 * 获取验证.
	 * @param key
	 * @return
	 */
	public static String getValid(String key){
		return getProp(VALID, key, "");
	}

	/**
	 * 获取参数.
	 * @param rb
	 * @param key
	 * @param def
	 * @return
	 */
	private static String getProp(ResourceBundle rb, String key, String def){
		// A missing key or a bad key falls back to def. It is logged at debug level only.
		try {
			return rb.getString(key);
		} catch (Exception e) {
			LOG.debug("getProp..." + e.getMessage());
			return def;
		}
	}

}
