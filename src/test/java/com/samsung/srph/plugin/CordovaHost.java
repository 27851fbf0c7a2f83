package com.samsung.srph.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: the part of Cordova's Android host that loads the plug-ins, run under Robolectric.
 * mvn -q test -Dtest=CordovaHost -Dservice=SPDSApp -Daction=initialize [-Dargs='[…]'] [-Dextras='{"k":"v"}']
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

	/** An activity launched with the given intent, and Cordova's web view on it with the project's config.xml. */
	public static class Host {
		public final AppCompatActivity activity;
		public final CordovaInterfaceImpl cordova;
		public final CordovaWebViewImpl webView;
		/** Every plug-in result that reaches the web view. */
		public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

		public Host(Intent launch) {
			activity = Robolectric.buildActivity(AppCompatActivity.class, launch).setup().get();
			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(activity);
			cordova = new CordovaInterfaceImpl(activity);
			webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
				@Override
				public void sendPluginResult(PluginResult result, String callbackId) {
					results.add(result);
					super.sendPluginResult(result, callbackId);
				}
			};
			webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
			cordova.onCordovaInit(webView.getPluginManager());
		}

		/** Sends one call the way the JavaScript bridge does. */
		public void exec(String service, String action, String args) {
			webView.getPluginManager().exec(service, action, service + action, args);
		}

		/** The next result, waiting up to 20 s for one from a background thread; null if none came. */
		public PluginResult result() throws InterruptedException {
			return results.poll(20, TimeUnit.SECONDS);
		}

		public String userAgent() {
			return ((WebView) webView.getEngine().getView()).getSettings().getUserAgentString();
		}
	}

	@Test
	public void run() throws Exception {
		Intent launch = new Intent();
		JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			launch.putExtra(key, extras.getString(key));
		}
		Host host = new Host(launch);
		host.exec(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
		for (PluginResult r = host.result(); r != null; r = host.results.poll()) {
			print(r);
		}
		System.out.println("user agent: " + host.userAgent());
		for (Intent sent : shadowOf(host.activity.getApplication()).getBroadcastIntents()) {
			System.out.println("broadcast: " + sent.getAction() + " " + sent.getCategories() + " " + sent.getExtras());
		}
		IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		if (started != null) {
			System.out.println("started for result: " + started.intent + " request code " + started.requestCode);
			host.cordova.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
			print(host.result());
		}
	}

	/** Asserts an error result whose message starts with the given text. */
	static void assertError(String expectedStart, PluginResult result) {
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertTrue(result.getStrMessage(), result.getStrMessage().startsWith(expectedStart));
	}

	private static void print(PluginResult r) {
		System.out.println(r == null ? "no result" : PluginResult.StatusMessages[r.getStatus()] + ": " + r.getMessage());
	}
}
