/*
 * Runs dimmer and bulb settings on devices through the LocalDevicesManager singleton. execute
 * picks a Runnable by action name and runs it on Cordova's thread pool. Each Runnable reads a udn
 * and one setting from the first input object and answers the callback with success, or with a
 * fixed error message on failure or on missing JSON fields.
 */
package com.soldelor.cordova.plugin;

import android.content.Context;

import b.a.k.LocalDevicesManager;
import b.a.p.Logger;
import b.a.q.g.h.ErrorLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalActionsPlugin extends CordovaPlugin {

	public static final String TAG = LocalActionsPlugin.class.getSimpleName();

	public static final String ACTION_SET_BULB_TYPE = "setBulbType";
	public static final String ACTION_CALIBRATE_DIMMER = "calibrateDimmer";
	public static final String ACTION_CONFIGURE_DIMMING_RANGE = "configureDimmingRange";

	/**
	 * These are the JSON keys read from the first input object of every action.
	 */
	public final String ATTR_WEMO_UDN = "udn";
	public final String ATTR_BULB_TYPE = "bulbType";
	public final String ATTR_DIMMING_CONFIGURATION = "dimmingConfiguration";

	private Context mContext = null;
	private LocalDevicesManager localDevicesManager = null;

	public LocalActionsPlugin() {
	}

	/**
	 * This constructor sets the context and manager without Cordova; initialize sets both again
	 * when Cordova creates the plugin.
	 */
	public LocalActionsPlugin(Context context) {
		mContext = context;
		localDevicesManager = LocalDevicesManager.getInstance();
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Logger.debug(TAG, "SmartDiscoveryPlugin initialize");
		super.initialize(cordova, webView);
		mContext = cordova.getActivity();
		localDevicesManager = LocalDevicesManager.getInstance();
	}

	@Override
	public boolean execute(String action, final JSONArray inParamArray,
			final CallbackContext callbackContext) {

		Logger.debug(TAG, "action: " + action);
		
		// Each branch builds a Runnable that is run later on the thread pool, so JSON parsing
		// errors are handled inside the Runnable, not in execute.
		Runnable runnable;
		if(action.equals(ACTION_SET_BULB_TYPE)){
			
			runnable = new Runnable() {
				@Override
				public void run() {
					try{
						JSONObject reqParams = inParamArray.getJSONObject(0);
						String bulbType = reqParams.getString(ATTR_BULB_TYPE);
						String udn = reqParams.getString(ATTR_WEMO_UDN);
						
						// A null result means the bulb type was not saved; otherwise the returned
						// object is passed to the page as is.
						JSONObject result = localDevicesManager.setBulbType(udn, bulbType);
						if(result != null)
							callbackContext.success(result);
						else
							callbackContext.error("Error saving bulb type on device");
					}catch(JSONException e){
						ErrorLogger.logError(TAG, e.getMessage(), e);
						callbackContext.error("Error saving bulb type on device");
					}
					
				}
			};
		}else if(action.equals(ACTION_CALIBRATE_DIMMER)){
			runnable = new Runnable() {
				@Override
				public void run() {
					try{
						JSONObject reqParams = inParamArray.getJSONObject(0);
						JSONObject dimmingConfiguration = reqParams.getJSONObject(ATTR_DIMMING_CONFIGURATION);
						String udn = reqParams.getString(ATTR_WEMO_UDN);
						
						// calibrateDimmer reports success as a boolean, so the page gets no
						// payload, only success or the error message.
						if(localDevicesManager.calibrateDimmer(udn, dimmingConfiguration)) callbackContext.success();
						else callbackContext.error("Error Calibrating Dimmer"); 
					}catch(JSONException e){
						ErrorLogger.logError(TAG, e.getMessage(), e);
						callbackContext.error("Error Calibrating Dimmer");
					}
				}
			};
		}else if(action.equals(ACTION_CONFIGURE_DIMMING_RANGE)){
			runnable = new Runnable() {
				@Override
				public void run() {
					try{
						JSONObject reqParams = inParamArray.getJSONObject(0);
						JSONObject dimmingConfiguration = reqParams.getJSONObject(ATTR_DIMMING_CONFIGURATION);
						String udn = reqParams.getString(ATTR_WEMO_UDN);
						
						// This is the same pattern as calibration, with the same udn and
						// dimmingConfiguration keys but a different manager call and error text.
						if(localDevicesManager.configureDimmingRange(udn, dimmingConfiguration)) callbackContext.success();
						else callbackContext.error("Error Configuring Dimming Range");
					}catch(JSONException e){
						ErrorLogger.logError(TAG, e.getMessage(), e);
						callbackContext.error("Error Configuring Dimming Range");
					}
				}
			};
		}else{
			// For an unknown action nothing runs and no callback is answered; returning false lets
			// Cordova report it as invalid.
			return false;
		}
		cordova.getThreadPool().execute(runnable);
		return true;
	}

}
