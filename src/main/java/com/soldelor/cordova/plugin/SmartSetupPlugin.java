/*
 * Connects Cordova JavaScript calls to DeviceSetupManager for setting up a device: loading its
 * details, writing name, icon, bulb and dimmer settings, pairing it with Wi-Fi and checking
 * registration. execute runs every action on Cordova's thread pool. Most actions reply at once.
 * Loading, pairing and registration instead park their CallbackContext in actionCallbacksMap, and
 * the onNotify overloads answer it later. The plugin adds itself as listener in initialize and
 * removes itself in onDestroy. cleanUp resets the manager and drops all parked callbacks.
 */
package com.soldelor.cordova.plugin;

import android.content.Context;

import b.a.e.AppController;
import b.a.k.e.DeviceSetupManager;
import b.a.p.Logger;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.u.TaskExecutor;

import com.soldelor.cordova.plugin.runnable.GetDeviceSetupProvisionStatusRunnable;
import com.soldelor.wemo.cache.data.DeviceInformation;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartSetupPlugin extends CordovaPlugin implements DeviceSetupManager.Listener {


    public static final String TAG = "SmartSetupPlugin";


    /**
     * These are the action names the page passes to execute; every one is matched with
     * case-sensitive equals.
     */
    public static final String ACTION_LOAD_DEVICE_INFORMATION = "loadDeviceInformation";
    public static final String ACTION_SET_DEVICE_INFORMATION = "setDeviceInformation";
    public static final String ACTION_START_DEVICE_PAIRING = "startDevicePairing";
    public static final String ACTION_GET_DEVICE_REGISTERING_RESULT = "getDeviceRegisteringResult";
    public static final String ACTION_CLEAN_UP = "cleanUp";
    public static final String ACTION_GET_WIFI_AP_LIST = "getWifiAPList";
    public static final String ACTION_GET_REMEMBER_WIFI_CONFIG = "getRememberWifiConfigStatus";
    public static final String ACTION_GET_WIFI_CREDENTIALS_STORED = "getWifiCredentialsStored";
    public static final String ACTION_SET_BULB_TYPE = "setBulbType";
    public static final String ACTION_CONFIGURE_DIMMING_RANGE = "configureDimmingRange";
    public static final String ACTION_CALIBRATE_DIMMER = "calibrateDimmer";


    /**
     * These are instance fields, not static ones; they name keys read from the first object of
     * inParamArray.
     */
    public final String ATTR_FRIENDLY_NAME = "friendlyName";
    public final String ATTR_DEVICE_ICON = "icon";
    public final String ATTR_REMEMBER_WIFI = "rememberWifiSettings";
    public final String ATTR_BULB_TYPE = "bulbType";


    /**
     * Set in initialize and used by the Wi-Fi preference actions and setDeviceInformation.
     */
    private SharedPreferenceHelper mSharePreference;

    private Context mContext = null;
    private AppController mAppController;

    // Device setup manager
    private DeviceSetupManager setupManager = null;


    /**
     * One pending callback per action. Starting an action again replaces the earlier callback, and
     * that earlier caller never gets a reply. The map is touched from pool threads and listener
     * threads.
     */
    private ConcurrentHashMap<String, CallbackContext> actionCallbacksMap = new ConcurrentHashMap<String, CallbackContext>();


    public SmartSetupPlugin() { }

    /**
     * Does not call addListener; initialize does.
     */
    public SmartSetupPlugin(Context context) {

        mContext = context;
        setupManager = DeviceSetupManager.getInstance(context);
    }

    /**
     * Every recognised action is scheduled on the thread pool, so execute returns true before any
     * reply. Replies come from the pool thread or, for parked actions, from onNotify.
     */
    @Override
    public boolean execute(final String action, final JSONArray inParamArray, final CallbackContext callbackContext) {

        // Gets and registers the manager lazily when initialize has not run.
        if (setupManager == null) {

            setupManager = DeviceSetupManager.getInstance(mContext);
            setupManager.addListener(this);
        }

        Logger.debug(TAG, "action: " + action);

        if (action.equals(ACTION_GET_REMEMBER_WIFI_CONFIG)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    // Replies with the strings "true" or "false", not a JSON boolean.
                    callbackContext.success(mSharePreference.isRememberWifiSettings() ? "true" : "false");
                }
            });

        } else if (action.equals(ACTION_CLEAN_UP)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    // Parked callbacks are dropped without a reply, so a later notification meant
                    // for them finds no entry and onNotify ignores it.
                    setupManager.reset();
                    actionCallbacksMap.clear();
                    callbackContext.success();
                }
            });

        } else if (ACTION_LOAD_DEVICE_INFORMATION.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    // The callback is parked only when discovery starts, and onNotify answers it
                    // on onDeviceInformationLoaded. The entry stays in the map after that reply
                    // until cleanUp clears it or the next load replaces it.
                    if (setupManager.startDiscovery()) {

                        actionCallbacksMap.put(ACTION_LOAD_DEVICE_INFORMATION, callbackContext);
                    } else {

                        callbackContext.error("Unable to start local discovery on a non Wi-fi Network");
                    }
                }
            });
        } else if (ACTION_SET_DEVICE_INFORMATION.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    try {
                        JSONObject deviceInformationJson = inParamArray.getJSONObject(0);
                        if (deviceInformationJson != null) {

                            String friendlyName = deviceInformationJson.getString(ATTR_FRIENDLY_NAME);
                            // All three keys are required. A missing icon or rememberWifiSettings
                            // key throws JSONException after the friendly name has already been
                            // passed to setFriendlyName.
                            boolean setFriendlyNameResult = setupManager.setFriendlyName(friendlyName);

                            String iconURL = deviceInformationJson.getString(ATTR_DEVICE_ICON);
                            boolean setIconResult = setupManager.setIcon(iconURL);

                            // Setting the remember wifi configuration in shared preference
                            boolean rememberWifi = deviceInformationJson.getBoolean(ATTR_REMEMBER_WIFI);
                            // The preference is saved before the result check, so it is stored
                            // even when the call then reports an error.
                            mSharePreference.setRememberWifiSettings(rememberWifi);

                            // Only the friendly-name result decides the reply, so an icon failure
                            // on its own still replies success. An example error body is
                            // {"setFriendlyNameResult":false,"setIconResult":true}.
                            if (!setFriendlyNameResult) {

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("setFriendlyNameResult", setFriendlyNameResult);
                                resultJson.put("setIconResult", setIconResult);
                                callbackContext.error(resultJson);
                            } else {

                                callbackContext.success();
                            }

                        } else {

                            callbackContext.error("No data sent to store on device");
                        }
                    } catch (JSONException e) {

                        ErrorLogger.logError(TAG, e.getMessage(), e);
                        callbackContext.error("Unexpected error occurred " + e.getMessage());
                    }
                }
            });
        } else if (ACTION_GET_WIFI_AP_LIST.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    JSONArray wifiApList = setupManager.getWifiApList();
                    // A null list is an error, while an empty array is still sent as a success.
                    if (wifiApList != null) {

                        callbackContext.success(wifiApList);
                    } else {

                        callbackContext.error("No AP Found");
                    }
                }
            });

        } else if (ACTION_START_DEVICE_PAIRING.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Expects [wifiInfoArray, isHybrid]: a JSON array at index 0 and a boolean
                        // at index 1.
                        JSONArray wifiInfoArray = inParamArray.getJSONArray(0);
                        boolean ishybrid = inParamArray.getBoolean(1);

                        // The callback is parked before pairing starts, so a completion
                        // notification raised during startDevicePairing already finds it.
                        actionCallbacksMap.put(ACTION_START_DEVICE_PAIRING, callbackContext);
                        setupManager.startDevicePairing(wifiInfoArray, ishybrid);
                    } catch (JSONException e) {

                        ErrorLogger.logError(TAG, e.getMessage(), e);
                        callbackContext.error("No data sent to store on device");
                        // Both reads come before the put, so a malformed call never parks its own
                        // callback.
                        actionCallbacksMap.remove(ACTION_START_DEVICE_PAIRING);
                    }
                }
            });

        } else if (ACTION_GET_DEVICE_REGISTERING_RESULT.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    // Without held device information there is nothing to query, so the reply is
                    // the DEVICE_NOT_REGISTERED code and the status task is not started.
                    DeviceInformation deviceInformation = setupManager.getDeviceInformation();
                    if (deviceInformation == null) {

                        callbackContext.error(DeviceSetupManager.RegistrationStatus.DEVICE_NOT_REGISTERED.getCode());
                        return;
                    }
                    // Parked before the task is queued; the task receives this plugin, and
                    // onNotify answers this entry on onDeviceRegisteringComplete.
                    actionCallbacksMap.put(ACTION_GET_DEVICE_REGISTERING_RESULT, callbackContext);

                    // Uses the MAC of the device the setup manager currently holds.
                    TaskExecutor.execute(new GetDeviceSetupProvisionStatusRunnable(mContext, deviceInformation.getMAC(), SmartSetupPlugin.this));
                }
            });

        } else if (ACTION_GET_WIFI_CREDENTIALS_STORED.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    String storedWifiCredentials = mSharePreference.getStoredWifiCredentials();
                    // Reports only whether credentials exist, as "true" or "false"; null and empty
                    // both count as none, and the stored value itself is not sent back.
                    if (storedWifiCredentials == null || storedWifiCredentials.length() == 0) {

                        callbackContext.success("false");
                    } else {

                        callbackContext.success("true");
                    }
                }
            });

        }else if(ACTION_SET_BULB_TYPE.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {

                    try {

                        String bulbType = inParamArray.getJSONObject(0).getString(ATTR_BULB_TYPE);
                        // The manager signals failure with a null result, and a JSON error and a
                        // null result both send the same message.
                        JSONObject result = setupManager.setBulbType(bulbType);
                        if(result != null) {

                            callbackContext.success(result);
                        }else {

                            callbackContext.error("Error saving bulb type on device");
                        }
                    } catch (JSONException e) {

                        ErrorLogger.logError(TAG, e.getMessage(), e);
                        callbackContext.error("Error saving bulb type on device");
                    }
                }

            });
        }else if(ACTION_CALIBRATE_DIMMER.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    try {

                        // The whole first object is passed to the manager. A missing index 0 or a
                        // non-object there throws JSONException.
                        if(setupManager.calibrateDimmer(inParamArray.getJSONObject(0))) {

                            callbackContext.success();
                        }else {

                            callbackContext.error("Error Calibrating Dimmer");
                        }
                    } catch (JSONException e) {

                        ErrorLogger.logError(TAG, e.getMessage(), e);
                        callbackContext.error("Error Calibrating Dimmer");
                    }
                }
            });
        }else if(ACTION_CONFIGURE_DIMMING_RANGE.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    try {

                        // Same shape as calibrateDimmer: the first object goes to the manager as
                        // it is, and the boolean result picks success or error.
                        if(setupManager.configureDimmingRange(inParamArray.getJSONObject(0))) {

                            callbackContext.success();
                        }else {

                            callbackContext.error("Error Configuring Dimming Range");
                        }
                    } catch (JSONException e) {

                        ErrorLogger.logError(TAG, e.getMessage(), e);
                        callbackContext.error("Error Configuring Dimming Range");
                    }
                }
            });
        } else {

            // Cordova treats a false return as an unrecognised action.
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {

        // Undoes the addListener from initialize or execute so the manager stops notifying this
        // plugin.
        setupManager.removeListener(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        Logger.debug(TAG, "SmartDiscoveryPlugin initialize");
        super.initialize(cordova, webView);
        mContext = cordova.getActivity();
        // Initialize setup manager
        setupManager = DeviceSetupManager.getInstance(mContext);
        // This registration is what lets onNotify answer parked callbacks.
        setupManager.addListener(this);
        mAppController = AppController.getInstance(mContext);
        if (mSharePreference == null) {
            mSharePreference = new SharedPreferenceHelper(mContext);
        }
    }

    @Override
    public void onNotify(String notificationName, int result, boolean isProvisionResult) {

        Logger.debug(TAG, "On Notify " + notificationName + "  Value " + result);

        // Switches on the notification name; unknown names are only logged as warnings.
        switch (notificationName) {

            case "onDevicePairingComplete":
                CallbackContext mCallbackContext = null;
                // A pairing result with no parked callback, such as one arriving after cleanUp, is
                // dropped.
                if (actionCallbacksMap.containsKey(ACTION_START_DEVICE_PAIRING)) {
                    mCallbackContext = actionCallbacksMap.get(ACTION_START_DEVICE_PAIRING);
                } else {
                    break;
                }
                // A true isProvisionResult sends result as an error and false sends it as a
                // success; result 3 with the flag set reaches the JavaScript error handler as 3.
                // The entry is not removed afterwards.
                if (isProvisionResult) {
                    mCallbackContext.error(result);
                } else {
                    mCallbackContext.success(result);
                }
                break;
            // mCallbackContext was declared in the previous case; switch cases share one scope in
            // Java, so it is assigned here rather than declared again.
            case "onDeviceRegisteringComplete":
                // As with pairing, a result with no pending callback is ignored.
                mCallbackContext = null;
                if (!actionCallbacksMap.containsKey(ACTION_GET_DEVICE_REGISTERING_RESULT)) {
                    break;
                }

                // Same flag rule as pairing: true replies through error and false through success,
                // both carrying the numeric result.
                if (isProvisionResult) {

                    mCallbackContext = actionCallbacksMap.get(ACTION_GET_DEVICE_REGISTERING_RESULT);
                    mCallbackContext.error(result);

                } else {
                    mCallbackContext = actionCallbacksMap.get(ACTION_GET_DEVICE_REGISTERING_RESULT);
                    mCallbackContext.success(result);
                }

                break;

            default:
                ErrorLogger.logWarning(TAG, "Invalid notification sent " + notificationName);
        }
    }

    @Override
    public void onNotify(String notificationName, DeviceInformation deviceInformation) {

        // The MAC is read before the name is checked, so deviceInformation must be non-null even
        // for unknown notification names.
        Logger.debug(TAG, "On Notify " + deviceInformation.getMAC());

        switch (notificationName) {

            case "onDeviceInformationLoaded":

                // With no parked load callback, the loaded details are dropped.
                if (!actionCallbacksMap.containsKey(ACTION_LOAD_DEVICE_INFORMATION)) {

                    return;
                }

                // Replies with deviceInformation.toJSON(), and the entry stays in the map.
                actionCallbacksMap.get(ACTION_LOAD_DEVICE_INFORMATION).success(deviceInformation.toJSON());
                break;
            default:
                ErrorLogger.logWarning(TAG, "Invalid notification sent " + notificationName);
        }
    }
}
