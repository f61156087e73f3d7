/*
 * Post-processes the results of SDK calls. befor never intercepts anything, and after handles the
 * outcome by result code and apiType. For a login on one configured channel, when
 * DHAPPUtils.isChina is true, after parses the result's userinfo.indulge block. Based on real-name
 * status, auth level, login type and anti-addiction level, it then forwards the result, links a
 * visitor account, asks for real-name authentication, shows sdkInfo as a toast, or logs out and
 * back in through the plugin cast to IDHPlatformUnion. When an asynchronous step yields a new
 * successful result, after calls itself again with it, so the same checks run on the fresh data.
 * The DHHeartbeatManager heartbeat can start when a login result is let through and heartbeatValue
 * is 1, and it is stopped on logout for the same channel.
 */
package com.dh.api.intercept;

import android.app.Activity;
import android.content.Context;

import com.dh.api.base.DHBaseInterface;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAPPUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.update.DHHeartbeatManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据不同的Intercept进行拦截 
 */
public class LoginIntercept implements DHBaseInterface {

	/**
	 * Always returns false and ignores its arguments; this interceptor does all of its work in
	 * after.
	 */
	@Override
	public boolean befor(Context context, Object plugin, String apiType,
			IDHSDKCallback callback) {
		return false;
	}

	/**
	 * Receives the result of an intercepted call, and callback may be null, so each forward checks
	 * it first. The recursive calls from the asynchronous callbacks below pass the same
	 * requestCode and resultCode and change only the result string. A re-check therefore re-enters
	 * this non-1 branch.
	 */
	@Override
	public void after(final Context context, final Object plugin, final String apiType,
			final IDHSDKCallback callback, final int requestCode, final int resultCode, final String result) {
		Log.d("LoginIntercept " + apiType + " "+ requestCode + " "+ resultCode + " "+ result);
		// A result code of 1 skips every check and is forwarded as is, with no heartbeat handling.
		if(1 == resultCode){
			if( null != callback ){
				callback.onDHSDKResult(requestCode, resultCode, result);
			}
		}else{
			// Only login and logout have cases here.
			switch(apiType){
			case "login": {
				// The anti-addiction checks run only when the cached channel id equals this fixed
				// value and DHAPPUtils.isChina is true for the context. Otherwise the else branch
				// below forwards the login result directly.
				String channelId = CacheManager.getString("dh_channelId");
				if("1058".equals(channelId) && DHAPPUtils.isChina(context)){
					try {
						// A JSONException from parsing, or from any key below that is missing or
						// of the wrong type, jumps to the catch, which forwards the original
						// result unchanged.
						JSONObject resultJson = new JSONObject(result);
						final JSONObject userjson;
						// String.valueOf accepts whatever type logintype holds, and only its
						// string form is compared in the switches below.
						String logintype = String.valueOf(resultJson.get("logintype"));
						String info = "";
						JSONObject useri = null;
						// userinfo may be an embedded JSON string or a nested object. The string
						// read is tried first, and if it throws, the object is taken instead.
						// Either way userjson ends up as a JSONObject; a string that is not valid
						// JSON makes new JSONObject throw into the outer catch.
						try{
							info = resultJson.getString("userinfo");
						}catch(JSONException e){
							useri = resultJson.getJSONObject("userinfo");
						}
						if(null == useri){
							userjson = new JSONObject(info);
						}else{
							userjson = useri;
						}
						// Every indulge field read below is required: getInt and getString throw
						// if a key is absent.
						JSONObject indul = userjson.getJSONObject("indulge");
						final int authLevel = indul.getInt("realNameAuthLevel"); // 实名认证级别
						final int indulgeLevel = indul.getInt("indulgeLevel"); //防沉迷级别  1.提示  2.不可登录
						final int bindphone = indul.getInt("bindphone"); //绑定手机 0.未绑定 1.已绑定
						final int indulges = indul.getInt("indulge"); //防沉迷
						final int isRealNameAuth = indul.getInt("isRealNameAuth"); //是否实名认证  0.未实名认证 1.已实名认证
						// isAdult and age are read and then discarded, so a result that lacks
						// either key still lands in the catch and is forwarded unchanged.
						indul.getInt("isAdult"); //是否成年 0.未成年 1.成年
						indul.getInt("age"); //年龄
						// These values are final because the anonymous callbacks below read them
						// after this call to after has returned.
						final int heartbeatValue = indul.getInt("heartbeatValue"); //是否走防沉迷心跳接口（是否需要心跳）0.否 ，1.是
						final String sdkInfo = indul.getString("sdkInfo"); //提示文案（弹框或者提示框）
						
						Log.d("indulge values " + bindphone + " " + indulges + " " + heartbeatValue);
						
						// A null plugin stays null and is tested in the authLevel 1 and 2
						// branches; a non-null plugin of another type would throw
						// ClassCastException here.
						final IDHPlatformUnion mPlatformUnion = (IDHPlatformUnion) plugin;
						// Users who are not authenticated are routed by authLevel, and
						// authenticated users go to the indulge checks in the else branch.
						if(isRealNameAuth == 0){
							// authLevel 0 lets the login through unchanged, even without
							// authentication.
							if(authLevel == 0){
								if( null != callback ){
									callback.onDHSDKResult(requestCode, resultCode, result);
								}
								if(heartbeatValue == 1){
									Log.d("dh start heartbeat");
									DHHeartbeatManager.startHeartbeat(context, result, callback);
								}
							}else if(authLevel == 1){
								// Under authLevel 1, if there is no plugin, the result is
								// forwarded and no heartbeat starts. With a plugin, the user is
								// first asked to link or authenticate, and if they decline, the
								// login still proceeds under the indulge rules.
								if(mPlatformUnion == null){
									if( null != callback ){
										callback.onDHSDKResult(requestCode, resultCode, result);
									}
								}else{
									switch(logintype){
									case "LoginType_Quick_Visitor"://游客登录
										// Visitor accounts must be linked first. The context must
										// be an Activity, or this cast throws.
										mPlatformUnion.link((Activity)context, "dianhun", new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int linkRequestCode, int linkResultCode, String linkResult) {
												Log.d(linkRequestCode+" "+linkResult);
												// A non-zero link code applies the indulge rules to
												// the original result, while a zero code moves on to
												// real-name authentication.
												if (linkResultCode != 0) {
													// With indulges 0, the result is forwarded and the
													// heartbeat may start. With indulges 1, indulgeLevel
													// decides: 0 acts like indulges 0, 1 does the same
													// and also shows sdkInfo, and 2 shows sdkInfo and
													// forces a logout and a fresh login. The same ladder
													// repeats in every authLevel 1 path and in the
													// authenticated branch.
													if (indulges == 0) {
														Log.d(String.valueOf(callback));
														if( null != callback ){
															callback.onDHSDKResult(requestCode, resultCode, result);
														}
														if(heartbeatValue == 1){
															Log.d("dh start heartbeat");
															DHHeartbeatManager.startHeartbeat(context, result, callback);
														}
													}else if(indulges == 1){//防沉迷
														if(indulgeLevel == 0){
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
														}else if(indulgeLevel == 1){//提示
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);	
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
															DHUIHelper.ShowToast(context, sdkInfo + "");
														}else if(indulgeLevel == 2){//强制退出切换账号重新登录
															DHUIHelper.ShowToast(context, sdkInfo + "");
															// login is started from inside the logout callback
															// whatever logoutResultCode is, so the new login
															// begins only after the logout has completed.
															mPlatformUnion.logout((Activity)context, new IDHSDKCallback() {
																@Override
																public void onDHSDKResult(int logoutRequestCode, int logoutResultCode,
																		String logoutResult) {
																	mPlatformUnion.login((Activity)context, new IDHSDKCallback() {
																		@Override
																		public void onDHSDKResult(int loginRequestCode, int loginResultCode, String loginResult) {
																			// A login result of 0 re-checks using the new
																			// login's data. Any other result re-checks using
																			// the original result, which forces the re-login again.
																			if(loginResultCode == 0){
																				after(context, plugin, apiType,  callback, requestCode, resultCode, loginResult);
																			}else{
																				after(context, plugin, apiType,  callback, requestCode, resultCode, result);
																			}
																		}
																	});
																}
															});
														}
													}
												}else {
													// After a successful link, the visitor is asked for
													// real-name authentication, which then proceeds as
													// in the LoginType_Common case.
													mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
														
														@Override
														public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
															if(authResultCode != 0){
																if (indulges == 0) {
																	if( null != callback ){
																		callback.onDHSDKResult(requestCode, resultCode, result);
																	}
																	if(heartbeatValue == 1){
																		Log.d("dh start heartbeat");
																		DHHeartbeatManager.startHeartbeat(context, result, callback);
																	}
															    }else if(indulges == 1){//防沉迷
																	if(indulgeLevel == 0){
																		if( null != callback ){
																			callback.onDHSDKResult(requestCode, resultCode, result);	
																		}
																		if(heartbeatValue == 1){
																			Log.d("dh start heartbeat");
																			DHHeartbeatManager.startHeartbeat(context, result, callback);
																		}
																	}else if(indulgeLevel == 1){//提示
																		if( null != callback ){
																			callback.onDHSDKResult(requestCode, resultCode, result);	
																		}
																		if(heartbeatValue == 1){
																			Log.d("dh start heartbeat");
																			DHHeartbeatManager.startHeartbeat(context, result, callback);
																		}
																		DHUIHelper.ShowToast(context, sdkInfo + "");
																	}else if(indulgeLevel == 2){//强制退出切换账号重新登录
																		DHUIHelper.ShowToast(context, sdkInfo + "");
																		mPlatformUnion.logout((Activity)context, new IDHSDKCallback() {
																			@Override
																			public void onDHSDKResult(int logoutRequestCode,
																					int logoutResultCode, String logoutResult) {
																				mPlatformUnion.login((Activity)context, new IDHSDKCallback() {
																					@Override
																					public void onDHSDKResult(int loginRequestCode, int loginResultCode, String loginResult) {
																						if(loginResultCode == 0){
																							after(context, plugin, apiType,  callback, requestCode, resultCode, loginResult);
																						}else{
																							after(context, plugin, apiType,  callback, requestCode, resultCode, result);
																						}
																					}
																				});
																			}
																		});
																	}
																}				
															}else{
																// A successful authentication re-runs every check on
																// authResult, so authResult must itself carry
																// logintype and userinfo.indulge, or the catch
																// forwards it unchanged. For example, if authResult
																// reports isRealNameAuth 1, indulges 0 and
																// heartbeatValue 1, the caller receives authResult
																// and the heartbeat starts with it.
																after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
															}
														}
													});
												}
											}
										});
										break;
									case "LoginType_Common":
										// Accounts of this login type skip linking and go straight
										// to real-name authentication.
										mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
												// If authentication is declined, the original result
												// is kept and the indulge ladder is applied to it.
												if(authResultCode != 0){
													 if (indulges == 0) {
														if( null != callback ){
															callback.onDHSDKResult(requestCode, resultCode, result);
														}
														if(heartbeatValue == 1){
															Log.d("dh start heartbeat");
															DHHeartbeatManager.startHeartbeat(context, result, callback);
														}
												    }else if(indulges == 1){//防沉迷
														if(indulgeLevel == 0){
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
														}else if(indulgeLevel == 1){//提示
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
															DHUIHelper.ShowToast(context, sdkInfo + "");
														}else if(indulgeLevel == 2){//强制退出切换账号重新登录
															DHUIHelper.ShowToast(context, sdkInfo + "");
															mPlatformUnion.logout((Activity)context, new IDHSDKCallback() {
																@Override
																public void onDHSDKResult(int logoutRequestCode,
																		int logoutResultCode, String logoutResult) {
																	mPlatformUnion.login((Activity)context, new IDHSDKCallback() {
																		@Override
																		public void onDHSDKResult(int loginRequestCode, int loginResultCode, String loginResult) {
																			if(loginResultCode == 0){
																				after(context, plugin, apiType,  callback, requestCode, resultCode, loginResult);
																			}else{
																				after(context, plugin, apiType,  callback, requestCode, resultCode, result);
																			}
																		}
																	});
																}
															});
														}
													}				
												}else{
													// The new authResult is checked from scratch, just
													// as in the visitor path.
													after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
												}
											}
										});
										break;
									default:
										// Any other login type is handled exactly like
										// LoginType_Common.
										mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
												if(authResultCode != 0){
													 if (indulges == 0) {
														if( null != callback ){
															callback.onDHSDKResult(requestCode, resultCode, result);
														}
														if(heartbeatValue == 1){
															Log.d("dh start heartbeat");
															DHHeartbeatManager.startHeartbeat(context, result, callback);
														}
												    }else if(indulges == 1){//防沉迷
														if(indulgeLevel == 0){
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
														}else if(indulgeLevel == 1){//提示
															if( null != callback ){
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if(heartbeatValue == 1){
																Log.d("dh start heartbeat");
																DHHeartbeatManager.startHeartbeat(context, result, callback);
															}
															DHUIHelper.ShowToast(context, sdkInfo + "");
														}else if(indulgeLevel == 2){//强制退出切换账号重新登录
															DHUIHelper.ShowToast(context, sdkInfo + "");
															mPlatformUnion.logout((Activity)context, new IDHSDKCallback() {
																@Override
																public void onDHSDKResult(int logoutRequestCode,
																		int logoutResultCode, String logoutResult) {
																	mPlatformUnion.login((Activity)context, new IDHSDKCallback() {
																		@Override
																		public void onDHSDKResult(int loginRequestCode, int loginResultCode, String loginResult) {
																			if(loginResultCode == 0){
																				after(context, plugin, apiType,  callback, requestCode, resultCode, loginResult);
																			}else{
																				after(context, plugin, apiType,  callback, requestCode, resultCode, result);
																			}
																		}
																	});
																}
															});
														}
													}				
												}else{
													after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
												}
											}
										});
									}
								}
							}else if(authLevel == 2){
								// authLevel 2 blocks an unauthenticated login. If there is no
								// plugin, or whenever linking or authentication fails, the caller
								// gets result code 1 with sdkInfo as the result string.
								if(mPlatformUnion == null){
									if( null != callback ){
										callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
									}
								}else{
									switch(logintype){
									case "LoginType_Quick_Visitor"://游客登录
										mPlatformUnion.link((Activity)context, "dianhun", new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int linkRequestCode, int linkResultCode, String linkResult) {
												// Here a failed link ends the flow with code 1,
												// whereas under authLevel 1 it falls back to the
												// indulge rules.
												if (linkResultCode != 0) {
													if( null != callback ){
														callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
													}
												}else {
													mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
														
														@Override
														public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
															if(authResultCode != 0){
																if( null != callback ){
																	callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
																}
															}else{
																// Only a successful authentication continues, and it
																// does so by re-checking authResult.
																after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
															}
														}
													});
												}
											}
										});
										break;
									case "LoginType_Common":
										// Registered accounts are asked for authentication
										// directly, and only a zero code moves on.
										mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
												if(authResultCode != 0){
													if(callback != null){
														callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
													}
												}else{
													after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
												}
											}
										});
										break;
									default:
										// Handled the same way as LoginType_Common.
										mPlatformUnion.realNameAuth((Activity)context, new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int authRequestCode, int authResultCode, String authResult) {
												if(authResultCode != 0){
													if(callback != null){
														callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
													}
												}else{
													after(context, plugin, apiType,  callback, requestCode, resultCode, authResult);
												}
											}
										});
									}
								}
							}
						}else{
							// Authenticated users are judged only by the indulge fields, using the
							// same ladder as the authLevel 1 paths.
							if (indulges == 0) {
								if( null != callback ){
									callback.onDHSDKResult(requestCode, resultCode, result);
								}
								if(heartbeatValue == 1){
									Log.d("dh start heartbeat");
									DHHeartbeatManager.startHeartbeat(context, result, callback);
								}
						    }else if(indulges == 1){//防沉迷
								if(indulgeLevel == 0){
									// For indulgeLevel 0 in this branch, the heartbeat starts
									// before the result is forwarded, the reverse of the order in
									// the other branches.
									if(heartbeatValue == 1){
										Log.d("dh start heartbeat");
										DHHeartbeatManager.startHeartbeat(context, result, callback);
									}
									if( null != callback ){
										callback.onDHSDKResult(requestCode, resultCode, result);
									}
								}else if(indulgeLevel == 1){ //提示
									if( null != callback ){
										callback.onDHSDKResult(requestCode, resultCode, result);
									}
									if(heartbeatValue == 1){
										Log.d("dh start heartbeat");
										DHHeartbeatManager.startHeartbeat(context, result, callback);
									}
									DHUIHelper.ShowToast(context, sdkInfo + "");
								}else if(indulgeLevel == 2){//强制退出切换账号重新登录
									DHUIHelper.ShowToast(context, sdkInfo + "");
									// Logging out and back in lets the user choose another
									// account, and a successful login result is passed back
									// through after so the new account is checked from scratch.
									mPlatformUnion.logout((Activity)context, new IDHSDKCallback() {
										@Override
										public void onDHSDKResult(int logoutRequestCode, int logoutResultCode,
												String logoutResult) {
											mPlatformUnion.login((Activity)context, new IDHSDKCallback() {
												@Override
												public void onDHSDKResult(int loginRequestCode, int loginResultCode, String loginResult) {
													if(loginResultCode == 0){
														after(context, plugin, apiType,  callback, requestCode, resultCode, loginResult);
													}else{
														after(context, plugin, apiType,  callback, requestCode, resultCode, result);
													}
												}
											});
										}
									});
							    }
							}
						}
					} catch (JSONException e) {
						// On any parse error, the original result is forwarded untouched, with no
						// heartbeat and no toast.
						if( null != callback ){
							callback.onDHSDKResult(requestCode, resultCode, result);
						}
						e.printStackTrace();
					}
					}else{
						// For other channels, or when isChina is false, every check is skipped.
						if( null != callback ){
							callback.onDHSDKResult(requestCode, resultCode, result);
						}
					}
			    break;
			}
			// The logout result is forwarded whenever callback is set. Before that, the heartbeat
			// is stopped, using the same channel and region test as login.
			case "logout": {//登出
				//停止心跳
				String channelId = CacheManager.getString("dh_channelId");
				if("1058".equals(channelId) && DHAPPUtils.isChina(context)){
					DHHeartbeatManager.stopHeartbeat();
				}
				if( null != callback ){
					callback.onDHSDKResult(requestCode, resultCode, result);
				}
				break;
			}
			}
		}
		
	}

}
