/*
 * Handles GET requests that either read a key or save a value. Without key it answers 400. With a
 * key but no value it prints the entry from the in-process cache and from the CacheEngine. With
 * both it saves through ValueDao and answers 409 when ValueDao.save returns false.
 */
package com.nornerex.components.example;

import com.nornerex.components.cache.CacheFactory;
import com.nornerex.components.cache.engine.CacheEngine;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * /cache?key=K&amp;value=V saves V under K; /cache?key=K shows K in the in-process cache and in Redis.
 */
public class CacheServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getRequiredWebApplicationContext throws IllegalStateException when no root web context
        // is registered, so ContextLoaderListener must have started first.
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        String key = request.getParameter("key");
        String value = request.getParameter("value");
        response.setContentType("text/plain;charset=UTF-8");
        if (key == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "key is required");
        } else if (value == null) {
            // The in-process cache holds only what a loader last copied, so it can show an older
            // value, or null, for a key that Redis already has.
            response.getWriter().println("cache: " + CacheFactory.getCache().get(key));
            response.getWriter().println("redis: " + context.getBean(CacheEngine.class).get(key));
        } else if (context.getBean(ValueDao.class).save(key, value)) {
            response.getWriter().println("saved " + key);
        } else {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            response.getWriter().println("not saved: the lock " + ValueDao.LOCK_PREFIX + key + " is held elsewhere");
        }
    }
}
