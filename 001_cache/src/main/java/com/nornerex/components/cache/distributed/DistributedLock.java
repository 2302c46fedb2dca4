package com.nornerex.components.cache.distributed;

/**
 * 分布式锁
 *
 */
public interface DistributedLock {
	/**
	 * 获得锁
	 *
	 * @return 是否获取锁成功
	 */
	boolean acquire();

	/**
	 * 获取锁
	 *
	 * @param timeout
	 *            超时时间
	 * @return 是否获取锁成功
	 */
	boolean acquire(long timeout);

	/**
	 * 释放锁
	 */
	void release();
}
