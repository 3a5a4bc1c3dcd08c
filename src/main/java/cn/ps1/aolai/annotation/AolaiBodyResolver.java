/*
 * Binds the JSON parameters of a request to a controller argument that carries the AolaiJsonBody
 * annotation. Spring asks supportsParameter first and calls resolveArgument only for matching
 * parameters. The request is parsed into a map by UtilsService, which is looked up through
 * SpringContext on every call. The map is returned as is for Map parameters, and is otherwise
 * converted to the parameter type with Jackson.
 */
package cn.ps1.aolai.annotation;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.SpringContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/*********************************************************************************
 * 
 * AolaiBodyResolver.java 
 * 
 * 类功能简述      AolaiJsonBody注解自动绑定JsonBody类
 * 
 ********************************************************************************/
public class AolaiBodyResolver implements HandlerMethodArgumentResolver {
	
	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.hasParameterAnnotation(AolaiJsonBody.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		UtilsService utils = SpringContext.getBean(UtilsService.class);
		Map<String, Object> json = utils.jsonParams(request);
		ObjectMapper objectMapper = new ObjectMapper();
		Class<?> c = parameter.getParameterType();
		// Only the simple name is compared, so a parameter declared as Map gets the parsed map
		// itself, while a HashMap or a bean type goes through the Jackson round trip below.
		if("Map".equals(c.getSimpleName())) return json;
		// The map is written back to a JSON string and read into the target class, so its keys
		// must match the JSON property names of that class.
		return objectMapper.readValue(utils.obj2Str(json), c);
	}

}
