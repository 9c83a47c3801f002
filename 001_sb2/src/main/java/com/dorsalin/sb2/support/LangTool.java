/*
 * Static helpers that run code while swallowing failures, substitute defaults for null or blank
 * values, and round floats to three decimals.
 */
package com.dorsalin.sb2.support;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LangTool {

	private final static Logger log = LoggerFactory.getLogger(LangTool.class);

	/**
	 * Any Throwable, errors included, is logged and turned into null, so a caller cannot tell a
	 * failure from a callable that returned null.
	 */
	public static <T> T sneaky(final Callable<T> callable) {
		try {
			return callable.call();
		} catch(Throwable e) {
			log.error("Exception sneaked!", e);
			return null;
		}
	}

	public static void sneaky(final Runnable runnable) {
		try {
			runnable.run();
		} catch(Throwable e) {
			log.error("Exception sneaked!", e);
		}
	}
	
	public static <T> List<T> coalesce(List<T> list) {
		return list != null ? list : Collections.emptyList();
	}
	
	public static Float[] coalesce(Float[] array) {
		return array != null ? array : new Float[0];
	}
	
	public static float coalesce(Float n, float nullValue) {
		return (n == null) ? nullValue : n.floatValue();
	}
	
	public static String coalesce(String s, String nullValue) {
		return (s == null) ? nullValue : s;
	}
	
	/**
	 * Null, empty and whitespace-only strings give defValue; a kept value comes back trimmed, so "
	 * a " gives "a".
	 */
	public static String notBlank(String s, String defValue) {
		return (s != null) && !StringUtils.isBlank(s) ? s.trim() : defValue;
	}
	public static String orEmpty(String s) {
		return (s != null) ? s : "";
	}
	
	public static float coalesceZero(Float n) {
		return coalesce(n, 0.0f);
	}
	
	/**
	 * Scales, rounds half up and scales back: 1.23456f becomes 1234.56, rounds to 1235 and returns
	 * 1.235.
	 */
	public static float round1000(float n) {
		return Math.round(n * 1000.0f) / 1000.0f;
	}

	/**
	 * Null passes through instead of being unboxed.
	 */
	public static Float round1000(Float n) {
		return n == null ? null : round1000(n.floatValue());
	}
	
}
