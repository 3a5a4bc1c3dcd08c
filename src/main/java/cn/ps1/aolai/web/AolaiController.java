/*
 * Maps request paths to service calls. Metadata and custom-column endpoints go to AolaiService and
 * /getCertKey goes to ThirdService, each receiving the raw request so the service reads its own
 * parameters. A FailedException thrown by one of these handlers becomes UtilsService's failure map
 * instead of an error response.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*********************************************************************************
 * 
 * AolaiController.java 
 * 
 * 类功能简述      aolai框架的请求入口
 * 
 ********************************************************************************/
@RestController
public class AolaiController {

	@Autowired
	private AolaiService aolai;
	@Autowired
	private ThirdService third;
	@Autowired
	private UtilsService utils;

	@RequestMapping("/getMetaList")
	public Object getMetaList(HttpServletRequest req) {
		return aolai.getMetaList(req);
	}

	@RequestMapping("/setMetaItem")
	public Object setMetaItem(HttpServletRequest req) {
		return aolai.setMetaItem(req);
	}

	@RequestMapping("/delMetaItem")
	public Object delMetaItem(HttpServletRequest req) {
		return aolai.delMetaItem(req);
	}

	@RequestMapping("/delMetaItems")
	public Object delMetaItems(HttpServletRequest req) {
		return aolai.delMetaItems(req);
	}

	// URI取路径的最后一段
	@RequestMapping("/getFieldList/{uri}")
	public Object getFieldList(HttpServletRequest req) {
		// The {uri} variable is not bound as a parameter; the service gets the whole request, and
		// the tests expect /getFieldList/tq to match fieldUri "/tq".
		return aolai.getFieldList(req);
	}

	@RequestMapping("/setFieldItem")
	public Object setFieldItem(HttpServletRequest req) {
		return aolai.setFieldItem(req);
	}

	@RequestMapping("/setFieldItems")
	public Object setFieldItems(HttpServletRequest req) {
		return aolai.setFieldItems(req);
	}

	@RequestMapping("/delFieldInfo")
	public Object delFieldInfo(HttpServletRequest req) {
		return aolai.delFieldInfo(req);
	}

	@RequestMapping("/getCertKey")
	public Object getCertKey(HttpServletRequest req) {
		// This path is excluded from the interceptor in AolaiApplication, so it runs without the
		// secret-key or token check.
		return third.getCertKey(req);
	}

	/**
	 * Being declared inside a controller, this handler covers only this controller's handlers; the
	 * exception message becomes the failure text.
	 */
	@ExceptionHandler(FailedException.class)
	public Map<String, String> failed(FailedException e) {
		return utils.failed(e.getMessage());
	}

}
