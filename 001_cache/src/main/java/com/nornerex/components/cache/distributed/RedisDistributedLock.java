/*
 * Locks one redis key across processes, while a per-key ReentrantLock shared through a static map
 * makes threads of this JVM wait their turn before they reach redis. acquire takes the local lock,
 * then runs a classpath Lua script every 100 ms until it reports the key set with this lock's
 * value. On success the key is handed to one shared daemon thread that keeps renewing its expiry.
 * release deletes the key through a compare-and-delete script, stops the renewal and frees the
 * local lock, so it must run on the same instance and thread that acquired.
 */
package com.nornerex.components.cache.distributed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * 实现对redis上某一个key的锁
 *
 */
public class RedisDistributedLock implements DistributedLock {

    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);
    /**
     * acquire() with no argument passes this 60 s to acquire(long), which uses it once as the
     * bound for the local wait and again as the bound for the redis polling.
     */
    private static final long DEFAULT_TIMEOUT = 60 * 1000;  // 默认阻塞锁超时时间
    private static final long DEFAULT_LOCK_KEEP_ALIVE_TIME = 30 * 1000;  // 默认锁存活时间
    /**
     * Deletes KEYS[1] only when its value equals ARGV[1], so a key that expired and was taken by
     * another holder is left alone; the reply is 1 when deleted, else 0.
     */
    private static final DefaultRedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);


    private StringRedisTemplate stringRedisTemplate;

    private String lockKey;  // 锁的唯一key
    /**
     * Passed to the set script in whole seconds (30) and, for the instance that creates the
     * keep-alive thread, used as that thread's renewal TTL in milliseconds.
     */
    private long lockKeepAliveTime = DEFAULT_LOCK_KEEP_ALIVE_TIME;  // 锁的存活时间，默认30*1000
    private boolean locked = false;  // 是否已经获得锁
    /**
     * Kept so that release() deletes the key only while redis still holds exactly this value.
     */
    private String lockValue;  // the value this lock set on the key

    // per key per lock
    private static ConcurrentMap<String, ReentrantLock> lockMap = new ConcurrentHashMap<>();  // 本地加锁
    /**
     * Created lazily by the first successful acquire in the JVM and shared by all instances;
     * syncObject guards its creation.
     */
    private static LocksKeepAliveThread locksKeepAliveThread = null;
    private static Object syncObject = new Object();

    private ReentrantLock localLock;

    public RedisDistributedLock(String lockKey, StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.lockKey = lockKey;
        // putIfAbsent followed by get gives every instance built for the same key one shared
        // ReentrantLock, even when two constructors race.
        lockMap.putIfAbsent(lockKey, new ReentrantLock());
        this.localLock = lockMap.get(lockKey);
    }

    @Override
    public boolean acquire() {
        return this.acquire(DEFAULT_TIMEOUT);
    }

    @Override
    public boolean acquire(long timeout) {
        // On success the local lock stays held until release(); every later false return unlocks
        // it first. The wait for the local lock is bounded by the same timeout.
        try {
            if (!localLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        // The lock value joins the start time in ms and the thread id, e.g. start 1000 on thread 7
        // gives "1000#7"; current then grows by 100 per try, so each attempt writes a different
        // value.
        long threadId = Thread.currentThread().getId();
        long current = System.currentTimeMillis();
        try {
            while (timeout >= 0) {
                String lockValue = current + "#" + threadId;
                // The script gets the key, the keep-alive time in seconds and the value, all as
                // KEYS, and its Boolean reply alone decides success.
                if (setIfAbsent(lockKey, lockValue)) {
                    keepAlive();
                    this.lockValue = lockValue;
                    locked = true;
                    log.debug("Key[{}:{}] acquire lock success!", lockKey, lockValue);
                    return true;
                }
                // Each failed try uses 100 ms of the budget, so timeout 60000 gives 601 tries
                // (60000 down to 0) and timeout 0 gives exactly one.
                timeout -= 100;
                // 防止超时时间太长,这里忽略耗费时间
                current += 100;
                Thread.sleep(100);
            }
            localLock.unlock();
            return false;
        } catch (Exception e) {
            // Any exception from redis or the sleep ends the attempt; the interrupt status is
            // restored so callers can still see it, and the local lock is freed.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            log.warn("Key[{}] acquire lock failed, cause: {}", lockKey, e.getMessage());
            localLock.unlock();
            return false;
        }
    }

    @Override
    public void release() {
        // Only an instance that acquired the lock deletes the key, and only while it still holds
        // this lock's value, and unlocks; calling release() a second time does nothing.
        if (locked) {
            try {
                // The script's reply is ignored: if the key already expired or now holds another
                // value, nothing is deleted.
                stringRedisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(lockKey), lockValue);
            } finally {
                // In finally so that even a failing redis call still stops renewal and frees the
                // local lock, letting other threads of this JVM proceed.
                this.expire();
                locked = false;
                localLock.unlock();
            }
            log.debug("Key[{}] release lock success!", lockKey);
        }
    }

    private boolean setIfAbsent(String key, String value) {
        DefaultRedisScript<Boolean> redisScript = new DefaultRedisScript<>();
        redisScript.setResultType(Boolean.class);
        redisScript.setLocation(new ClassPathResource("script/set_if_absent.lua"));
        List<String> keys = new ArrayList<>();
        keys.add(key);
        // The keep-alive time goes in whole seconds: 30000 ms becomes "30".
        keys.add(String.valueOf(lockKeepAliveTime / 1000));
        keys.add(value);
        return stringRedisTemplate.execute(redisScript, keys);
    }

    private void keepAlive() {
        activeKeepAliveThreadIfNecessary();
        RedisDistributedLock.locksKeepAliveThread.keepAlive(lockKey);
    }

    private void expire() {
        RedisDistributedLock.locksKeepAliveThread.expire(lockKey);
    }

    private void activeKeepAliveThreadIfNecessary() {
        if (RedisDistributedLock.locksKeepAliveThread == null) {
            synchronized (syncObject) {
                if (RedisDistributedLock.locksKeepAliveThread == null) {
                    // The thread keeps the template and keep-alive time of whichever instance
                    // creates it; as a daemon it lets the JVM exit while it is still looping.
                    RedisDistributedLock.locksKeepAliveThread = new LocksKeepAliveThread(stringRedisTemplate, lockKeepAliveTime);
                    RedisDistributedLock.locksKeepAliveThread.setDaemon(true);
                    RedisDistributedLock.locksKeepAliveThread.start();
                }
            }
        }
    }

    /**
     * One background thread renews the expiry of every key in lockKeys; the set is synchronized
     * because acquiring and releasing threads add and remove keys while this thread walks it.
     */
    static class LocksKeepAliveThread extends Thread {
        private Set<String> lockKeys = Collections.synchronizedSet(new HashSet<String>());
        private StringRedisTemplate stringRedisTemplate;
        private long expireTime;
        private long interval;  // expireTime - 5s

        private LocksKeepAliveThread(StringRedisTemplate stringRedisTemplate, long expireTime) {
            super("locks-keep-alive-thread");
            this.stringRedisTemplate = stringRedisTemplate;
            this.expireTime = expireTime;

            // Renewal runs 5 s before expiry: 30000 ms gives a 25000 ms period, and any expireTime
            // of 5000 or less falls back to a 1 ms period.
            this.interval = expireTime - 5 * 1000;
            if (this.interval <= 0) { // expireTime < 5000
                this.interval = 1;
            }
        }

        public void keepAlive(String key) {
            lockKeys.add(key);
        }

        public void expire(String key) {
            lockKeys.remove(key);
        }

        @Override
        public void run() {
            try {
                for (; ; ) {
                    if (!lockKeys.isEmpty()) {
                        try {
                            log.debug("Keep alive locks running now. Lock-Keys[{}]", lockKeys.toString());
                            lockKeys.removeIf(key -> {
                                log.debug("Expiring lock[{}]", key);
                                // Resets the TTL to the full expireTime in ms; Boolean.TRUE.equals
                                // treats a null reply the same as false.
                                boolean success = Boolean.TRUE.equals(stringRedisTemplate.expire(key, expireTime, TimeUnit.MILLISECONDS));
                                if (!success) {
                                    log.debug("Lock[{}] keep alive failed which could be released or not exists.", key);
                                }

                                // 如果保活失败，说明锁可能已经失效了，则不再需要保活,移除当前key
                                return !success;
                            });
                        } catch (RuntimeException e) {
                            // A redis error leaves the keys not yet renewed in the set for the next pass.
                            log.warn("Keep alive locks failed, cause: {}", e.getMessage());
                        }
                    }

                    // Sleeps between passes even when the set is empty, so a newly added key waits
                    // at most one interval for its first renewal.
                    TimeUnit.MILLISECONDS.sleep(interval);
                }
            } catch (Exception e) {
                // An interrupt during sleep ends the loop and this thread.
                throw new RuntimeException(e);
            }
        }
    }
}
