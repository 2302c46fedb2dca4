/*
 * Removes, in place, configuration entries whose values are Spring placeholders or expressions
 * (${...} or #{...}), leaving only literal settings.
 */
package com.nornerex.components.cache.util;

import java.util.Map;

/**
 * 配置参数处理:
 */
public final class ConfigPropertiesUtils {

    /**
     * 移除值为Spring表达式的配置参数
     */
    public static void ignoreIllegalProperties(Map<String, String> configProperties) {
	configProperties.entrySet().removeIf(entry -> isSpelExpression(entry.getValue()));
    }

    /**
     * 参数值为Spring的表达式?
     */
    private static boolean isSpelExpression(String s) {
	if (StringUtils.isTrimEmpty(s)) {
	    return false;
	}
	s = s.trim();
	// "${a}" has length 4 and is removed, while "${}" has length 3 and is kept.
	return s.length() > 3 && (s.startsWith("#{") || s.startsWith("${")) && s.endsWith("}");
    }
}
