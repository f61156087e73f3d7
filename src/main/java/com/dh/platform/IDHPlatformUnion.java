/*
 * Contract for the channel platform, whose login, logout, real-name verification and link each
 * report back through an IDHSDKCallback instead of returning a value.
 */
package com.dh.platform;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;

/**
 * 渠道登录插件, 由调用方传入
 */
public interface IDHPlatformUnion {

	void login(Activity activity, IDHSDKCallback callback);

	void logout(Activity activity, IDHSDKCallback callback);

	void realNameAuth(Activity activity, IDHSDKCallback callback);

	void link(Activity activity, String name, IDHSDKCallback callback);
}
