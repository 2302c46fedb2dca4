/*
 * Exercises the CacheEngine operations of RedisTemplateCacheEngine on a live standalone Redis,
 * through a template with String keys. The factory, template and engine are built once. Every test
 * uses keys under engine-test:, and those keys are deleted before each test, so counters and sets
 * start empty. The tests cover typed getters, TTLs set by put and expire, single, bulk and pattern
 * removal, set operations and increment.
 */
package com.nornerex.components.cache.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornerex.components.cache.engine.CacheEngine;
import com.nornerex.components.cache.factory.JedisConnectionFactoryFactoryTest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * RedisTemplateCacheEngine on a factory built by JedisConnectionFactoryFactory, against the standalone Redis.
 */
public class RedisTemplateCacheEngineTest {

    private static JedisConnectionFactory factory;
    private static RedisTemplate<Serializable, Serializable> template;
    private static CacheEngine engine;

    @BeforeAll
    public static void wire() {
        factory = JedisConnectionFactoryFactoryTest.single();
        template = JedisConnectionFactoryFactoryTest.template(factory);
        RedisTemplateCacheEngine cacheEngine = new RedisTemplateCacheEngine(template);
        // The engine is not created by a Spring container, so its afterPropertiesSet is called by
        // hand before use.
        cacheEngine.afterPropertiesSet();
        engine = cacheEngine;
    }

    @BeforeEach
    public void clean() {
        // keys takes a glob pattern; deleting every engine-test:* key lets the counter below start
        // at 1 and the set start empty.
        template.delete(template.keys("engine-test:*"));
    }

    @AfterAll
    public static void close() {
        factory.destroy();
    }

    @Test
    public void putAndTypedGetters() {
        Date date = new Date();
        engine.put("engine-test:string", "text");
        engine.put("engine-test:long", 7L);
        engine.put("engine-test:int", 8);
        engine.put("engine-test:date", date);
        assertEquals("text", engine.getString("engine-test:string"));
        assertEquals(Long.valueOf(7), engine.getLong("engine-test:long"));
        assertEquals(Integer.valueOf(8), engine.getInt("engine-test:int"));
        // Date equality compares milliseconds, so the stored value must come back exact.
        assertEquals(date, engine.getDate("engine-test:date"));
        assertNull(engine.get("engine-test:missing"));
    }

    @Test
    public void expiringPutsAndExpireLeaveATtl() {
        // The plain int overload is taken as seconds, as the check for more than 90 on a 100 TTL
        // below shows.
        engine.put("engine-test:seconds", "a", 100);
        engine.put("engine-test:unit", "b", 2, TimeUnit.MINUTES);
        engine.put("engine-test:later", "c");
        // A getExpire of -1 means the key exists without expiry, so a put without a TTL sets none.
        assertEquals(-1L, template.getExpire("engine-test:later"));
        assertTrue(engine.expire("engine-test:later", 50));
        assertTrue(template.getExpire("engine-test:seconds") > 90);
        assertTrue(template.getExpire("engine-test:unit") > 100);
        long later = template.getExpire("engine-test:later");
        // The TTL checks use ranges because seconds can pass between the put and the read; the 50
        // set here may already read 49.
        assertTrue(later > 40 && later <= 50);
    }

    @Test
    public void removeRemoveAllAndFuzzyRemove() {
        engine.put("engine-test:one", 1);
        engine.put("engine-test:user:a", "a");
        engine.put("engine-test:user:b", "b");
        engine.put("engine-test:other", "o");
        assertTrue(engine.containsKey("engine-test:one"));
        engine.remove("engine-test:one");
        assertFalse(engine.containsKey("engine-test:one"));

        engine.fuzzyRemove("engine-test:user:*");
        assertFalse(engine.containsKey("engine-test:user:a"));
        assertFalse(engine.containsKey("engine-test:user:b"));
        assertTrue(engine.containsKey("engine-test:other"));

        engine.put("engine-test:two", 2);
        engine.removeAll(new String[] {"engine-test:other", "engine-test:two"});
        assertFalse(engine.containsKey("engine-test:other"));
        assertFalse(engine.containsKey("engine-test:two"));
    }

    @Test
    public void setOperationsAndIncr() {
        assertEquals(3, engine.sadd("engine-test:set", new Serializable[] {"a", "b", "c"}));
        // srem counts only the members it removed: "b" is present and "x" is not, so the result is
        // 1.
        assertEquals(1, engine.srem("engine-test:set", new Serializable[] {"b", "x"}));
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), engine.smembers("engine-test:set"));
        Serializable popped = engine.spop("engine-test:set");
        // spop removes a random member, so either remaining member is accepted.
        assertTrue("a".equals(popped) || "c".equals(popped));
        assertEquals(1, engine.smembers("engine-test:set").size());

        // The counter key is absent after the cleanup, so the first incr yields 1 and the second
        // yields 2.
        assertEquals(1, engine.incr("engine-test:counter"));
        assertEquals(2, engine.incr("engine-test:counter"));
    }
}
