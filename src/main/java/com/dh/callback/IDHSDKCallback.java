/*
 * One method carries every result back, and result may be plain text or JSON.
 */
package com.dh.callback;

/**
 * SDK 结果回调, resultCode 0 成功, 1 失败
 */
public interface IDHSDKCallback {

	void onDHSDKResult(int requestCode, int resultCode, String result);
}
