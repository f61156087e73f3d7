/*
 * Runs LoginIntercept once by hand under Robolectric with a Chinese locale and prints the befor
 * answer, the callbacks, the toasts shown, the platform calls made and what the local heartbeat
 * server received. Platform answers are queued first and used one per platform call, in order. The
 * cache keys are set before after runs, because the heartbeat reads them when it starts.
 */
package com.dh.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Toast;

import com.dh.api.intercept.LoginIntercept;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.stubs.HeartbeatServerStub;
import com.dh.stubs.PlatformUnionStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the SDK's part around LoginIntercept, with the stand-ins from stubs/, for the login
 * result and platform answers in a JSON file: mvn -q test -Dtest=LoginExample [-Dlogin=file]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginExample {

	@Test
	public void run() throws Exception {
		JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("login", "example/login.json"))), "UTF-8"));
		PlatformUnionStub platform = new PlatformUnionStub();
		JSONArray answers = input.getJSONArray("answers");
		for (int i = 0; i < answers.length(); i++) {
			platform.answer(answers.getJSONObject(i).getInt("code"), answers.getJSONObject(i).get("data").toString());
		}
		// Port 0 takes a free port, and with one allowed beat the second beat gets code 1, which
		// ends the session.
		HeartbeatServerStub server = new HeartbeatServerStub(0, 1);
		CacheManager.setString("dh_channelId", "1058");
		CacheManager.setString("dh_heartbeatUrl", server.url());
		CacheManager.setString("dh_heartbeatInterval", "1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IDHSDKCallback callback = (requestCode, resultCode, result) ->
				System.out.println("callback: " + requestCode + " " + resultCode + " " + result);

		LoginIntercept intercept = new LoginIntercept();
		System.out.println("befor: " + intercept.befor(activity, platform, "login", callback));
		// Result code 0 marks the login as successful, and the file's login value goes in as JSON
		// text.
		intercept.after(activity, platform, "login", callback, 0, 0, input.get("login").toString());
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast text is read from the Robolectric shadow by reflection on its text field.
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		System.out.println("platform calls: " + platform.calls);
		// At a one second interval a running heartbeat posts at 0 s and at 1 s, so 2.5 s covers
		// the code 1 reply.
		Thread.sleep(2500);
		System.out.println("heartbeat server got " + server.beats + " beats, the last: " + server.lastBody);
		intercept.after(activity, platform, "logout", callback, 0, 0, "{}");
		server.stop();
	}
}
