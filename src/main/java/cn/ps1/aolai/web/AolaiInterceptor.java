/*
 * Runs before each handler outside the excluded paths. When tracking is on, it puts a trace id
 * into the logging MDC. It then admits the request if ThirdService accepts it by secret key, and
 * otherwise requires a token cookie verified through Redis and hands the token to ThirdService's
 * access check. afterCompletion optionally logs the stored plaintext body and clears the MDC.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/*********************************************************************************
 * 
 * AolaiInterceptor.java 
 * 
 * 类功能简述      请求拦截：第三方验签或登录令牌验证
 * 
 ********************************************************************************/
@Component
public class AolaiInterceptor implements HandlerInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(AolaiInterceptor.class);

	@Autowired
	private ThirdService third;
	@Autowired
	private RedisService redis;
	@Autowired
	private UtilsService utils;

	@Override
	public boolean preHandle(HttpServletRequest req, HttpServletResponse rsp, Object handler) throws Exception {
		if (ConfUtil.IS_TRACKING) {
			// 沿用上游转发的traceId
			String tid = req.getHeader(ConfUtil.TRACEID);
			// A non-empty header value is reused; otherwise uuid8 supplies a new 8-character id.
			MDC.put(ConfUtil.TRACEID, utils.isEmpty(tid) ? Digest.uuid8() : tid);
		}
		if (third.isSecretKey(req)) return true;
		String uuid = utils.getCookie(req, ConfUtil.TOKEN);
		// A missing cookie and an unverified token both go to invlidToken, whose boolean becomes
		// the preHandle result.
		Map<String, String> token = uuid == null ? null : redis.verifyToken(uuid);
		return token == null ? third.invlidToken(rsp) : third.authAccess(req, rsp, token);
	}

	@Override
	public void afterCompletion(HttpServletRequest req, HttpServletResponse rsp, Object handler, Exception ex) {
		if (ConfUtil.IS_LOG_RESP) {
			LOG.info("> response..." + utils.obj2Str(req.getAttribute("PLAINT_BODY")));
		}
		// The MDC is bound to the thread and servlet threads are reused, so clearing it stops one
		// request's trace id from showing up in the next.
		MDC.clear();
	}

}
