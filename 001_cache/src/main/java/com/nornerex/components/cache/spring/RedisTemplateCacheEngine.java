/*
 * Adapts the CacheEngine interface onto a Spring RedisTemplate. Value reads and writes go through
 * opsForValue, set commands go through opsForSet, and key-level commands (expire, hasKey, delete,
 * keys) call the template directly. The template must be supplied by the constructor or the setter
 * before any call, and afterPropertiesSet stops bean startup if it is missing. Writes reach Redis
 * at once, so flush does nothing and putAndFlush is a plain put. The typed getters cast whatever
 * value is stored, so a key holding another type throws ClassCastException.
 */
package com.nornerex.components.cache.spring;

import com.nornerex.components.cache.engine.CacheEngine;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;

/**
 * spring redisTemplate的封装
 */
public class RedisTemplateCacheEngine implements CacheEngine, InitializingBean {

    /**
     * How keys and values are encoded is decided by the serializers configured on this template,
     * not by this class.
     */
    private RedisTemplate<Serializable, Serializable> redisTemplate;

    public RedisTemplateCacheEngine() {
    }

    public RedisTemplateCacheEngine(RedisTemplate redisTemplate) {
	this.redisTemplate = redisTemplate;
    }

    @Override
    public Serializable get(String key) {
	return opsForValue().get(key);
    }

    @Override
    public String getString(String key) {
	return (String) get(key);
    }

    @Override
    public Long getLong(String key) {
	return (Long) get(key);
    }

    @Override
    public Integer getInt(String key) {
	return (Integer) get(key);
    }

    @Override
    public Date getDate(String key) {
	return (Date) get(key);
    }

    @Override
    public boolean expire(String key, int seconds) {
	return redisTemplate.expire(key, seconds, TimeUnit.SECONDS);
    }

    @Override
    public boolean putAndExpire(String key, Serializable value, int seconds) {
	// The result is always true; this method reports no other outcome.
	put(key, value, seconds, TimeUnit.SECONDS);
	return true;
    }

    @Override
    public boolean containsKey(String key) {
	return redisTemplate.hasKey(key);
    }

    @Override
    public boolean remove(String key) {
	redisTemplate.delete(key);
	// Returns true even when the key did not exist.
	return true;
    }

    @Override
    public long removeAll(String[] keys) {
	redisTemplate.delete(Arrays.asList(keys));
	// Returns the number of keys passed in, not the number Redis actually deleted: three keys with
	// one missing still return 3.
	return keys.length;
    }

    @Override
    public void put(String key, Serializable value) {
	opsForValue().set(key, value);
    }

    @Override
    public void put(String key, Serializable value, int seconds) {
	// Seconds are forwarded to the timed put with TimeUnit.SECONDS.
	put(key, value, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, Serializable value, int timeout, TimeUnit unit) {
	opsForValue().set(key, value, timeout, unit);
    }

    @Override
    public void putAndFlush(String key, Serializable value) {
	put(key, value);
    }

    @Override
    public void flush() {
	// 写入直接发送到redis,无需flush
    }

    @Override
    public long sadd(String key, Serializable[] values) {
	// Counts only members newly added; values already in the set add nothing to the result.
	return redisTemplate.opsForSet().add(key, values);
    }

    @Override
    public long srem(String key, Serializable[] values) {
	return redisTemplate.opsForSet().remove(key, values);
    }

    @Override
    public Serializable spop(String key) {
	// Removes and returns one random member of the set.
	return redisTemplate.opsForSet().pop(key);
    }

    @Override
    public Set<Serializable> smembers(String key) {
	return redisTemplate.opsForSet().members(key);
    }

    @Override
    public long incr(String key) {
	// A missing key is treated as 0, so the first call returns 1.
	return opsForValue().increment(key, 1);
    }

    @Override
    public void fuzzyRemove(String keyPattern) {
	Set<Serializable> keys = redisTemplate.keys(keyPattern);
	// keyPattern is a Redis glob pattern such as "user:*"; every matching key is deleted.
	redisTemplate.delete(keys);
    }

    public RedisTemplate getRedisTemplate() {
	return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
	this.redisTemplate = redisTemplate;
    }

    /**
     * 值类型的操作
     */
    public ValueOperations<Serializable, Serializable> opsForValue() {
	return this.redisTemplate.opsForValue();
    }

    public void afterPropertiesSet() {
	// Fails at bean initialization when neither the constructor nor the setter provided a
	// template.
	Assert.notNull(redisTemplate, "redisTemplate must be set.");
    }

}
