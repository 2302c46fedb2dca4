/*
 * Contract for beans that fill the shared cache through a CacheBuilder.
 */
package com.nornerex.components.cache;

/**
 * 抽象缓存加载接口.
 */
public interface CacheLoader {

	void load(CacheBuilder builder);

}
