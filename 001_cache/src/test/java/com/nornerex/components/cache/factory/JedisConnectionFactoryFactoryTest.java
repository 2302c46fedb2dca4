/*
 * Builds JedisConnectionFactory instances through JedisConnectionFactoryFactory for each pool
 * mode, then checks their settings and a write, read and delete round trip against a live Redis.
 * The build helper turns alternating key/value strings into a property map, sets the pool type and
 * calls getObject. The single and template helpers are also used by the other test classes. The
 * round-trip helper destroys its factory in a finally block, so a failed assertion still closes
 * the connections.
 */
package com.nornerex.components.cache.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Builds connection factories against the Redis that .ci/redis starts; addresses come from system properties.
 */
public class JedisConnectionFactoryFactoryTest {

    static final String HOST = System.getProperty("redis.host", "127.0.0.1");
    static final String PORT = System.getProperty("redis.port", "6379");

    /** Builds a factory as a Spring caller would: pool type and a mutable map of redis.* properties. */
    static JedisConnectionFactory build(String poolType, String... keysAndValues) {
        Map<String, String> properties = new HashMap<>();
        // Arguments are read in pairs, e.g. ("a","1","b","2") gives {a=1, b=2}; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        JedisConnectionFactoryFactory factoryFactory = new JedisConnectionFactoryFactory();
        factoryFactory.setPoolType(poolType);
        factoryFactory.setConfigProperties(properties);
        return factoryFactory.getObject();
    }

    public static JedisConnectionFactory single() {
        return build("single", "redis.host-name", HOST, "redis.port", PORT);
    }

    /** A RedisTemplate with String keys, as the README wires it. */
    public static RedisTemplate<Serializable, Serializable> template(JedisConnectionFactory factory) {
        RedisTemplate<Serializable, Serializable> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.setKeySerializer(new StringRedisSerializer());
        // The template is built outside a Spring container, so afterPropertiesSet has to be called
        // by hand before use; keys are strings, and values keep the template's default JDK
        // serializer.
        template.afterPropertiesSet();
        return template;
    }

    private static void assertWritesAndReads(JedisConnectionFactory factory, String key) {
        try {
            RedisTemplate<Serializable, Serializable> template = template(factory);
            template.opsForValue().set(key, "value of " + key);
            assertEquals("value of " + key, template.opsForValue().get(key));
            template.delete(key);
        } finally {
            factory.destroy();
        }
    }

    @Test
    public void singleModeTakesPropertiesAndDropsPlaceholders() {
        JedisConnectionFactory factory = build("single", "redis.host-name", HOST, "redis.port", PORT,
                "redis.pool.max-total", "5", "redis.password", "${redis.password}", "redis.client-name", "#{name}");
        assertEquals(HOST, factory.getHostName());
        assertEquals(Integer.parseInt(PORT), factory.getPort());
        assertEquals(5, factory.getPoolConfig().getMaxTotal());
        assertNull(factory.getPassword());
        assertNull(factory.getClientName());
        assertWritesAndReads(factory, "factory-test:single");
    }

    @Test
    public void sentinelModeFindsTheMasterThroughTheSentinel() {
        // The upper-case "SENTINEL" shows that the pool type is matched regardless of case.
        JedisConnectionFactory factory = build("SENTINEL",
                "redis.sentinel.master", System.getProperty("redis.sentinel.master", "mymaster"),
                "redis.sentinel.nodes", System.getProperty("redis.sentinel.nodes", "127.0.0.1:26379"));
        assertTrue(factory.isRedisSentinelAware());
        assertWritesAndReads(factory, "factory-test:sentinel");
    }

    @Test
    public void clusterModeReachesEveryNode() {
        JedisConnectionFactory factory = build("cluster",
                "redis.cluster.nodes", System.getProperty("redis.cluster.nodes", "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002"),
                "redis.cluster.max-redirects", "3");
        assertTrue(factory.isRedisClusterAware());
        assertEquals(3, factory.getClusterConfiguration().getMaxRedirects());
        assertWritesAndReads(factory, "factory-test:cluster");
    }

    @Test
    public void unknownPoolTypeAndSentinelWithoutMasterAreRefused() {
        // "standalone" is not one of the pool codes, and sentinel mode without
        // redis.sentinel.master is incomplete; getObject must reject both with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> build("standalone", "redis.host-name", HOST));
        assertThrows(IllegalArgumentException.class, () -> build("sentinel", "redis.sentinel.nodes", "127.0.0.1:26379"));
    }
}
