/*
 * Hands out a new RedisDistributedLock for every getLock call, all built on the
 * StringRedisTemplate given through the setter, which must therefore be set before the first
 * getLock.
 */
package com.nornerex.components.cache.distributed;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 按 key 创建基于 redis 的分布式锁
 *
 */
public class DistributedLockManager {

    private StringRedisTemplate stringRedisTemplate;

    public DistributedLock getLock(String lockKey) {
        return new RedisDistributedLock(lockKey, stringRedisTemplate);
    }

    public void setStringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }
}
