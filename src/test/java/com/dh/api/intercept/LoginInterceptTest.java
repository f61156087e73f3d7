/*
 * Drives LoginIntercept.after with built login results and a scripted platform, then checks the
 * callback lines, the platform calls in order and the Robolectric toasts. Each test starts with
 * channel 1058, a zh-rCN activity and a heartbeat server that allows one beat at a one second
 * interval. Heartbeat tests run in real time, so they poll or sleep.
 */
package com.dh.api.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.stubs.HeartbeatServerStub;
import com.dh.stubs.PlatformUnionStub;
import com.dh.update.DHHeartbeatManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginInterceptTest {

	private final LoginIntercept intercept = new LoginIntercept();
	/**
	 * Heartbeat callbacks arrive on the timer thread while the test thread reads, which is why a
	 * copy-on-write list is used.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	private final IDHSDKCallback callback = (requestCode, resultCode, result) -> results.add(requestCode + " " + resultCode + " " + result);
	private Activity activity;
	private HeartbeatServerStub server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CacheManager.setString("dh_channelId", "1058");
		CacheManager.setString("dh_heartbeatInterval", "1");
		server = new HeartbeatServerStub(0, 1);
		CacheManager.setString("dh_heartbeatUrl", server.url());
	}

	@After
	public void tearDown() {
		// The heartbeat timer is static and outlives the test, so it is stopped before the server.
		DHHeartbeatManager.stopHeartbeat();
		server.stop();
	}

	/** A login result with userinfo as JSON text; sdkInfo is "info" and the indulgeLevel. */
	private static String login(String logintype, int isRealNameAuth, int authLevel, int indulge, int indulgeLevel, int heartbeatValue) throws JSONException {
		JSONObject indul = new JSONObject().put("realNameAuthLevel", authLevel).put("indulgeLevel", indulgeLevel)
				.put("bindphone", 0).put("indulge", indulge).put("isRealNameAuth", isRealNameAuth)
				.put("isAdult", 0).put("age", 15).put("heartbeatValue", heartbeatValue).put("sdkInfo", "info" + indulgeLevel);
		// userinfo is nested as a JSON string. One test swaps in the object form to show that it
		// is read too.
		return new JSONObject().put("logintype", logintype).put("userinfo", new JSONObject().put("indulge", indul).toString()).toString();
	}

	private void after(Object plugin, String result) {
		// Every helper call is a successful login with requestCode 7, so forwarded results read "7
		// 0 ...".
		intercept.after(activity, plugin, "login", callback, 7, 0, result);
	}

	private List<String> take() {
		List<String> got = Arrays.asList(results.toArray(new String[0]));
		results.clear();
		return got;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times 50 ms, about five seconds, and returns quietly on timeout so that
		// the following assertion reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void beforLetsEveryCallThrough() {
		assertFalse(intercept.befor(activity, null, "login", callback));
		assertEquals(0, results.size());
	}

	@Test
	public void passThrough() throws Exception {
		String forced = login("LoginType_Common", 0, 2, 1, 2, 0);
		// For a non-login api only the failed result comes back; the successful pay result is not
		// forwarded.
		intercept.after(activity, null, "pay", callback, 3, 1, "failed");
		intercept.after(activity, null, "pay", callback, 3, 0, "paid");
		assertEquals(Arrays.asList("3 1 failed"), take());

		CacheManager.setString("dh_channelId", "1059");
		after(null, forced);
		assertEquals(Arrays.asList("7 0 " + forced), take());

		CacheManager.setString("dh_channelId", "1058");
		// The locale is read from the activity's resources, so a new activity is built after
		// switching. Outside CN the result also goes through unchanged.
		RuntimeEnvironment.setQualifiers("en-rUS");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		after(null, forced);
		assertEquals(Arrays.asList("7 0 " + forced), take());
	}

	@Test
	public void verifiedUserIndulgeRules() throws Exception {
		String free = login("LoginType_Common", 1, 0, 0, 2, 0);
		String noLevel = login("LoginType_Common", 1, 0, 1, 0, 0);
		String tip = login("LoginType_Common", 1, 0, 1, 1, 0);
		// For a verified user, indulge 0 or indulgeLevel 0 shows nothing, while level 1 shows
		// sdkInfo as a toast. All three results are forwarded as they are.
		after(null, free);
		after(null, noLevel);
		assertEquals(0, ShadowToast.shownToastCount());
		after(null, tip);
		assertEquals(Arrays.asList("7 0 " + free, "7 0 " + noLevel, "7 0 " + tip), take());
		assertEquals("info1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedReLoginChecksTheNewLogin() throws Exception {
		String newLogin = login("LoginType_Common", 1, 0, 0, 0, 0);
		// Level 2 forces a logout and a login. The cancelled login makes it log out and log in
		// again, and the new result is then checked itself, with one toast per round.
		PlatformUnionStub platform = new PlatformUnionStub()
				.answer(0, "").answer(1, "cancelled").answer(0, "").answer(0, newLogin);
		after(platform, login("LoginType_Common", 1, 0, 1, 2, 0));
		assertEquals(Arrays.asList("logout", "login", "logout", "login"), platform.calls);
		assertEquals(Arrays.asList("7 0 " + newLogin), take());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("info2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unverifiedUserAuthLevels() throws Exception {
		String none = login("LoginType_Common", 0, 0, 1, 2, 0);
		String verified = login("LoginType_Common", 1, 0, 0, 0, 0);
		after(null, none);
		// authLevel 0 lets an unverified user through, while levels 1 and 2 ask for verification,
		// and the verified result replaces the original.
		PlatformUnionStub platform = new PlatformUnionStub().answer(0, verified).answer(0, verified);
		after(platform, login("LoginType_Common", 0, 1, 1, 2, 0));
		after(platform, login("LoginType_Phone", 0, 2, 1, 2, 0));
		assertEquals(Arrays.asList("realNameAuth", "realNameAuth"), platform.calls);
		assertEquals(Arrays.asList("7 0 " + none, "7 0 " + verified, "7 0 " + verified), take());
	}

	@Test
	public void optionalAuthFallsBackToIndulgeRules() throws Exception {
		String tip = login("LoginType_Common", 0, 1, 1, 1, 0);
		after(null, tip);
		// At level 1, a cancelled verification or a missing platform falls back to the indulge
		// rules: both tip results are forwarded, with one toast between them.
		after(new PlatformUnionStub().answer(1, "cancelled"), tip);
		assertEquals(Arrays.asList("7 0 " + tip, "7 0 " + tip), take());
		assertEquals(1, ShadowToast.shownToastCount());

		String visitor = login("LoginType_Quick_Visitor", 0, 1, 1, 1, 0);
		String verified = login("LoginType_Common", 1, 0, 0, 0, 0);
		// A visitor must link before verifying. The first login's link is refused, the second
		// links but cancels verification, and only the third links and verifies.
		PlatformUnionStub platform = new PlatformUnionStub().answer(1, "").answer(0, "").answer(1, "").answer(0, "").answer(0, verified);
		after(platform, visitor);
		after(platform, visitor);
		after(platform, visitor);
		assertEquals(Arrays.asList("link", "link", "realNameAuth", "link", "realNameAuth"), platform.calls);
		assertEquals(Arrays.asList("7 0 " + visitor, "7 0 " + visitor, "7 0 " + verified), take());
		assertEquals(3, ShadowToast.shownToastCount());

		platform = new PlatformUnionStub().answer(1, "").answer(0, "").answer(0, verified);
		after(platform, login("LoginType_Quick_Visitor", 0, 1, 1, 2, 0));
		assertEquals(Arrays.asList("link", "logout", "login"), platform.calls);
		assertEquals(Arrays.asList("7 0 " + verified), take());

		// A refused link or verification at level 2 leads to the forced re-login for every login
		// type.
		after(new PlatformUnionStub().answer(0, "").answer(1, "").answer(0, "").answer(0, verified), login("LoginType_Quick_Visitor", 0, 1, 1, 2, 0));
		after(new PlatformUnionStub().answer(1, "").answer(0, "").answer(0, verified), login("LoginType_Common", 0, 1, 1, 2, 0));
		after(new PlatformUnionStub().answer(1, "").answer(0, "").answer(0, verified), login("LoginType_Phone", 0, 1, 1, 2, 0));
		assertEquals(Arrays.asList("7 0 " + verified, "7 0 " + verified, "7 0 " + verified), take());
	}

	@Test
	public void forcedAuthRefusals() throws Exception {
		String common = login("LoginType_Common", 0, 2, 1, 0, 0);
		String visitor = login("LoginType_Quick_Visitor", 0, 2, 1, 0, 0);
		String verified = login("LoginType_Common", 1, 0, 0, 0, 0);
		after(null, common);
		after(new PlatformUnionStub().answer(1, "cancelled"), common);
		after(new PlatformUnionStub().answer(1, "cancelled"), visitor);
		after(new PlatformUnionStub().answer(0, "").answer(1, "cancelled"), visitor);
		// At authLevel 2, a missing platform or any refused step fails the login with code 1 and
		// sdkInfo, here "info0".
		assertEquals(Arrays.asList("7 1 info0", "7 1 info0", "7 1 info0", "7 1 info0"), take());
		PlatformUnionStub platform = new PlatformUnionStub().answer(0, "").answer(0, verified);
		after(platform, visitor);
		assertEquals(Arrays.asList("link", "realNameAuth"), platform.calls);
		assertEquals(Arrays.asList("7 0 " + verified), take());
	}

	@Test
	public void unexpectedLoginResultIsForwardedUnchanged() throws Exception {
		JSONObject noAge = new JSONObject(login("LoginType_Common", 0, 2, 1, 0, 0));
		JSONObject indul = new JSONObject(noAge.getString("userinfo")).getJSONObject("indulge");
		// Without age the whole result is forwarded unchanged, just like text that is not JSON.
		indul.remove("age");
		noAge.put("userinfo", new JSONObject().put("indulge", indul));
		after(null, "not json");
		after(null, noAge.toString());
		assertEquals(Arrays.asList("7 0 not json", "7 0 " + noAge), take());

		// The next call relies on noAge holding this same indul object. With age back, the
		// object-form userinfo is read and the forced rule fails the login.
		indul.put("age", 15);
		after(null, noAge.toString());
		assertEquals(Arrays.asList("7 1 info0"), take());
	}

	@Test
	public void heartbeatPostsTheLoginUntilTheSessionEnds() throws Exception {
		String result = login("LoginType_Common", 1, 0, 0, 0, 1);
		// With heartbeatValue 1 the first beat goes at once and gets code 0. The second, a second
		// later, gets code 1, whose msg comes back as "0 1 msg". The posted body is the whole
		// login result.
		after(null, result);
		await(() -> results.size() == 2);
		assertEquals(Arrays.asList("7 0 " + result, "0 1 The play time for today is used up."), take());
		assertEquals(2, server.beats);
		assertEquals(result, server.lastBody);
		// 1.3 s passes the next tick, so an unchanged count shows the timer was cancelled.
		Thread.sleep(1300);
		assertEquals(2, server.beats);
	}

	@Test
	public void heartbeatGoesOnAfterAFailedBeat() throws Exception {
		int port = new URL(server.url()).getPort();
		// With the server down, the immediate beat fails. The same port reopens 300 ms later, and
		// the one second tick must still arrive.
		server.stop();
		after(null, login("LoginType_Common", 1, 0, 0, 0, 1));
		Thread.sleep(300);
		server = new HeartbeatServerStub(port, 5);
		await(() -> server.beats == 1);
		assertEquals(1, server.beats);
	}

	@Test
	public void logoutStopsTheHeartbeat() throws Exception {
		after(null, login("LoginType_Common", 1, 0, 0, 0, 1));
		await(() -> server.beats == 1);
		// The forwarded login comes first in results, so the logout result sits at index 1.
		intercept.after(activity, null, "logout", callback, 8, 0, "bye");
		assertEquals("8 0 bye", results.get(1));
		Thread.sleep(1300);
		assertEquals(1, server.beats);
	}
}
