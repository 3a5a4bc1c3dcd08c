/*
 * Checks incoming servlet requests and prepares their parameters. isSecretKey handles callers that
 * present an app key or an SM2 ticket or public key. authAccess handles requests with a session
 * token: it loads the cached user, decrypts jsonstr with SM4 under the token's certId, and checks
 * the app permission or role, the required parameters and the database id. Both paths end in
 * setReqAttr, which puts the parameter map in the "json" request attribute. Failures write a JSON
 * status (2 for bad parameters, 3 for a bad token, 5 for denied access) and return false.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {
	private final static String TICKET = "ticket";
	private final static String COMPID = "compId";
	private final static String DUTYID = "dutyId";
	private final static String BINDID = "bindId";
	private final static String APPCODE = "appCode";
	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);
	@Autowired
	private AolaiService aolai;
	@Autowired
	private RedisService redis;
	@Autowired
	private UtilsService utils;
	/**
	 * Matches either of the two configured keys.
	 */
	private boolean verifyAppKey(Object k){
		return ConfUtil.APP_KEY.equals(k)
			|| ConfUtil.ENC_KEY.equals(k);
	}
	public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
		if(cookies.containsKey(BINDID) && cookies.containsKey("userId")) {
			
		}
		return false;
	}
	public boolean isSecretKey(HttpServletRequest req) {
		Object k = req.getParameter("k");
		Map<String,Object> params;
		if(k==null) return false;
		String jsonStr = req.getParameter("jsonstr");
		if(this.verifyAppKey(k)) {
			// With a valid app key and no jsonstr, the check passes, but no "json" attribute is
			// set.
			if(jsonStr==null) return true;
			params = utils.json2Map(jsonStr);
			return this.setReqAttr(req, params);
		}
		// Any other k is taken as a ticket or public key whose SM2 private key is cached in Redis.
		// It must decrypt jsonstr, or the check fails.
		String priKey = redis.getSm2PriKey(k);
		if(priKey!=null && jsonStr!=null){
			jsonStr = Digest.sm2Decrypt(jsonStr, priKey);
			if(jsonStr!=null){
				params = utils.json2Map(jsonStr);
				return this.setReqAttr(req, params);
			}
		}
		LOG.warn("Auth failed > "+k);
		return false;
	}
	/**
	 * An empty map is filled from the plain request parameters. It always returns true, so callers
	 * can return its result directly.
	 */
	private boolean setReqAttr(HttpServletRequest req, Map<String,Object> params){

		if(params.isEmpty()){
			Enumeration<String> names = req.getParameterNames();
			while (names.hasMoreElements()){
				String key = names.nextElement();
				params.put(key, req.getParameter(key));
			}
		}
		// Any client-sent base is dropped. It is rebuilt only from the database id value as
		// BASE_NAME + id + BASE_DOT.
		params.remove("base");
		Object dbid = params.get(ConfUtil.BASE_DBID);
		if(dbid!=null) {
			params.put("base", ConfUtil.BASE_NAME+dbid+ConfUtil.BASE_DOT);
		}
		if(!params.containsKey("i18n"))
			params.put("i18n", this.getUserLang(req));
		req.setAttribute("json", params);
		LOG.debug("setReqAttr..."+params);
		return true;
	}
	private String getUserLang(HttpServletRequest req){
		String lang = utils.userSelf(req).get("userLang");
		// Uses the user's stored language, or else the request locale in upper case.
		return utils.isEmpty(lang)?utils.getLocale(req).toUpperCase():lang;
	}
	public boolean authAccess(HttpServletRequest req,
							  HttpServletResponse rsp, Map<String, String> token) throws Exception{

		String userId = token.get("userId");
		Map<String, String> user = redis.getUserInfo(userId);
		if(user==null){
			redis.clearToken(token);
			return invlidToken(rsp);
		}
		Map<String,Object> params = decryptParams(req, user, token);
		if(params==null) return invlidToken(rsp);

		Object appCode = params.get(APPCODE);
		String svrApp = ConfUtil.APP_CODE;
		String uri = utils.getRequestURI(req);
		// With no appCode in the request and a non-empty server app code, the server code is
		// filled in. The user's role must then allow this URI. A request that names an appCode is
		// checked against that app's action list instead.
		if(utils.isEmpty(appCode)){
			if(svrApp.length()>0){
				params.put(APPCODE, svrApp);
				String role = this.trustedRole(params, user, uri);
				LOG.debug("trustedRole..."+role);
				if(utils.isEmpty(role)) {
					return denyAccess(rsp);
				}
			}
		}else if(!havePermit(svrApp, appCode, uri)){
			return denyAccess(rsp);
		}
		LOG.debug("request from "+uri+"."+params);
		// The first character of the URI is cut off before its validation rules are looked up.
		if(!this.checkParams(params, uri.substring(1))) {
			return invlidParams(rsp);
		}
		String dbKey = ConfUtil.BASE_DBID;
		// userBase is a JSON map from app code to the user's database id. An id of "0" or an empty
		// one puts no limit on which database the request may name.
		if(svrApp.length()>0 && params.containsKey(dbKey)){
			Map<String,String> userBase = utils.json2Map(user.get("userBase"));
			String dbid = userBase.get(svrApp);
			if(!utils.isEmpty(dbid) && !"0".equals(dbid)
					&& !dbid.equals(params.get(dbKey))){
				return invlidParams(rsp);
			}
		}
		return setReqAttr(req, params);
	}
	private Map<String, Object> decryptParams(HttpServletRequest req,
											  Map<String, String> user, Map<String, String> token) {

		// The user attributes are set before decryption, so they are on the request even when
		// decryption fails.
		String spec = token.get("certId");
		req.setAttribute("user", user);
		req.setAttribute("userId", user.get("userId"));
		req.setAttribute("certId", spec);
		String jsonStr = req.getParameter("jsonstr");
		if(!ConfUtil.IS_ENC_OMIT && !utils.isEmpty(jsonStr)){
			LOG.debug("decryptParams..."+jsonStr);
			jsonStr = Digest.sm4Decrypt(jsonStr, spec);
			if(jsonStr==null) return null;
		}
		Map<String,Object> params = utils.json2Map(jsonStr);
		// An empty body falls back to the plain request parameters here, so the checks see them.
		if(params.isEmpty()) for(String key: req.getParameterMap().keySet()) params.put(key, req.getParameter(key));
		return params;
	}
	private boolean checkParams(Map<?, ?> params, String uri){

		// The required keys are the global list plus the URI's own list, split on commas or
		// semicolons. An empty combined string passes.
		String keys = ConfUtil.VALID_MUST+ConfUtil.getValid(uri);
		String[] keyArr = keys.split(",|;");
		return keys.length()==0 || utils.availParams(params, keyArr);
	}
	/**
	 * The permitted actions for each app pair are cached for Const.TWO_HH seconds. An empty list
	 * is not cached and gives false, so it is read from the database again on the next request.
	 */
	private boolean havePermit(String srvApp, Object appCode, String uri){
		if(srvApp.length()==0) return true;
		String rk = "a."+srvApp+"."+appCode;
		Map<String, String> permit = redis.hmget(rk);
		if(permit==null){
			permit = this.getActionPermit(srvApp, appCode);
			LOG.debug("permit..."+permit);
			if(permit.isEmpty()) return false;
			redis.hmset(rk, permit, Const.TWO_HH);
		}
		LOG.debug("havePermit="+permit);
		return permit.containsKey(uri);
	}
	private Map<String, String> getActionPermit(String srvApp, Object appCode){

		Map<String, Object> where = new HashMap<>();
		where.put("actApp", srvApp);
		where.put("actMark", "0");
		where.put("actState", "1");
		// With API_PERMIT on, an action also qualifies when actPermit is null, or when its entry
		// for this appCode or for "all" is '1'.
		if(ConfUtil.API_PERMIT){
			String[] v = {"'1'","'1'"};
			String json = "{actPermit}->>'$."+quoteLiteral(appCode)+"' =";
			where.put("({actPermit} is NULL OR "+json+"{V} OR {actPermit}->>'$.all' ={V})", v);
		}
		LOG.debug("getActionList..."+where);
		List<Map<String, String>> list = aolai.findList("ACTION", where);
		return utils.list2Map(list, "actUri", "actState");
	}
	private String quoteLiteral(Object val){
		// Backslashes and single quotes are doubled so the value stays inside the quoted JSON
		// path. For example, O'x becomes O''x.
		return String.valueOf(val).replace("\\", "\\\\").replace("'", "''");
	}
	private String trustedRole(Map<String, Object> params, Map<String, String> user, String uri){
		Map<String, Object> duty = aolai.getRoleParams(params, user);
		// The role key is appCode.compId.dutyId, matching the r. hashes written by setActionRole.
		String key = params.get(APPCODE)+"."+duty.get(COMPID)+"."+duty.get(DUTYID);
		return redis.getActionRole(key, uri);
	}
	public boolean invlidToken(HttpServletResponse rsp) throws Exception{
		return this.invalidResult(rsp, "3");
	}
	private boolean invlidParams(HttpServletResponse rsp) throws Exception{
		return this.invalidResult(rsp, "2");
	}
	private boolean denyAccess(HttpServletResponse rsp) throws Exception{
		return this.invalidResult(rsp, "5");
	}
	/**
	 * Writes the status result as UTF-8 JSON and closes the writer. It always returns false, so a
	 * check can end with return denyAccess(rsp) and the like.
	 */
	private boolean invalidResult(HttpServletResponse rsp, String status) throws Exception{
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utils.obj2Str(utils.result(status)));
		out.flush();
		out.close();
		return false;
	}
	/*========获取证书===========*/
	public Object getCertKey(HttpServletRequest req){
		String ticket = req.getParameter(TICKET);
		if(utils.isEmpty(ticket) || !ConfUtil.IS_API_OPEN)
			return utils.result("2");
		Map<String, Object> where = new HashMap<>();
		where.put("certState", "1");
		where.put("certId", ticket);
		Map<String, String> result = aolai.findOne("CERT", where, "getCertInfo");
		// Only a found certificate with state 1 leads to a key. Its presence is signalled by a
		// status entry in the findOne result.
		if(result.containsKey("status")){
			int ms = this.getMsec(req.getParameter("msec"));
			String certKey = Digest.randStr(result.get("certKey"));
			// The key pair is stored both ways for ms seconds. The same a. and k. keys are read by
			// RedisService.getSm2PriKey.
			redis.set("a."+ticket, certKey, ms);
			redis.set("k."+certKey, ticket, ms);
			result.put("certKey", certKey);
			return utils.success(result);
		}
		return utils.result("2");
	}
	private int getMsec(String msec){
		// A missing or non-numeric msec falls back to Const.TEN_HH. The value is used as the Redis
		// TTL in seconds.
		return utils.isInteger(msec)?Integer.parseInt(msec):Const.TEN_HH;
	}

}
