/*
 * Drives the SPDSApp plug-in through the Cordova host, one action at a time: the app's version and
 * panel flags, the launch intent's extras for two application types, the printer's device ID, the
 * web view's user agent, broadcasts, the app settings screen and an unknown action. Most tests
 * send one call and wait for its single result. The settings test instead answers the activity
 * that the plug-in started, and only then reads the result.
 */
package com.samsung.srph.plugin;

import static com.samsung.srph.plugin.CordovaHost.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemProperties;

import com.samsung.srph.plugin.CordovaHost.Host;

@RunWith(RobolectricTestRunner.class)
public class SPDSAppTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host launched with an
	 * empty intent.
	 */
	private Host host = new Host(new Intent());

	/**
	 * Takes alternating keys and values, so the array must have an even length; an odd last key
	 * throws an out-of-bounds exception.
	 */
	private static Host launch(String... keysAndValues) {
		Intent launch = new Intent();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			launch.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new Host(launch);
	}

	private static PluginResult call(Host host, String action, String args) throws Exception {
		host.exec("SPDSApp", action, args);
		return host.result();
	}

	/**
	 * The message is the assertion's failure text, so a wrong status shows the plug-in's reply.
	 */
	private static JSONObject success(Host host, String action, String args) throws Exception {
		PluginResult result = call(host, action, args);
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		return new JSONObject(result.getMessage());
	}

	@Test
	public void initializeAnswersVersionAndPanel() throws Exception {
		JSONObject answer = success(host, "initialize", "[]");
		assertEquals("1.0.0", answer.getString("appVersion"));
		assertFalse(answer.getBoolean("isDebug"));
		assertFalse(answer.getBoolean("isUX"));
		// The panel flag is read again on each call, so overriding the system property to 1 makes
		// isUX true on the next initialize.
		ShadowSystemProperties.override("ro.printer.panel", "1");
		assertTrue(success(host, "initialize", "[]").getBoolean("isUX"));
	}

	@Test
	public void getIntentExtrasOfAnAnyZoneLaunch() throws Exception {
		String[] extras = { "ApplicationType", "AnyZone", "id", "kim", "password", "pw1", "serialNumber", "SN-9",
				"UserId", "az-kim", "UserName", "Kim", "ReceiptNo", "R-42" };
		JSONObject answer = success(launch(extras), "getIntentExtras", "[]");
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i], extras[i + 1], answer.getString(extras[i]));
		}
	}

	@Test
	public void getIntentExtrasOfAnMgspnLaunch() throws Exception {
		JSONObject answer = success(launch("ApplicationType", "MGSPN", "UserInfo", "{\"name\":\"Kim\"}", "SwsId", "sws",
				"SwsPw", "secret", "ConnectionType", "LAN"), "getIntentExtras", "[]");
		assertEquals("Kim", new JSONObject(answer.getString("UserInfo")).getString("name"));
		assertEquals("sws", answer.getString("SwsId"));
		assertEquals("secret", answer.getString("SwsPw"));
		assertEquals("LAN", answer.getString("ConnectionType"));

		// A UserInfo that is not JSON text makes the action fail with an error that starts with
		// its name.
		assertError("[getIntentExtras]", call(launch("ApplicationType", "MGSPN", "UserInfo", "Kim"), "getIntentExtras", "[]"));
	}

	@Test
	public void getIntentExtrasWithoutExtrasIsEmpty() throws Exception {
		JSONObject answer = success(host, "getIntentExtras", "[]");
		// With no extras, all 11 keys still appear, each as an empty string.
		assertEquals(11, answer.length());
		for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
			String key = keys.next();
			assertEquals(key, "", answer.getString(key));
		}
	}

	@Test
	public void getDeviceInfoReadsThePrintersDeviceId() throws Exception {
		// ISO-8859-1 maps each byte of the stub to one char, and the expected ID is the text
		// before the first NUL byte.
		String stub = new String(Files.readAllBytes(Paths.get("stubs/ieee1284_id")), StandardCharsets.ISO_8859_1);
		assertEquals(stub.substring(0, stub.indexOf('\0')), success(host, "getDeviceInfo", "[]").getString("deviceInfo"));
	}

	@Test
	public void setUserAgentSetsTheWebViewsUserAgent() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), call(host, "setUserAgent", "['SRPH-Agent/1.0']").getStatus());
		assertEquals("SRPH-Agent/1.0", host.userAgent());
	}

	@Test
	public void sendBroadcastSendsTheIntent() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(),
				call(host, "sendBroadcast", "['com.example.PRINT','com.example.JOBS','{\"job\":\"7\",\"tray\":\"2\"}']").getStatus());
		List<Intent> sent = shadowOf(host.activity.getApplication()).getBroadcastIntents();
		// The last broadcast recorded on the application is the one just sent.
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("com.example.PRINT", intent.getAction());
		assertTrue(intent.hasCategory("com.example.JOBS"));
		assertEquals("7", intent.getStringExtra("job"));
		assertEquals("2", intent.getStringExtra("tray"));

		// Extras that are not JSON give an error, and the empty prefix accepts any error message.
		assertError("", call(host, "sendBroadcast", "['com.example.PRINT','com.example.JOBS','job=7']"));
	}

	@Test
	public void openAppSettingsIsAnsweredWhenTheUserComesBack() throws Exception {
		// exec is used here rather than call, because no result arrives until the settings
		// activity returns; waiting first would time out.
		host.exec("SPDSApp", "openAppSettings", "[]");
		IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.intent.getAction());
		assertEquals(Uri.parse("package:" + host.activity.getPackageName()), started.intent.getData());
		assertEquals(1, started.requestCode);

		// Even a cancelled return from settings is answered with OK and the text ok.
		host.cordova.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		PluginResult result = host.result();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("ok", result.getStrMessage());
	}

	@Test
	public void anUnknownActionIsInvalid() throws Exception {
		// The plug-in does not handle print, so the result is INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call(host, "print", "[]").getStatus());
	}
}
