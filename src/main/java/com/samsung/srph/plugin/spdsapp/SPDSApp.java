/*
 * Bridges JavaScript in a Cordova app to Android: it reads launch-intent extras, reports the app
 * version and a system-property flag, reads a printer device id from sysfs, sends broadcasts, sets
 * the WebView user agent and opens this app's system settings page. execute matches the action
 * name and hands off to a helper that answers through the given callback context. Most actions
 * answer before execute returns, while setUserAgent answers from the UI thread and openAppSettings
 * answers later in onActivityResult. The cb field is the only state kept between calls and holds
 * the callback waiting on the settings screen.
 */
package com.samsung.srph.plugin.spdsapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPDSApp extends CordovaPlugin {

	private static final String LOG_TAG = "SPDSAppPlugin";
	/**
	 * Request code for the settings activity; onActivityResult matches on it to decide success.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 1;

	// Options
	private static final String ACTION_INITIALIZE = "initialize";
	private static final String ACTION_GET_INTENT_EXTRAS = "getIntentExtras";
	private static final String ACTION_ISUX = "isUX";
	private static final String ACTION_GETDEVICEINFO = "getDeviceInfo";
	private static final String ACTION_SENDBROADCAST = "sendBroadcast";
	private static final String ACTION_SET_USERAGENT = "setUserAgent";
	private static final String ACTION_OPEN_APP_SETTINGS = "openAppSettings";

	// ApplicationType
	private static final String APPLICATIONTYPE_ANYZONE = "AnyZone";
	private static final String APPLICATIONTYPE_MGSPN = "MGSPN";

	// "initialize" Extras
	private static final String EXTRA_APPVERSION = "appVersion";
	private static final String EXTRA_ISUX = "isUX";
	private static final String EXTRA_DEVICEINFO = "deviceInfo";
	private static final String EXTRA_ISDEBUG = "isDebug";

	// "getIntentExtras" Extras
	private static final String EXTRA_APPLICATIONTYPE = "ApplicationType";
	private static final String EXTRA_USERID = "id";
	private static final String EXTRA_PASSWORD = "password";
	private static final String EXTRA_SERIALNUMBER = "serialNumber";

	// ApplicationType 기반 Extra
	private static final String EXTRA_AZ_USERID = "UserId";
	private static final String EXTRA_AZ_USERNAME = "UserName";
	private static final String EXTRA_AZ_RECEIPTNO = "ReceiptNo";

	private static final String EXTRA_GSPN_USERINFO = "UserInfo";
	private static final String EXTRA_GSPN_SWSID = "SwsId";
	private static final String EXTRA_GSPN_SWSPW = "SwsPw";
	private static final String EXTRA_GSPN_CONNECTIONTYPE = "ConnectionType";
	
	/**
	 * Positions in the sendBroadcast arguments: intent action, one category, and a JSON object
	 * string of extras.
	 */
	private static final int SENDBROADCAST_ACTION = 0;
	private static final int SENDBROADCAST_CATEGORY = 1;
	private static final int SENDBROADCAST_KVP = 2;

	
	/**
	 * Pending callback for openAppSettings, set before the settings activity starts and cleared
	 * once onActivityResult answers it.
	 */
	private CallbackContext cb;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(LOG_TAG, "Plugin execute called - " + this.toString());

		boolean isSuccess = false;

		if (action.equals(ACTION_GET_INTENT_EXTRAS)) {
			getIntentExtras(callbackContext);
			isSuccess = true;
		} else if (action.equals(ACTION_INITIALIZE)) {
			initialize(callbackContext);
			isSuccess = true;
		} else if (action.equals(ACTION_GETDEVICEINFO)) {
			getDeviceInfo(callbackContext);
			isSuccess = true;
		} else if (action.equals(ACTION_SET_USERAGENT)) {
			// Read on the calling thread, so a missing argument throws JSONException out of
			// execute before anything is posted.
			final String userAgent = args.getString(0);
			// WebView settings must be changed on the UI thread, so both the change and the
			// success callback are posted there.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The cast relies on the Cordova engine's view being an Android WebView.
					WebSettings webSettings =  ((WebView)webView.getEngine().getView()).getSettings();
					webSettings.setUserAgentString(userAgent);
					callbackContext.success();
				}
			});

			isSuccess = true;
		} else if (action.equals(ACTION_SENDBROADCAST)) {
			sendBroadcast(callbackContext, args);
			isSuccess = true;
		} else if (action.equals(ACTION_OPEN_APP_SETTINGS)) {
			
			Uri packageUri = Uri.parse("package:" + cordova.getActivity().getPackageName());
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
			cb = callbackContext;
			// Registers this plugin for the result of the activity started next; without it
			// onActivityResult would not reach this plugin.
			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
			
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cb != null) {
            //Check if it is your request or from other plugin or activity
            switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                cb.success("ok");
                break;
            default:
                cb.error("fail");
                break;
            }
            cb = null;
        }
    }

	/*	
	 * SPDSApp Plugin 초기화
	 * 초치 작업을 담당한다.
	 */
	private void initialize(final CallbackContext cb) {
		// The application context is enough for looking up this app's own package info.
		Context context = cordova.getActivity().getApplicationContext();
		JSONObject extras = new JSONObject();

		// isUX: the Android system property, read through android.os.SystemProperties, which the public SDK hides
		String is4genUI = null;
		try {
			is4genUI = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.printer.panel");
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
		// isUX is true only when the property reads exactly "1"; a null from failed reflection, an
		// empty string or any other value gives false.
		boolean isUX = (is4genUI != null) && (is4genUI.length() > 0) && is4genUI.equals("1");

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			extras.put(EXTRA_ISUX, isUX);
			extras.put(EXTRA_APPVERSION, pInfo.versionName);
			// isDebug is reported as false in every case.
			extras.put(EXTRA_ISDEBUG, false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			cb.error("[initialize]" + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			cb.error("[initialize]" + e.getMessage());
		}

		cb.success(extras);
	}

	/*	
	 * 인증 방식에 따른 입력 값을 추출한다.
	 */
	private void getIntentExtras(final CallbackContext cb) {

		// With no launch extras every field is returned as an empty string. When a bundle exists,
		// a key missing from it yields null, and org.json's put with a null value removes the key,
		// so that field is absent from the result.
		Bundle bundle = cordova.getActivity().getIntent().getExtras();
		JSONObject extras = new JSONObject();

		boolean isSuccess = true;

		String applicationType = "";
		String userId = "";
		String password = "";
		String serialNumber = "";

		String anyzone_UserId = "";
		String anyzone_UserName = "";
		String anyzone_ReceiptNo = "";
		
		String mgspn_UserInfo = "";
		String mgspn_SwsId = "";
		String mgspn_SwsPw = "";
		String mgspn_ConnectionType = "";

		try {
			if (bundle != null) {
				applicationType = bundle.getString(EXTRA_APPLICATIONTYPE);
				userId = bundle.getString(EXTRA_USERID);
				password = bundle.getString(EXTRA_PASSWORD);
				serialNumber = bundle.getString(EXTRA_SERIALNUMBER);

				// Only the group for the matched type is read, compared case-insensitively so
				// "anyzone" also matches "AnyZone"; the other group keeps its empty strings.
				if (applicationType != null) {
					if (applicationType.equalsIgnoreCase(APPLICATIONTYPE_ANYZONE)) {
						// AnyZone 인증인 경우
						anyzone_UserId = bundle.getString(EXTRA_AZ_USERID);
						anyzone_UserName = bundle.getString(EXTRA_AZ_USERNAME);
						anyzone_ReceiptNo = bundle.getString(EXTRA_AZ_RECEIPTNO);
					} else if (applicationType.equalsIgnoreCase(APPLICATIONTYPE_MGSPN)) {
						// MGSPN 인증인 경우
						JSONObject mUserInfo = new JSONObject(bundle.getString(EXTRA_GSPN_USERINFO));
						mgspn_UserInfo = mUserInfo.toString();
						mgspn_SwsId = bundle.getString(EXTRA_GSPN_SWSID);
						mgspn_SwsPw = bundle.getString(EXTRA_GSPN_SWSPW);
						mgspn_ConnectionType = bundle.getString(EXTRA_GSPN_CONNECTIONTYPE);
					}
				}
			}

			extras.put(EXTRA_USERID, userId);
			extras.put(EXTRA_PASSWORD, password);
			extras.put(EXTRA_SERIALNUMBER, serialNumber);
			extras.put(EXTRA_APPLICATIONTYPE, applicationType);

			extras.put(EXTRA_AZ_USERID, anyzone_UserId);
			extras.put(EXTRA_AZ_USERNAME, anyzone_UserName);
			extras.put(EXTRA_AZ_RECEIPTNO, anyzone_ReceiptNo);

			extras.put(EXTRA_GSPN_USERINFO, mgspn_UserInfo);
			extras.put(EXTRA_GSPN_SWSID, mgspn_SwsId);
			extras.put(EXTRA_GSPN_SWSPW, mgspn_SwsPw);
			extras.put(EXTRA_GSPN_CONNECTIONTYPE, mgspn_ConnectionType);
		} catch (JSONException e) {
			e.printStackTrace();
			cb.error("[getIntentExtras]" + e.getMessage());
			isSuccess = false;
		}

		// The success callback runs only when no error was sent, so JavaScript gets a single
		// answer.
		if (isSuccess) {
			cb.success(extras);
		}
	}

	/**
	 * Returns the File when the path exists and null otherwise, logging which case occurred.
	 */
	private File tryLoading(String loc) {
		File file_capability = new File(loc);

		if (file_capability != null && file_capability.exists()) {
			if (file_capability.exists()) {
				Log.e(LOG_TAG, "file_capability install: " + loc);
				return file_capability;
			} else {
				return null;
			}
		} else {
			Log.e(LOG_TAG, "file_capability not install: " + loc);
		}

		return null;
	}

	private void getDeviceInfo(final CallbackContext cb) {
		JSONObject deviceInfo = new JSONObject();

		// Two sysfs locations are tried in order; the second is checked only when the first does
		// not exist.
		File file_capability = tryLoading("/sys/class/usb/lp0/device/ieee1284_id");

		if (file_capability == null) {
			file_capability = tryLoading("/sys/class/usbmisc/lp0/device/ieee1284_id");
		}

		// If neither file exists, the call still succeeds with an empty JSON object.
		if (file_capability != null && file_capability.exists()) {
			FileInputStream fis = null;
			try {

				fis = new FileInputStream(file_capability);
				byte data[] = null;
				int temp = 0;

				try {
					// The buffer is sized by whatever available() reports when the stream is
					// opened.
					data = new byte[fis.available()];

					Log.e(LOG_TAG, "capability size_outfile = " + fis.available());

					// Reads until read returns -1 at end of stream.
					while (fis.read(data) != -1) {
						;
					}

					// length of the NUL-terminated device id
					for (temp = 0; data[temp] != 0; temp++)
						;
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					cb.error(e.getMessage());
					return;
				}

				Log.e(LOG_TAG, "capability temp = " + temp + " data = " + data);

				// Only the bytes before the first zero byte are decoded, as Latin-1, so data "AB"
				// followed by a zero byte yields "AB".
				String DeviceId = EncodingUtils.getString(data, 0, temp, "Latin-1");

				try {
					deviceInfo.put(EXTRA_DEVICEINFO, DeviceId);
				} catch (JSONException e) {
					e.printStackTrace();
					cb.error(e.getMessage());
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				cb.error(e.getMessage());
				return;
			} finally {
				// Runs on every exit path, including the early returns, so the stream is closed
				// whether or not reading succeeded.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		cb.success(deviceInfo);
	}
	
	/**
	 * Sends an implicit broadcast built from the action, one category and each key of kvp copied
	 * as a string extra. getString turns non-string values into text, so a number 5 becomes "5". A
	 * bad argument or malformed kvp text is reported through the error callback rather than
	 * thrown.
	 */
	private void sendBroadcast(final CallbackContext cb, final JSONArray args) {
		Context context = cordova.getActivity().getApplicationContext();

		try {
			String action = args.getString(SENDBROADCAST_ACTION);
			String category = args.getString(SENDBROADCAST_CATEGORY);
			JSONObject kvp = new JSONObject(args.getString(SENDBROADCAST_KVP));
			
			Iterator<String> keys = kvp.keys();

			Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(category);

            while(keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, kvp.getString(key));
            }

            Log.i(LOG_TAG, String.valueOf(intent.getExtras()));

            context.sendBroadcast(intent);
            cb.success();
		} catch (JSONException err){
			cb.error(err.getMessage());
		}
	}
}
