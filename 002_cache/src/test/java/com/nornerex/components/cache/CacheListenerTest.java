/*
 * Checks that CacheListener runs its CacheLoaders once when notified, and again after a delay
 * following calls that match a loader pattern. A counting loader stores how often it has run under
 * a cache key. Reading that key through CacheFactory.getCache() shows the number of loads in the
 * shared in-process cache. The first test advises a DAO through a BeanNameAutoProxyCreator, and
 * the second calls afterReturning directly to show that one failing reload does not stop later
 * ones.
 */
package com.nornerex.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.context.support.GenericApplicationContext;

/**
 * CacheListener in a Spring context, applied to a DAO bean by an auto-proxy as a caller wires it.
 */
public class CacheListenerTest {

    /** A loader that writes how often it has run under its cache key. */
    public static class CountingLoader implements CacheLoader {
        private final String key;
        private int loads;

        public CountingLoader(String key) {
            this.key = key;
        }

        @Override
        public void load(CacheBuilder builder) {
            // The pre-increment stores 1 on the first load, 2 on the second, and so on.
            builder.set(key, ++loads);
        }
    }

    public static class OrderDao {
        public String find(String id) {
            return id;
        }

        public void save(String id) {
        }
    }

    /** Registers a counting loader, the listener and its loader patterns on the given context. */
    static void registerCacheBeans(GenericApplicationContext context, String cacheKey) {
        context.registerBean("countingLoader", CountingLoader.class, () -> new CountingLoader(cacheKey));
        context.registerBean("cacheListener", CacheListener.class, () -> {
            CacheListener listener = new CacheListener();
            listener.setLoaders(Collections.singletonMap("countingLoader",
                    Collections.singletonList("com.nornerex.components.cache.*Dao,save*")));
            // Reloads run this many milliseconds after a matching call; the tests sleep 400 ms to
            // let one finish.
            listener.setDelay(100);
            return listener;
        });
    }

    @Test
    public void loadersRunAtStartAndAfterMatchingCalls() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        registerCacheBeans(context, "listener-test:loads");
        context.registerBean(OrderDao.class);
        context.registerBean(BeanNameAutoProxyCreator.class, () -> {
            BeanNameAutoProxyCreator proxyCreator = new BeanNameAutoProxyCreator();
            proxyCreator.setBeanNames("*Dao");
            proxyCreator.setInterceptorNames("cacheListener");
            // Class-based proxies keep the advised bean an OrderDao, so getBean(OrderDao.class)
            // below finds it.
            proxyCreator.setProxyTargetClass(true);
            return proxyCreator;
        });
        context.refresh();
        Cache cache = CacheFactory.getCache();
        OrderDao dao = context.getBean(OrderDao.class);

        context.getBean(CacheListener.class).notifyAllLoaders();
        assertEquals(1, cache.get("listener-test:loads"));

        dao.find("a");
        Thread.sleep(400);
        assertEquals(1, cache.get("listener-test:loads"), "a call matching no pattern reloads nothing");

        dao.save("a");
        // Two matching calls inside one delay leave the count at 1 right away and bring it only to
        // 2 afterwards, so they were merged into one reload.
        dao.save("b");
        assertEquals(1, cache.get("listener-test:loads"), "the reload waits for the delay");
        Thread.sleep(400);
        assertEquals(2, cache.get("listener-test:loads"), "calls within one delay reload once");

        dao.save("c");
        Thread.sleep(400);
        assertEquals(3, cache.get("listener-test:loads"), "a later call starts a new reload");
        context.close();
    }

    @Test
    public void aLoaderFailingInAReloadLeavesLaterReloadsRunning() throws Throwable {
        AtomicInteger reloads = new AtomicInteger();
        GenericApplicationContext context = new GenericApplicationContext();
        // The loader throws on its first run only, and reloads counts both runs.
        context.registerBean("failingOnceLoader", CacheLoader.class, () -> builder -> {
            if (reloads.incrementAndGet() == 1) {
                throw new IllegalStateException("the first reload fails");
            }
        });
        context.refresh();
        CacheListener listener = new CacheListener();
        listener.setLoaders(Collections.singletonMap("failingOnceLoader", Collections.singletonList("*,save")));
        listener.setDelay(100);
        // The listener is not a bean here, so the context is handed over by hand after refresh,
        // when the named loader bean already exists.
        listener.setApplicationContext(context);
        Method save = OrderDao.class.getMethod("save", String.class);

        // Called as the proxy would call it after save returns; the return value is null because
        // save is void.
        listener.afterReturning(null, save, new Object[] {"a"}, new OrderDao());
        Thread.sleep(400);
        listener.afterReturning(null, save, new Object[] {"b"}, new OrderDao());
        Thread.sleep(400);
        assertEquals(2, reloads.get());
        context.close();
    }
}
