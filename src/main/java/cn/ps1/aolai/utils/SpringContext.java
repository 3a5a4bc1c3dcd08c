/*
 * Stores the application context statically when Spring calls back, so objects created outside
 * Spring can look up beans; getBean needs that callback first.
 */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非托管对象取Bean
 */
@Component
public class SpringContext implements ApplicationContextAware {

	private static ApplicationContext appCtx;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		appCtx = ctx;
	}

	public static <T> T getBean(Class<T> clazz) {
		return appCtx.getBean(clazz);
	}

}
