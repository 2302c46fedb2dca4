/*
 * Declares the cache operations callers use by key: typed reads, writes with an optional lifetime,
 * expiry changes, presence checks, removal of one key, a batch or a key pattern, set operations on
 * serializable members and an increment.
 */
package com.nornerex.components.cache.engine;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface CacheEngine {

    Serializable get(final String key);

    String getString(final String key);

    Long getLong(final String key);

    Integer getInt(String key);

    Date getDate(String key);

    boolean expire(String key, int seconds);

    /**
     * Please use #put
    */
    @Deprecated
    boolean putAndExpire(String key, Serializable value, int seconds);

    boolean containsKey(String key);

    boolean remove(String key);

    long removeAll(String[] keys);// 批量删除

    void put(String key, Serializable value);

    /**
     * The int overloads and expire take lifetimes in seconds, while the TimeUnit overload lets the
     * caller pick the unit.
     */
    void put(String key, Serializable value, int seconds);

    void put(final String key, final Serializable value, final int timeout, final TimeUnit unit);

    /**
     * Please use #put
     */
    @Deprecated
    void putAndFlush(final String key, final Serializable value);

    /**
     * Please don't use
     */
    @Deprecated
    void flush();

    long sadd(final String key, final Serializable[] values);

    long srem(final String key, final Serializable[] values);

    Serializable spop(final String key);

    Set<Serializable> smembers(final String key);

    long incr(String key);

    void fuzzyRemove(String keyPattern);
}
