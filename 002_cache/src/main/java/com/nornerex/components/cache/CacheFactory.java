/*
 * Supplies one static Cache, created at class load and returned to every caller.
 */
package com.nornerex.components.cache;

/**
 * 缓存对象工厂类.
 */
public class CacheFactory {

	private static final Cache cache = new Cache();

	/**
	 * 得到缓存数据对象实例.
	 * 
	 * @return 缓存数据对象实例
	 */
	public static Cache getCache() {
		return cache;
	}

}
