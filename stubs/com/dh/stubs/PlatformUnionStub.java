/*
 * Each call is answered before it returns, with requestCode 0, and an empty answer queue makes
 * remove throw NoSuchElementException.
 */
package com.dh.stubs;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.IDHPlatformUnion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Stand-in for the channel's sign-in platform: it answers each call at once, through the
 * callback it was given, with the next result code and data that its creator gave it.
 */
public class PlatformUnionStub implements IDHPlatformUnion {

	private final Queue<Object[]> answers = new LinkedList<Object[]>();
	public final List<String> calls = new ArrayList<String>();

	public PlatformUnionStub answer(int resultCode, String data) {
		answers.add(new Object[] { resultCode, data });
		return this;
	}

	private void reply(String call, IDHSDKCallback callback) {
		calls.add(call);
		Object[] next = answers.remove();
		callback.onDHSDKResult(0, (Integer) next[0], (String) next[1]);
	}

	@Override
	public void login(Activity activity, IDHSDKCallback callback) {
		reply("login", callback);
	}

	@Override
	public void logout(Activity activity, IDHSDKCallback callback) {
		reply("logout", callback);
	}

	@Override
	public void realNameAuth(Activity activity, IDHSDKCallback callback) {
		reply("realNameAuth", callback);
	}

	@Override
	public void link(Activity activity, String name, IDHSDKCallback callback) {
		reply("link", callback);
	}
}
