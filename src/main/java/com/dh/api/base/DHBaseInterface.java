/*
 * plugin is typed Object and may be null, since the tests pass null as well as a platform object.
 */
package com.dh.api.base;

import android.content.Context;

import com.dh.callback.IDHSDKCallback;

/**
 * 接口调用的拦截器: befor 在调用之前, after 收到调用的结果
 */
public interface DHBaseInterface {

	boolean befor(Context context, Object plugin, String apiType, IDHSDKCallback callback);

	void after(Context context, Object plugin, String apiType,
			IDHSDKCallback callback, int requestCode, int resultCode, String result);
}
