/*
 * Starts the web context through ContextLoaderListener and then runs CacheServletListener on a
 * mock servlet context whose cacheBean init parameter names the listener bean.
 * ContextLoaderListener goes first, so the web context is refreshed and registered before
 * CacheServletListener uses that bean. One load must then show as 1 under the key in the shared
 * cache.
 */
package com.nornerex.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The servlet start: ContextLoaderListener, then CacheServletListener, as web.xml lists them.
 */
public class CacheServletListenerTest {

    @Test
    public void servletStartFillsTheCache() {
        MockServletContext servletContext = new MockServletContext();
        servletContext.addInitParameter("cacheBean", "cacheListener");
        GenericWebApplicationContext context = new GenericWebApplicationContext();
        CacheListenerTest.registerCacheBeans(context, "servlet-test:loads");
        ServletContextEvent event = new ServletContextEvent(servletContext);

        new ContextLoaderListener(context).contextInitialized(event);
        new CacheServletListener().contextInitialized(event);

        assertEquals(1, CacheFactory.getCache().get("servlet-test:loads"));
        context.close();
    }
}
