/*
 * Connects a Cordova web view to LocalDiscoveryManager so the page can find devices on the local
 * network. JavaScript calls arrive in execute. It starts discovery, reachability checks and
 * bulb-type lookups on Cordova's thread pool, and answers the two list queries directly. The
 * plugin registers itself as the manager's listener. onNotify turns finished discovery and
 * reachability events into calls on window.smartDiscoveryPlugin through AppController. initialize
 * must run for those calls to reach the page, because it is the only place mAppController is set.
 */
package com.soldelor.cordova.plugin;

import android.content.Context;

import b.a.e.AppController;
import b.a.k.b.LocalDiscoveryManager;
import b.a.p.Logger;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.SharedPreferenceHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDiscoveryPlugin extends CordovaPlugin implements LocalDiscoveryManager.Listener {

	/**
	 * Plugin Name
	 **/
	public static final String TAG = "SmartDiscoveryPlugin";

	/**
	 * List of actions supported
	 **/
	public static final String ACTION_START_LOCAL_DISCOVERY = "startLocalDiscovery";
	/**
	 * execute matches this name case-insensitively, as it does ACTION_GET_DIMMER_BULB_TYPE; the
	 * other three actions must match exactly.
	 */
	public static final String ACTION_TEST_LOCAL_WEMO_REACHABILITY = "checkWemoReachability";
	public static final String ACTION_GET_DISCOVERED_WEMOS = "getDiscoverededWemos";
	public static final String ACTION_GET_UNTRANSITIONED_DISCOVERED_WEMOS = "getUntransitionedDiscoveredWemos";
	public static final String ACTION_GET_DIMMER_BULB_TYPE = "getDimmerBULBType";

	private SharedPreferenceHelper mSharePreference;

	/**
	 * Stays null until initialize or the Context constructor sets it; execute passes it to
	 * getInstance if the manager is still missing at that point.
	 */
	private Context mContext = null;

	private AppController mAppController;

	// Local Discovery Manager
	private LocalDiscoveryManager localDiscoveryManager = null;

	/**
	 * This form leaves every field null, and initialize fills them in.
	 */
	public SmartDiscoveryPlugin() { }

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public SmartDiscoveryPlugin(Context context) {
		mContext = context;
		mSharePreference = new SharedPreferenceHelper(mContext);
		// This path does not call addListener; only initialize and the null branch in execute
		// register the plugin for onNotify.
		localDiscoveryManager = LocalDiscoveryManager.getInstance(context);
	}

	/**
	 * Executes the request.
	 * 
	 * @param action
	 * @param inParamArray
	 * @param callbackContext
	 * @return false for an unknown action
	 */
	@Override
	public boolean execute(final String action, final JSONArray inParamArray, final CallbackContext callbackContext) {

		// Gets and registers the manager lazily when neither initialize nor the Context
		// constructor has set it.
		if (localDiscoveryManager == null) {

			localDiscoveryManager = LocalDiscoveryManager.getInstance(mContext);
			localDiscoveryManager.addListener(this);
		}
		
		Logger.debug("SmartDiscoveryPlugin", "action: "+action);
		
		if ((ACTION_START_LOCAL_DISCOVERY.equals(action))) {
			// The callback only reports whether discovery started. Completion is pushed to the
			// page later from onNotify's discovery-finished branch.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {

					if(localDiscoveryManager.startDiscovery()) {

						callbackContext.success();
					} else {

						callbackContext.error("Unable to start local discovery on a non Wi-fi Network");
					}
				}
			});

		} else if ((ACTION_GET_DISCOVERED_WEMOS.equals(action))) {

			// Answered on the calling thread, without going through the thread pool.
			callbackContext.success(localDiscoveryManager.getDiscoveredWemos());

		}else if ((ACTION_GET_UNTRANSITIONED_DISCOVERED_WEMOS.equals(action))) {

			callbackContext.success(localDiscoveryManager.getUntransitionedDiscoveredWemos());

		}else if (ACTION_TEST_LOCAL_WEMO_REACHABILITY.equalsIgnoreCase(action)) {

			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {

					try {

						// Expects an object with a udn key at index 0; a missing index or key
						// throws JSONException, which is sent to the error callback. Success is
						// sent as soon as checkReachability returns, and onNotify's reachability
						// branch is where a result reaches JavaScript.
						localDiscoveryManager.checkReachability(inParamArray.getJSONObject(0).getString("udn"));
						callbackContext.success();
					} catch (JSONException e) {

						e.printStackTrace();
						callbackContext.error(e.getMessage());
					}
				}
			});

		} else if(ACTION_GET_DIMMER_BULB_TYPE.equalsIgnoreCase(action)) {
			
			cordova.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						String udn = inParamArray.getJSONObject(0).getString("udn");
						String bulbType = localDiscoveryManager.getBulbType(udn);
						// A null bulb type is reported as an unknown device, so udn X yields the
						// error "Device with UDN X Not found".
						if(bulbType != null) {
							
							callbackContext.success(bulbType);
						} else {
							
							callbackContext.error("Device with UDN "+udn+" Not found");
						}
						
					} catch (JSONException exception) {
						
						ErrorLogger.logError(TAG, exception.getMessage(), exception);
						callbackContext.error(exception.getMessage());
					}
				}
			});
		} else {

			// Cordova treats a false return as an unrecognised action.
			return false;
		}

		return true;
	}

	/**
	 * Override initialize in base class, initializes this plugin with context
	 * and cordova web view.
	 * 
	 * @param cordova
	 * @param webView
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		Logger.debug(TAG,"SmartDiscoveryPlugin initialize");
		super.initialize(cordova, webView);
		mContext = cordova.getActivity();
		localDiscoveryManager = LocalDiscoveryManager.getInstance(mContext);
		localDiscoveryManager.addListener(this);
		mAppController = AppController.getInstance(mContext);
		if(mSharePreference == null) { mSharePreference = new SharedPreferenceHelper(mContext); }
	}

	@Override
	public void onNotify(String notification, String arg1, String arg2) {

		Logger.debug(TAG, "On Notify " + arg2);
		if(localDiscoveryManager != null) {
			// Events are ignored until the manager exists, and notification names other than the
			// two below fall through with only the log line.
			if (notification.equals(LocalDiscoveryManager.DISCOVERY_FINISHED_NOTIFICATION)) {
				Logger.debug(TAG, "On Notify local discovery finished: " + arg2);
				onLocalDiscoveryFinished();
			} else if (notification.equals(LocalDiscoveryManager.REACHABILITY_FINISHED_NOTIFICATION)) {
				Logger.debug(TAG, "On Notify local reachability finished: " + arg2);
				// arg2 is passed as the UDN and arg1 as the status, the reverse of their order in
				// onNotify.
				onReachabilityTestFinished(arg2, arg1);
			}
		}

	}

	/**
	 * Discovery is stopped before the page is told, so the page's handler runs after the manager
	 * has been asked to stop.
	 */
	private void onLocalDiscoveryFinished() {

		// Stop Local discovery
		localDiscoveryManager.stopDiscovery();

		// Send callback to JS file
		sendJavascriptCB("window.smartDiscoveryPlugin.onLocalDiscoveryFinished();");
	}

	private void onReachabilityTestFinished(String deviceUDN, String reachableStatus) {

		// Values come from the network, so they are passed as escaped JS string literals
		String js = "window.smartDiscoveryPlugin.onDeviceReachableInLocalResult(" + JSONObject.quote(deviceUDN) + "," + JSONObject.quote(reachableStatus) + ")";
		// With UDN dev"1 and status true, the script becomes
		// window.smartDiscoveryPlugin.onDeviceReachableInLocalResult("dev\"1","true").
		sendJavascriptCB(js);
	}
	
	/**
	 * The script is dropped without notice when webView or mAppController is null, for example
	 * before initialize has run.
	 */
	public void sendJavascriptCB(String cb) {
		if (webView != null && mAppController != null) {
			Logger.debug("smartDevicePlugin:Native:sendJavascriptCB cb",cb);
			mAppController.sendJavascript(webView, cb);
		}
	}
}
