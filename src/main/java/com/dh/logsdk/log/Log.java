/*
 * Sends debug messages to android.util.Log under one fixed tag.
 */
package com.dh.logsdk.log;

public class Log {

	private static final String TAG = "DHSDK";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
