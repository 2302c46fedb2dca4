/*
 * Builds one Jedis-based redis connection factory for Spring from a string property map and a pool
 * type code. getObject resolves the type, filters the map and fills a JedisPoolConfig from the
 * redis.pool.* entries, then creates a standalone, sentinel or cluster factory, the latter two
 * from redis.sentinel.* or redis.cluster.* entries. The redis.* connection entries are then
 * written onto the factory before afterPropertiesSet initialises it. The property map has to be
 * set before getObject runs, since every step reads from it.
 */
package com.nornerex.components.cache.factory;

import com.nornerex.components.cache.util.ConfigPropertiesUtils;
import com.nornerex.components.cache.util.PoolType;
import com.nornerex.components.cache.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.JedisPoolConfig;

public class JedisConnectionFactoryFactory implements FactoryBean<JedisConnectionFactory> {
    private static final Logger log = LoggerFactory.getLogger(JedisConnectionFactoryFactory.class);

    /**
     * Spring Data Redis reads cluster and sentinel settings from a PropertySource under these
     * spring.redis.* names, so the map's redis.* values are copied under them.
     */
    private static final String REDIS_CLUSTER_NODES_CONFIG_PROPERTY = "spring.redis.cluster.nodes";
    private static final String REDIS_CLUSTER_MAX_REDIRECTS_CONFIG_PROPERTY = "spring.redis.cluster.max-redirects";
    private static final String REDIS_SENTINEL_MASTER_CONFIG_PROPERTY = "spring.redis.sentinel.master";
    private static final String REDIS_SENTINEL_NODES_CONFIG_PROPERTY = "spring.redis.sentinel.nodes";

    /**
     * Defaults to the single-node code, so only sentinel or cluster use needs a setting.
     */
    private String poolType = PoolType.SINGLE.getCode();
    private Map<String, String> configProperties;

    @Override
    public JedisConnectionFactory getObject() {
        // If getPoolType returns null, Assert.notNull throws IllegalArgumentException with a
        // message naming the three accepted codes.
        PoolType realType = PoolType.getPoolType(poolType);
        Assert.notNull(realType, "poolType 类型 " + poolType + " 必须是 cluster / sentinel / single 之一。");

        // 忽略掉 redis 开头但是不支持的配置选项
        ConfigPropertiesUtils.ignoreIllegalProperties(configProperties);

        // 根据 pool 信息生成 pool config
        JedisPoolConfig poolConfig = this.obtainPoolConfig(configProperties);

        JedisConnectionFactory jedisConnectionFactory = null;
        // Single mode takes host and port only from the decoration below; sentinel and cluster
        // take their nodes from the configurations built here.
        if (PoolType.SINGLE.getCode().equalsIgnoreCase(realType.getCode())) {
            jedisConnectionFactory = new JedisConnectionFactory(poolConfig);
        } else if (PoolType.SENTINEL.getCode().equalsIgnoreCase(realType.getCode())) {
            RedisSentinelConfiguration sentinelConfiguration = this.obtainSentinelConfiguration(configProperties);
            jedisConnectionFactory = new JedisConnectionFactory(sentinelConfiguration, poolConfig);
        } else if (PoolType.CLUSTER.getCode().equals(realType.getCode())) {
            RedisClusterConfiguration clusterConfiguration = this.obtainClusterConfiguration(configProperties);
            jedisConnectionFactory = new JedisConnectionFactory(clusterConfiguration, poolConfig);
        }

        // Decoration applies to every mode and comes before afterPropertiesSet so that
        // initialisation sees the host, port, password and other values written here.
        this.decorateConnectionFactory(jedisConnectionFactory, configProperties);
        jedisConnectionFactory.afterPropertiesSet();
        return jedisConnectionFactory;
    }

    /**
     * Maps redis.* keys onto the factory's bean properties; keys absent from the map leave the
     * factory's own values in place.
     */
    private void decorateConnectionFactory(JedisConnectionFactory jedisConnectionFactory, Map<String, String> configProperties) {
        BeanWrapper beanWrapper = new BeanWrapperImpl(jedisConnectionFactory);
        this.setIfNotNull(beanWrapper, "hostName", "redis.host-name", configProperties);
        this.setIfNotNull(beanWrapper, "port", "redis.port", configProperties);
        this.setIfNotNull(beanWrapper, "password", "redis.password", configProperties);
        this.setIfNotNull(beanWrapper, "database", "redis.database", configProperties);
        this.setIfNotNull(beanWrapper, "timeout", "redis.timeout", configProperties);
        this.setIfNotNull(beanWrapper, "useSsl", "redis.use-ssl", configProperties);
        this.setIfNotNull(beanWrapper, "usePool", "redis.use-pool", configProperties);
        this.setIfNotNull(beanWrapper, "clientName", "redis.client-name", configProperties);
    }

    private RedisClusterConfiguration obtainClusterConfiguration(Map<String, String> configProperties) {
        // Missing nodes make asClusterMap throw IllegalArgumentException, while a missing
        // max-redirects entry just leaves that setting out.
        Map<String, Object> map = asClusterMap(configProperties.get("redis.cluster.nodes"), configProperties.get("redis.cluster.max-redirects"));
        return new RedisClusterConfiguration(new MapPropertySource("RedisClusterConfiguration", map));
    }

    private RedisSentinelConfiguration obtainSentinelConfiguration(Map<String, String> configProperties) {
        Map<String, Object> map = asSentinelMap(configProperties.get("redis.sentinel.master"), configProperties.get("redis.sentinel.nodes"));
        return new RedisSentinelConfiguration(new MapPropertySource("RedisSentinelConfiguration", map));
    }

    /**
     * Each redis.pool.* key maps onto the same-named pool property; the BeanWrapper converts
     * strings such as "8" or "true" to the property's int, long or boolean type, and a value that
     * cannot convert throws a Spring BeansException.
     */
    private JedisPoolConfig obtainPoolConfig(Map<String, String> configProperties) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        BeanWrapper beanWrapper = new BeanWrapperImpl(poolConfig);

        this.setIfNotNull(beanWrapper, "blockWhenExhausted", "redis.pool.block-when-exhausted", configProperties);
        this.setIfNotNull(beanWrapper, "evictionPolicyClassName", "redis.pool.eviction-policy-class-name", configProperties);
        this.setIfNotNull(beanWrapper, "fairness", "redis.pool.fairness", configProperties);
        this.setIfNotNull(beanWrapper, "jmxEnabled", "redis.pool.jmx-enabled", configProperties);
        this.setIfNotNull(beanWrapper, "jmxNameBase", "redis.pool.jmx-name-base", configProperties);
        this.setIfNotNull(beanWrapper, "jmxNamePrefix", "redis.pool.jmx-name-prefix", configProperties);
        this.setIfNotNull(beanWrapper, "lifo", "redis.pool.lifo", configProperties);
        this.setIfNotNull(beanWrapper, "maxIdle", "redis.pool.max-idle", configProperties);
        this.setIfNotNull(beanWrapper, "maxTotal", "redis.pool.max-total", configProperties);
        this.setIfNotNull(beanWrapper, "maxWaitMillis", "redis.pool.max-wait-millis", configProperties);
        this.setIfNotNull(beanWrapper, "minEvictableIdleTimeMillis", "redis.pool.min-evictable-idle-time-millis", configProperties);
        this.setIfNotNull(beanWrapper, "minIdle", "redis.pool.min-idle", configProperties);
        this.setIfNotNull(beanWrapper, "numTestsPerEvictionRun", "redis.pool.num-tests-per-eviction-run", configProperties);
        this.setIfNotNull(beanWrapper, "softMinEvictableIdleTimeMillis", "redis.pool.soft-min-evictable-idle-time-millis", configProperties);
        this.setIfNotNull(beanWrapper, "testOnBorrow", "redis.pool.test-on-borrow", configProperties);
        this.setIfNotNull(beanWrapper, "testOnCreate", "redis.pool.test-on-create", configProperties);
        this.setIfNotNull(beanWrapper, "testOnReturn", "redis.pool.test-on-return", configProperties);
        this.setIfNotNull(beanWrapper, "testWhileIdle", "redis.pool.test-while-idle", configProperties);
        this.setIfNotNull(beanWrapper, "timeBetweenEvictionRunsMillis", "redis.pool.time-between-eviction-runs-millis", configProperties);
        return poolConfig;
    }

    @Override
    public Class<?> getObjectType() {
        return JedisConnectionFactory.class;
    }

    /**
     * Spring caches the one factory this returns instead of calling getObject again.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Writes whenever the map contains the key, even with a null value, and the target has a
     * writable property of that name; otherwise nothing happens.
     */
    private void setIfNotNull(BeanWrapper beanWrapper, String fieldName, String propertyName, Map<String, String> properties) {
        if (beanWrapper.isWritableProperty(fieldName) && properties.containsKey(propertyName)) {
            beanWrapper.setPropertyValue(fieldName, properties.get(propertyName));
        }
    }

    private static Map<String, Object> asClusterMap(String clusterHostAndPorts, String redirects) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only node
        // lists.
        Assert.hasText(clusterHostAndPorts, "Cluster nodes must not be null or empty!");
        Map<String, Object> map = new HashMap<>();
        map.put(REDIS_CLUSTER_NODES_CONFIG_PROPERTY, clusterHostAndPorts);
        // Redirects are optional: a blank value is left out, "5" becomes Integer 5, and a
        // non-numeric value throws NumberFormatException.
        if (!StringUtils.isTrimEmpty(redirects)) {
            map.put(REDIS_CLUSTER_MAX_REDIRECTS_CONFIG_PROPERTY, Integer.valueOf(redirects));
        }
        return map;
    }

    private static Map<String, Object> asSentinelMap(String master, String sentinelHostAndPorts) {
        // Both the master value and the sentinel node list are required; either one blank throws
        // IllegalArgumentException.
        Assert.hasText(master, "Master address must not be null or empty!");
        Assert.hasText(sentinelHostAndPorts, "SentinelHostAndPorts must not be null or empty!");

        Map<String, Object> map = new HashMap<>();
        map.put(REDIS_SENTINEL_MASTER_CONFIG_PROPERTY, master);
        map.put(REDIS_SENTINEL_NODES_CONFIG_PROPERTY, sentinelHostAndPorts);
        return map;
    }

    /**
     * Takes a code string, which is only resolved and checked when getObject runs.
     */
    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    /**
     * Holds the map by reference, so entries changed before getObject runs are seen by it.
     */
    public void setConfigProperties(Map<String, String> configProperties) {
        this.configProperties = configProperties;
    }
}
