/*
 * Null-safe blank checks: null, empty and strings that are empty after trim() all count as empty.
 */
package com.nornerex.components.cache.util;

/**
 * 字符串处理
 */
public class StringUtils {

    /**
     * 字符串是否为空或者trim后为空
     */
    public static boolean isTrimEmpty(String s) {
	// isEmpty runs first, so trim() is never called on null.
	return isEmpty(s) ? true : s.trim().length() < 1;
    }

    /**
     * 字符串是否为空
     */
    public static boolean isEmpty(String target) {
	if (null == target) {
	    return true;
	} else {
	    return target.isEmpty();
	}
    }

}
