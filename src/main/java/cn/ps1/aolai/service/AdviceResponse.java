/*
 * Response advice that runs after a controller returns and before the body is written, only while
 * ConfUtil.IS_LOG_RESP is on. It always keeps the unencrypted body on the servlet request. When
 * response encryption is also on, it swaps the body for an encrypted wrapper.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/*********************************************************************************
 * 
 * AdviceResponse.java 
 * 
 * 类功能简述      ControllerAdvice所修饰的类的方法的 返回值 将被AdviceResponse类处理
 * 
 ********************************************************************************/
@ControllerAdvice
public class AdviceResponse implements ResponseBodyAdvice<Object> {

	/**
	 * Supplies the JSON serialisation used before encrypting the body.
	 */
	@Autowired
    private UtilsService utils;
	
	@Override
	public boolean supports(MethodParameter returnType,
			Class<? extends HttpMessageConverter<?>> converterType) {
		// Because this flag gates the whole advice, responses are never encrypted here unless
		// response logging is also enabled.
		return ConfUtil.IS_LOG_RESP;
	}

	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
			Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
			ServerHttpResponse response) {
        HttpServletRequest req = ((ServletServerHttpRequest)request).getServletRequest();
        // The plain body is stored before any encryption, so later readers of this attribute
        // always see the unencrypted value.
        req.setAttribute("PLAINT_BODY", body);
        // A request that carries a k parameter, a null body or a disabled IS_ENC_RESP flag gets
        // the body back unchanged.
        if(ConfUtil.IS_ENC_RESP && body != null && req.getParameter("k") == null) {
            // The key used for encryption comes from the certId request attribute, which must be
            // set earlier in the same request.
            String certId = (String)req.getAttribute("certId");
            Map<String, Object> json = new HashMap<String, Object>();
            String strBody = Digest.encrypt(utils.obj2Str(body), certId);
            // The client receives a single-key object {"jsonstr": <ciphertext>} instead of the
            // original structure.
            json.put("jsonstr", strBody);
            return json;
        }
		return body;
	}

}
