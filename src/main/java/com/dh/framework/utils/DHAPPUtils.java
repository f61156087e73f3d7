/*
 * Reads the country of the context's locale, so zh-rCN gives CN and true, while en-rUS gives
 * false.
 */
package com.dh.framework.utils;

import android.content.Context;

public class DHAPPUtils {

	/**
	 * 当前配置的语言区域是否为中国
	 */
	public static boolean isChina(Context context) {
		return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
	}
}
