/*
 * At web-application startup, looks up the CacheListener bean named by the cacheBean context
 * parameter and has it run every configured loader once to fill the cache. The servlet context is
 * also kept in a static field.
 */
package com.nornerex.components.cache;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 缓存初始化Servlet Listener
 */
public class CacheServletListener implements ServletContextListener {

	protected static ServletContext SERVLET_CONTEXT = null;
	
	private static final String INIT_PARAM_CACHE_BEAN = "cacheBean";
	
	public void contextInitialized(ServletContextEvent servletContextEvent) {
	    ServletContext ctx = servletContextEvent.getServletContext();
	    SERVLET_CONTEXT = ctx;
	    initLoadCache(ctx);
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}
	
	//创建缓存
	private void initLoadCache(ServletContext ctx){
		// This throws IllegalStateException when no root Spring web context is registered, so that
		// context must be set up before this listener.
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(ctx);
		String target = ctx.getInitParameter(INIT_PARAM_CACHE_BEAN);
		CacheListener listener = (CacheListener)wac.getBean(target);
		listener.notifyAllLoaders();
	}
}
