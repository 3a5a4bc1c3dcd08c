/*
 * Boots the Spring application, scans the dao package for MyBatis mappers and wires the web layer
 * around the handlers. It exposes a single-shard Jedis pool as a bean, adds AolaiBodyResolver so
 * that controller parameters marked with AolaiJsonBody are bound from the request, and puts
 * AolaiInterceptor in front of every handler except two paths.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.annotation.AolaiBodyResolver;
import cn.ps1.aolai.web.AolaiInterceptor;

import java.util.Collections;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/*********************************************************************************
 * 
 * AolaiApplication.java 
 * 
 * 类功能简述      aolai服务的启动类：Redis连接池、参数绑定与请求拦截
 * 
 ********************************************************************************/
@SpringBootApplication
@MapperScan("cn.ps1.aolai.dao")
public class AolaiApplication implements WebMvcConfigurer {

	@Autowired
	private AolaiInterceptor interceptor;

	public static void main(String[] args) {
		SpringApplication.run(AolaiApplication.class, args);
	}

	/**
	 * Declared static so Spring can create the pool without first instantiating this configuration
	 * class. Host and port come from redis.host and redis.port, and the pool uses default pool
	 * settings over exactly one shard.
	 */
	@Bean
	public static ShardedJedisPool jedisPool(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
		List<JedisShardInfo> shards = Collections.singletonList(new JedisShardInfo(host, port));
		return new ShardedJedisPool(new GenericObjectPoolConfig<>(), shards);
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(new AolaiBodyResolver());
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Requests to these two paths skip both preHandle and afterCompletion. They get no trace
		// id and no secret-key or token check, while every other path goes through the
		// interceptor.
		registry.addInterceptor(interceptor).excludePathPatterns("/getCertKey", "/error");
	}

}
