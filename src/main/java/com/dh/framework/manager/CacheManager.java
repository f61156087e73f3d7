/*
 * One static map shared process-wide: an unset key reads as null, and setting a key again replaces
 * its value.
 */
package com.dh.framework.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 内存中的字符串配置
 */
public class CacheManager {

	private static final Map<String, String> cache = new HashMap<String, String>();

	public static String getString(String key) {
		return cache.get(key);
	}

	public static void setString(String key, String value) {
		cache.put(key, value);
	}
}
