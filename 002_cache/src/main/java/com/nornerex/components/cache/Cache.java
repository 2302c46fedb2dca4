/*
 * Keeps cache entries in a synchronized map; anyone may read, but only this package can write, as
 * CacheBuilder does.
 */
package com.nornerex.components.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Cache {

	private Map lookup = Collections.synchronizedMap(new HashMap());

	public Object get(Object key) {
		return lookup.get(key);
	}

	Object set(Object key, Object value) {
		return lookup.put(key, value);
	}

}
