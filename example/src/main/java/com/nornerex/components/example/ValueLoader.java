package com.nornerex.components.example;

import com.nornerex.components.cache.CacheBuilder;
import com.nornerex.components.cache.CacheLoader;
import com.nornerex.components.cache.engine.CacheEngine;

import java.io.Serializable;

/**
 * Copies the values of the keys that ValueDao recorded from Redis into the in-process cache.
 */
public class ValueLoader implements CacheLoader {

    private CacheEngine cacheEngine;

    @Override
    public void load(CacheBuilder builder) {
        for (Serializable key : cacheEngine.smembers(ValueDao.KEYS)) {
            builder.set(key, cacheEngine.get((String) key));
        }
    }

    public void setCacheEngine(CacheEngine cacheEngine) {
        this.cacheEngine = cacheEngine;
    }
}
