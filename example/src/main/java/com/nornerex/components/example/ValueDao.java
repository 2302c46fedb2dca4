package com.nornerex.components.example;

import com.nornerex.components.cache.distributed.DistributedLock;
import com.nornerex.components.cache.distributed.DistributedLockManager;
import com.nornerex.components.cache.engine.CacheEngine;

import java.io.Serializable;

/**
 * Saves values in Redis under the key's distributed lock; CacheListener advises its save calls.
 */
public class ValueDao {

    /** Redis set of every key saved here. */
    public static final String KEYS = "example:keys";
    /** Prefix of the lock key taken while a key is saved. */
    public static final String LOCK_PREFIX = "example:lock:";

    private CacheEngine cacheEngine;
    private DistributedLockManager distributedLockManager;

    /**
     * @return false when the key's lock could not be had within a second; nothing is written then
     */
    public boolean save(String key, String value) {
        DistributedLock lock = distributedLockManager.getLock(LOCK_PREFIX + key);
        if (!lock.acquire(1000)) {
            return false;
        }
        try {
            cacheEngine.put(key, value);
            cacheEngine.sadd(KEYS, new Serializable[] {key});
        } finally {
            lock.release();
        }
        return true;
    }

    public void setCacheEngine(CacheEngine cacheEngine) {
        this.cacheEngine = cacheEngine;
    }

    public void setDistributedLockManager(DistributedLockManager distributedLockManager) {
        this.distributedLockManager = distributedLockManager;
    }
}
