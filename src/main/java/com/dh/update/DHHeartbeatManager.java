/*
 * Keeps at most one heartbeat timer in a static field, and every start cancels the previous one
 * first. Each tick posts the login result through post and parses the reply. A failed post or an
 * unreadable reply is only logged, and the next tick still runs. The callback runs on the timer's
 * thread, not on the caller's.
 */
package com.dh.update;

import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 防沉迷心跳: 立即并且每隔 dh_heartbeatInterval 秒把登录结果发到 dh_heartbeatUrl,
 * 服务器回复 code 不为 0 时结束心跳并回调 (0, 1, msg)
 */
public class DHHeartbeatManager {

	private static Timer timer;

	public static synchronized void startHeartbeat(Context context, final String result, final IDHSDKCallback callback) {
		stopHeartbeat();
		final String url = CacheManager.getString("dh_heartbeatUrl");
		// dh_heartbeatInterval must hold whole seconds, at least 1. For example, "1" gives 1000
		// ms, a missing value fails in parseLong, and 0 is rejected by Timer.
		long interval = Long.parseLong(CacheManager.getString("dh_heartbeatInterval")) * 1000;
		// A daemon timer does not keep the process alive.
		final Timer beats = new Timer("dh_heartbeat", true);
		beats.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					JSONObject reply = new JSONObject(post(url, result));
					if (reply.getInt("code") != 0) {
						beats.cancel();
						if( null != callback ){
							callback.onDHSDKResult(0, 1, reply.optString("msg"));
						}
					}
				} catch (IOException | JSONException e) {
					Log.d("dh heartbeat failed " + e);
				}
			}
		}, 0, interval);
		timer = beats;
	}

	public static synchronized void stopHeartbeat() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// The \A delimiter reads the whole reply as one token. An empty reply gives "", which
			// then fails as JSON and is logged.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return in.hasNext() ? in.next() : "";
		} finally {
			conn.disconnect();
		}
	}
}
