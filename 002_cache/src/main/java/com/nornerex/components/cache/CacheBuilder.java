package com.nornerex.components.cache;

/**
 * 构建缓存数据对象类.
 */
public class CacheBuilder {
	private Cache cache;

	/**
	 * Package-private, so loaders outside this package cannot create one themselves.
	 */
	CacheBuilder(Cache cache) {
		this.cache = cache;
	}

	/**
	 * 添加数据到缓存
	 * 
	 * @param key 缓存数据key
	 * @param value 缓存数据值
	 */
	public void set(Object key, Object value) {
		cache.set(key, value);
	}

}
