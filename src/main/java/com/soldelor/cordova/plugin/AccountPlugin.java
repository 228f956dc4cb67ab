/*
 * Bridges account and session calls from the web page to native storage and account services.
 * execute first maps each action name to an index, and a second switch handles that index. Some
 * actions answer at once from SharedPreferenceHelper; token refresh, logout and rules transition
 * run on Cordova's thread pool and answer the callback from there. initialize must run before
 * execute or onNotify, because it sets the context, preference helper, app controller and device
 * manager and registers this plugin as a device-list listener. onNotify turns four device-list
 * events into JavaScript event emits sent to the page.
 */
package com.soldelor.cordova.plugin;

import android.content.Context;

import b.a.q.u.TaskExecutor;
import b.a.e.AppController;
import b.a.p.PasswordEncryption;
import b.a.p.Logger;
import b.a.p.AccountFiles;
import b.a.q.g.d.DeviceListManager;
import b.a.q.g.h.SharedPreferenceHelper;

import com.soldelor.cordova.plugin.runnable.RulesTransitionRunnable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account plugin handles all the User Account related items.
 */

public class AccountPlugin extends CordovaPlugin implements DeviceListManager.Listener {

	private static CordovaWebView mWebView = null;
	private static final String TAG = AccountPlugin.class.getSimpleName();
	private AppController mAppController;
	public static Context mContext;
	private SharedPreferenceHelper mSharePreference;
	private DeviceListManager deviceManager;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// An unknown action maps to -1, and execute then returns true without answering the
		// callback.
		int facadeMethod;
		Logger.debug(TAG, action);
		switch (action) {
		case "isLoggedIn": facadeMethod = 0; break;
		case "checkAndRefreshToken": facadeMethod = 1; break;
		case "logOut": facadeMethod = 2; break;
		case "getPrivateKey": facadeMethod = 3; break;
		case "getTransitionFlags": facadeMethod = 4; break;
		case "setTransitionFlags": facadeMethod = 5; break;
		case "privateKeyExist": facadeMethod = 6; break;
		case "localWemoDiscovered":	facadeMethod = 7; break;
		case "setUserSelectedGroupId": facadeMethod = 8; break;
		case "storedAccountIdOnSessionData": facadeMethod = 9; break;
		case "transitionRules": facadeMethod = 10; break;
		case "checkNotificationSettingSilent": facadeMethod = 11; break;
		case "passwordEncryption": facadeMethod = 12; break;
		case "returnToGoogleHome": facadeMethod = 13; break;

		default: facadeMethod = -1; break;
		}

		switch (facadeMethod) {

		case 0:
			JSONObject session = mSharePreference.getSession();
			Logger.debug(TAG, "Session Object:"+session);
			// The user counts as logged in only when a session exists and its access_token is
			// non-empty; when logged out the page receives a single space rather than an empty
			// string.
			if (session != null && session.getString("access_token").length() > 0) {
				// Session is valid
				callbackContext.success("true");
			} else {
				// User logged out
				callbackContext.success(" ");
			}
			return true;

		case 1:
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The refresh work is handed on to TaskExecutor with an empty JSONObject
						// and the callback, so the RefreshTokenRunnable answers the page, not this
						// method.
						TaskExecutor.execute(new b.a.q.q.a.RefreshTokenRunnable(mContext, new JSONObject("{}"), callbackContext));
					} catch (Exception e) {
						Logger.debug(TAG, e.getMessage());
						callbackContext
								.error("{message:'Exception trying to refresh token'}");
					}
				}
			});
			return true;

		case 2:
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// Logout clears the session, account data, home id, cached devices and stored
					// rules, notifies the account state, and resets the rules database version to
					// "0" and the device list time to 0; success is sent only after every step has
					// run.
					mSharePreference.clearSession();
					mSharePreference.clearAccountData();
					SharedPreferenceHelper.setHomeId(mContext, "");
					deviceManager.clearDevices();
					new AccountFiles(mContext).deleteRules();
					b.a.q.m.AccountStateManager.getInstance(mContext).onLogout();
					mSharePreference.setRulesDbVersion("0");
					SharedPreferenceHelper.setDeviceListTime(mContext, 0L);
					callbackContext.success("");
				}
			});
			return true;

		case 3:
			callbackContext.success(mSharePreference.getPrivateKey());
			return true;

		case 4:
			callbackContext.success(mSharePreference.getTransitionFlags());
			return true;

		case 5:
			System.out.println("AccountPlugin:Setting Flags: " + args);
			if (args != null && args.length() > 0) {
				// The whole args array is stored as the transition flags, not just its first
				// element.
				mSharePreference.setTransitionFlags(args);
				callbackContext.success();
			}
			return true;

		case 6:
			String privateKey1 = mSharePreference.getPrivateKey();
			if (privateKey1 != null && privateKey1.length() > 0) {
				// The answer is the string "true" or "false", not a JSON boolean.
				callbackContext.success("true");
			} else {
				callbackContext.success("false");
			}
			return true;

		case 7:
			if(c.a.d.LocalDiscoveryState.hasDiscoveredDevice())
				callbackContext.success();
			else
				callbackContext.error("Wemo not Discovered in Local");
			// This case breaks instead of returning and reaches the final return true.
			break;
		case 8:
			if (args != null && args.length() > 0) {
				// The first argument must be an object with a groupID string; the account state is
				// told of the change only after the new id is saved.
				mSharePreference.setSelectedGroupId(args.getJSONObject(0).getString("groupID"));
				b.a.q.m.AccountStateManager.getInstance(mContext).onGroupChanged();
				callbackContext.success();
			}
			return true;	
		case 9:
			if (args != null && args.length() > 0) {
				JSONObject sessionObject = mSharePreference.getSession();
				// The accountId is merged into the stored session object, and the whole session is
				// written back as a string.
				sessionObject.put("accountId", args.getJSONObject(0)
						.getString("accountId"));
				mSharePreference.setSession(sessionObject.toString());
				callbackContext.success();
			}
			return true;
			
		case 10:
			boolean isMagicBox = false;
			// isMagicBox stays false when no argument is given; when an object is given it must
			// hold a boolean isMagicBox.
			if(args.length()>0)
				isMagicBox = args.getJSONObject(0).getBoolean("isMagicBox");
			cordova.getThreadPool().execute(new RulesTransitionRunnable(mContext, isMagicBox, callbackContext));
			return true;
			
		case 11:
			b.a.q.n.f.NotificationSettings.areNotificationsEnabled(mContext);
			// The page receives OK with no payload.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			return true;
			
		case 12:
			if(args.length()<=0) {
				callbackContext.error("Missing public key or password");
				return true;
			}
			JSONObject pwdEncJSON = args.getJSONObject(0);
			try {
				// The encrypted value is added to the caller's own object, which is returned with
				// all of its original fields.
				pwdEncJSON.put("encryptedPassword", PasswordEncryption.encryptPassword(pwdEncJSON));
				callbackContext.success(pwdEncJSON);
			} catch (Exception e2) {
				e2.printStackTrace();
				callbackContext.error(e2.getMessage());
			}
			return true;
			
		case 13:
			b.a.p.AppSwitcher.returnToApp(mContext, args);
			callbackContext.success();
			break;

		case -1:
		default:
			return true;
		}
		return true;
	}

	/**
	 * This method sets context, session values and facade objects
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		System.out.println("AuthenticationPlugin Init");
		mContext = cordova.getActivity();
		mSharePreference = new SharedPreferenceHelper(cordova.getActivity());
		mWebView = webView;
		mAppController = AppController.getInstance(mContext);
		deviceManager = DeviceListManager.getInstance(mContext);
		deviceManager.addListener(this);
	}

	@Override
	public void onNotify(String evt, String deviceID, String deviceState) {
		// Events that arrive before initialize has set deviceManager are ignored, and unlisted
		// event names return without sending anything.
		if (deviceManager != null) {
			String url = "";
			if (evt.equals("SESSION_EXPIRED"))
				url = "window.globalEvent.emit('logout');";
			else if (evt.equals("ACCOUNT_NOT_VERIFIED"))
				url = "window.globalEvent.emit('userNotVerified');";
			else if (evt.equals("CLOUD_UNAVAILABLE"))
				url = "window.globalEvent.emit('cloudUnavailable');";
			else if (evt.equals("NETWORK_ERROR"))
				url = "window.globalEvent.emit('networkError');";
			else
				return;
			sendJavascriptCB(url);
		}
	}
	
	/**
	 * This method is used to send javascript call back to UI
	 */
	private void sendJavascriptCB(String url) {
		// This uses the webView field inherited from CordovaPlugin, and nothing is sent until
		// initialize has set the app controller.
		if (webView != null & mAppController != null)
			mAppController.sendJavascript(webView, url);
	}
}
