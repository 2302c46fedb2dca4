/*
 * Tests, against a live standalone Redis, how locks from DistributedLockManager write, expire and
 * release their key. One static template and manager are shared by all tests, and KEY is deleted
 * before each test and at the end, so every test starts with the key absent. The checks cover the
 * stored value's form and TTL, a release that deletes only a value it still owns, a held key that
 * blocks another thread until release or timeout, and a release that fails in Redis but still
 * frees the lock in this JVM.
 */
package com.nornerex.components.cache.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornerex.components.cache.factory.JedisConnectionFactoryFactoryTest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Locks handed out by DistributedLockManager, against the standalone Redis.
 */
public class DistributedLockManagerTest {

    private static final String KEY = "lock-test:order-1";

    private static JedisConnectionFactory factory;
    private static StringRedisTemplate redis;
    private static DistributedLockManager manager;

    @BeforeAll
    public static void wire() {
        factory = JedisConnectionFactoryFactoryTest.single();
        redis = new StringRedisTemplate(factory);
        manager = new DistributedLockManager();
        manager.setStringRedisTemplate(redis);
        // The JVM's one keep-alive thread renews through the template of the first lock taken.
        DistributedLock first = manager.getLock(KEY);
        first.acquire();
        first.release();
    }

    @BeforeEach
    public void clean() {
        // Deleting first keeps a key left by a failed test, or one still waiting to expire, from
        // making the next acquire fail.
        redis.delete(KEY);
    }

    @AfterAll
    public static void close() {
        redis.delete(KEY);
        factory.destroy();
    }

    @Test
    public void acquireSetsTheKeyAndReleaseDeletesItOnce() {
        DistributedLock lock = manager.getLock(KEY);
        assertTrue(lock.acquire());
        // The value must be digits, '#', then this thread's id, e.g. "17#1" on thread 1; only the
        // form of the part before '#' is checked.
        assertTrue(redis.opsForValue().get(KEY).matches("\\d+#" + Thread.currentThread().getId()));
        long ttl = redis.getExpire(KEY);
        // getExpire returns seconds, so a value in 1..30 shows that acquire set an expiry; -1 (no
        // expiry) or -2 (absent) would fail here.
        assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);

        lock.release();
        assertNull(redis.opsForValue().get(KEY));
        // After the key is overwritten by a foreign value, a second release must leave it alone,
        // so release deletes only a value that matches its own.
        redis.opsForValue().set(KEY, "taken by another client");
        lock.release();
        assertEquals("taken by another client", redis.opsForValue().get(KEY));
    }

    @Test
    public void releaseLeavesTheKeyToAClientThatTookItAfterExpiry() {
        DistributedLock lock = manager.getLock(KEY);
        assertTrue(lock.acquire());
        redis.opsForValue().set(KEY, "other");
        lock.release();
        assertEquals("other", redis.opsForValue().get(KEY));
    }

    @Test
    public void keyHeldByAnotherClientIsNotTaken() {
        redis.opsForValue().set(KEY, "other", 100, TimeUnit.SECONDS);
        // acquire(300) waits up to 300 ms and fails; the TTL still above 90 of the original 100
        // seconds shows the failed attempt neither replaced nor re-expired the key.
        assertFalse(manager.getLock(KEY).acquire(300));
        assertEquals("other", redis.opsForValue().get(KEY));
        assertTrue(redis.getExpire(KEY) > 90);
    }

    @Test
    public void secondThreadGetsTheLockAfterRelease() throws Exception {
        DistributedLock first = manager.getLock(KEY);
        assertTrue(first.acquire());
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Future<String> second = other.submit(() -> {
                DistributedLock lock = manager.getLock(KEY);
                if (!lock.acquire(5000)) {
                    return null;
                }
                String value = redis.opsForValue().get(KEY);
                lock.release();
                return value;
            });
            // The 300 ms pause gives the other thread time to start waiting, and it must still be
            // blocked because this thread holds the key.
            Thread.sleep(300);
            assertFalse(second.isDone());
            first.release();
            String value = second.get(5, TimeUnit.SECONDS);
            // threadIdOf runs on the executor's only thread, so a value ending in '#' plus that id
            // shows the second thread wrote it, not the first.
            assertTrue(value != null && value.endsWith("#" + threadIdOf(other)), "value " + value);
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void secondThreadGivesUpWithinItsTimeoutWhileThisJvmHoldsTheKey() throws Exception {
        DistributedLock first = manager.getLock(KEY);
        assertTrue(first.acquire());
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The other thread gives up within its 300 ms even though the holder is a thread of
            // the same JVM.
            assertFalse(other.submit(() -> manager.getLock(KEY).acquire(300)).get(5, TimeUnit.SECONDS));
        } finally {
            first.release();
            other.shutdown();
        }
    }

    @Test
    public void releaseFailingInRedisStillFreesTheLocalLock() throws Exception {
        // A second manager on its own factory; destroying that factory after acquire makes its
        // release fail in Redis.
        JedisConnectionFactory lostFactory = JedisConnectionFactoryFactoryTest.single();
        DistributedLockManager lostManager = new DistributedLockManager();
        lostManager.setStringRedisTemplate(new StringRedisTemplate(lostFactory));
        DistributedLock lock = lostManager.getLock(KEY);
        assertTrue(lock.acquire());
        lostFactory.destroy();
        assertThrows(IllegalStateException.class, lock::release);

        redis.delete(KEY);  // as its expiry would
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // A thread on the shared manager must still get KEY within a second, so the failed
            // release left no hold on it in this JVM.
            assertTrue(other.submit(() -> {
                DistributedLock second = manager.getLock(KEY);
                boolean acquired = second.acquire(1000);
                second.release();
                return acquired;
            }).get(5, TimeUnit.SECONDS));
        } finally {
            other.shutdown();
        }
    }

    /**
     * Runs a task on the single-thread executor and returns that thread's id, which is the id of
     * every task the executor runs.
     */
    private static long threadIdOf(ExecutorService executor) throws Exception {
        return executor.submit(() -> Thread.currentThread().getId()).get();
    }
}
