/*
 * Pushes home Wi-Fi settings to a device in setup over UPnP and reports a result code with the
 * SSID through SetupUtil.reportSetupResult. run reads the device model, parts and MAC, then builds
 * the setup fields from stored credentials or from the caller's JSON array. It encrypts the
 * password again for this device and sends the fields by smart or plain connect. Where the device
 * supports it, run then polls its network status for about ten seconds, saves credentials on
 * success and restores the phone's saved networks. A smart setup that loses the phone's connection
 * without an error status hands over to smartSetup.
 */
package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.f.a.UpnpDeviceSetup;
import b.a.p.SetupUtil;
import b.a.p.SetupWifiHelper;
import b.a.p.WiFiSecurityUtil;
import b.a.q.g.h.NetworkUtil;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.g.h.NetworkBinder;
import b.a.q.u.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONException;

/*
 *
 * WemoLocalsdk
 *
 * Setup device
 */
public class SetupDeviceRunnable implements Runnable {
    /**
     * Runs one device Wi-Fi setup and reports the outcome code through SetupUtil.reportSetupResult with the network SSID.
     */
    private boolean rememberedSetup = false;
    private Context mContext;
    private JSONArray inParamArray;
    private SetupWifiHelper setupWifiHelper;
    private UpnpDeviceSetup mUpnpDeviceSetup;
    /**
     * Read at the start of run and passed to the device-specific encryption of the password.
     */
    private String model;
    private WiFiSecurityUtil mWiFiSecurityUtil;
    private b.a.q.g.d.DeviceListManager mDeviceListManager;
    private SharedPreferenceHelper mSharePreference;
    private NetworkUtil mNetworkUtil;
    private String macAddress;

    private static final String TAG = SetupDeviceRunnable.class.getSimpleName();

    /**
     * SetupDeviceRunnable Class constructor
     *
     * @param context           context
     * @param isRemeberedSetup  whether the remembered network settings are used
     * @param mInParamArray     setup parameters
     * @param setupWifi         wifi helper
     */
    public SetupDeviceRunnable(Context context, boolean isRemeberedSetup, JSONArray mInParamArray, SetupWifiHelper setupWifi) {
        this.mContext = context;
        this.rememberedSetup = isRemeberedSetup;
        this.inParamArray = mInParamArray;
        this.setupWifiHelper = setupWifi;
        mUpnpDeviceSetup = UpnpDeviceSetup.getInstance(context);
        mDeviceListManager = b.a.q.g.d.DeviceListManager.getInstance(context);
        mWiFiSecurityUtil = new WiFiSecurityUtil();
        mSharePreference = new SharedPreferenceHelper(this.mContext);
        mNetworkUtil = new NetworkUtil(this.mContext);
    }

    /**
     * Treats element 0 of the device parts as the MAC. A null array leaves macAddress unchanged.
     */
    private void setMacAddressForSetup(String[] setupPerts) {
        if (setupPerts != null) {
            macAddress = setupPerts[0];
            Logger.debug(TAG, "Mac address of Device in setup: " + macAddress);
        }
    }

    private boolean smartSetup(String ssid) {
        Logger.debug(TAG, "smartSetup, No longer connected to wemo - Flow B, checking network type till it connects or timeout");
        int i = 0;
        long startTime = System.currentTimeMillis();
        long timeToCheck = 1 * 60 * 1000; // minutes * sec * milli

        // Checks every ten seconds. Any network type other than No_Network ends the loop after
        // that check, so at most one GetProvisionStateRunnable is started. While No_Network
        // persists, the loop runs until a minute has passed: checks near 10, 20, ... 60 seconds,
        // about six in all.
        while (true) {
            SetupUtil.sleep(10000);
            String nettype = mNetworkUtil.getNetworkType();
            Logger.debug(TAG, "smartSetup, checking network type till it connects or timeout try: " + (++i)
                    + " networkType: " + nettype);

            if (mNetworkUtil.isConnected() && !"No_Network".equals(nettype)) {
                TaskExecutor.execute(new GetProvisionStateRunnable(this.mContext, macAddress, ssid));
            }

            if ("No_Network".equals(nettype)
                    && System.currentTimeMillis() - startTime < timeToCheck) {
                continue;
            } else
                break;
        }

        // "6" is reported here only when the phone is still not connected. Otherwise the result is
        // left to the GetProvisionStateRunnable started above, if one was. The return value is
        // always true.
        if (!mNetworkUtil.isConnected())
            SetupUtil.reportSetupResult(mContext, "6", ssid);
        return true;

    }

    /**
     * Null until run has read the device parts.
     */
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void run() {
        try {
            mDeviceListManager.setRefreshNeeded(true);
            model = mUpnpDeviceSetup.getModelName();

            boolean is_iotDevice = mUpnpDeviceSetup.isIotDevice();

            String[] deviceParts = mUpnpDeviceSetup.getDeviceParts(this.mContext);

            setMacAddressForSetup(deviceParts);
            String[] setupParts;
            String setupResponse = null;
            String key = null;
            String ssid = null;
            String password = null;

            boolean isSmartSetup = false;
            if (rememberedSetup == true) {
                // Stored credentials are split on "|", with the SSID at index 0 and the encrypted
                // password at index 2. The password is decrypted and then encrypted again for this
                // device's parts, IoT flag and model.
                setupParts = mSharePreference.getStoredWifiCredentials().split("\\|");
                password = mWiFiSecurityUtil.decrypt(setupParts[2], mContext, false, null);
                password = mWiFiSecurityUtil.encrypt(password, mContext, 0, deviceParts, is_iotDevice, model);
                setupParts[2] = password;
                key = inParamArray.getString(0);
                ssid = setupParts[0];
            } else {
                // The array needs at least six entries: the first five are setup fields and index
                // 5 is the key. Fewer entries end in the JSONException handler. ssid is never set
                // on this path, so results are reported with a null SSID.
                setupParts = new String[inParamArray.length()];
                for (int i = 0; i < 5; i++) {
                    setupParts[i] = inParamArray.getString(i);
                }
                String plainPassword = inParamArray.get(2).toString();
                // The plain password is encrypted with flag 1 and decrypted again; the flag 1 form
                // stays in password. The field sent to the device is a flag 0 encryption bound to
                // this device.
                password = mWiFiSecurityUtil.encrypt(plainPassword, mContext, 1, null, false, null);
                plainPassword = mWiFiSecurityUtil.decrypt(password, mContext, false, null);
                setupParts[2] = mWiFiSecurityUtil.encrypt(plainPassword, mContext, 0, deviceParts, is_iotDevice, model);
                key = inParamArray.getString(5);
            }

            if (mUpnpDeviceSetup.supportsSmartSetup() || mUpnpDeviceSetup.supportsSmartSetupV2()) {
                setupResponse = mUpnpDeviceSetup.smartConnectHomeNetwork(setupParts);
                isSmartSetup = true;
            } else {
                setupResponse = mUpnpDeviceSetup.connectHomeNetwork(setupParts);
                isSmartSetup = false;
            }

            if (setupResponse == null || setupResponse.isEmpty()) {
                SetupUtil.reportSetupResult(mContext, "0", ssid);
                return;
            }

            // resume original (no change if not)
            setupParts[2] = password;
            SetupUtil.waitForDevice();

            String responseMessage = null;
            int networkStatus = 0;
            if (mUpnpDeviceSetup.supportsNetworkStatus()) {
                int last_status = 0;
                boolean status_error = false;
                boolean lose_connection_check = isSmartSetup;
                boolean already_lose_connection = false;

                // Ten checks about a second apart. Losing the link to key counts only during smart
                // setup and only when the reported network type differs from the one tested. That
                // case saves credentials if the connect reply was true, then ends the loop.
                for (int i = 0; i < 10; i++) {
                    if (!mNetworkUtil.isConnectedTo(key, lose_connection_check)) {
                        if (lose_connection_check == true && !"WEMO".equals(mNetworkUtil.getNetworkType())) {
                            if (rememberedSetup == false) {
                                if (Boolean.parseBoolean(setupResponse)) {
                                    SetupUtil.storeWifiCredentials(setupParts, mSharePreference);
                                }
                            }
                            already_lose_connection = true;
                        }
                    } else {

                        if (mUpnpDeviceSetup == null) {
                            mUpnpDeviceSetup = new UpnpDeviceSetup(this.mContext);
                        }

                        networkStatus = mUpnpDeviceSetup.getNetworkStatus();

                        Logger.debug(TAG, "########i:" + i + ", getNetworkStatus:" + networkStatus + "ismart: " + isSmartSetup);
                        // Status 1 or 3 counts as success and clears any earlier error. 0
                        // overwrites only a status not above 0, and anything else marks an error.
                        // For example, 2, 1, 0 ends with last_status 1 and no error, while 1, 2
                        // ends with 2 and an error.
                        if (networkStatus == 1 || networkStatus == 3) {

                            if (rememberedSetup == false) {
                                if (Boolean.parseBoolean(setupResponse)) {
                                    SetupUtil.storeWifiCredentials(setupParts, mSharePreference);
                                    mSharePreference.setWifiCredentialsSaved(true);
                                }
                            }
                            last_status = networkStatus;
                            status_error = false;
                        } else if (networkStatus == 0) {
                            if (last_status > 0) {
                                // if last time not 0, ignore, keep it
                                // else set to 0
                            } else {
                                last_status = networkStatus;
                            }
                        } else {
                            // error status
                            status_error = true;
                            last_status = networkStatus;
                        }
                    }

                    if (already_lose_connection) {
                        Logger.debug(TAG, "######## Already lose connection during checking #######");
                        NetworkBinder.bindToCurrentNetwork(false);
                        setupWifiHelper.enableSavedNetworks();
                        break;
                    }
                    SetupUtil.sleep(1000);
                }

                Logger.debug(TAG, "######## After checking #######");
                if (last_status == 1 || last_status == 3) {
                    Logger.debug(TAG, "######## Last status get 1 or 3 after checking #######");
                    NetworkBinder.bindToCurrentNetwork(false);
                    setupWifiHelper.enableSavedNetworks();
                }

                // This is the only path that returns without reporting here; smartSetup handles
                // the result from then on.
                if (isSmartSetup && !status_error && already_lose_connection) {
                    Logger.debug(TAG, "######## GO smart setup ####### last status:" + last_status);

                    mNetworkUtil.reconnect();

                    smartSetup(ssid);
                    return;
                } else if (!key.equalsIgnoreCase(mNetworkUtil.getCurrentSsid())) {
                    Logger.debug(TAG, "######## 5555555555555555 #######");
                    NetworkBinder.bindToCurrentNetwork(false);
                    setupWifiHelper.enableSavedNetworks();

                    responseMessage = "5";
                } else {
                    responseMessage = last_status + "";
                }
            } else
                responseMessage = "" + networkStatus;

            SetupUtil.reportSetupResult(mContext, responseMessage, ssid);
        } catch (JSONException e) {
            // A malformed parameter array ends the run with only the refresh flag set; no setup
            // result is reported.
            mDeviceListManager.setRefreshNeeded(true);
        }
    }
}
