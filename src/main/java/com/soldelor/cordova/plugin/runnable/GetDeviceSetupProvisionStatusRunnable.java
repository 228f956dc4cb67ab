/*
 * Polls the cloud for a device's provisioning status by MAC address and tells a setup listener the
 * outcome under the event name onDeviceRegisteringComplete. run waits for a network connection and
 * sends the first request. Each response arrives in onRequestComplete, which either reports or
 * waits and sends another request, so polling is a chain of callbacks rather than a loop.
 * retryCount is the one piece of state carried along that chain.
 */
package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.k.e.DeviceSetupManager;
import b.a.p.Logger;
import b.a.p.SetupUtil;
import b.a.q.g.c.GetProvisionInfoRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.d.DeviceListManager;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.NetworkUtil;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.q.a.CloudClient;

import org.json.JSONObject;

public class GetDeviceSetupProvisionStatusRunnable implements Runnable, CloudRequestListener {
    private Context mContext;
    private String macAddress;
    private int retryCount;
    /**
     * Because the check is retryCount > MAX_RETRY, giving up comes on the eleventh pending or
     * failed response. That is eleven requests in all before DEVICE_NOT_REGISTERED is sent.
     */
    private static final int MAX_RETRY = 10;
    private static final String TAG = GetDeviceSetupProvisionStatusRunnable.class.getSimpleName();
    private DeviceSetupManager.Listener listener;

    public GetDeviceSetupProvisionStatusRunnable(Context context, String mac, DeviceSetupManager.Listener listener) {
        this.mContext = context;
        this.macAddress = mac;
        this.listener = listener;
        this.retryCount = 0;
    }

    private void getProvisionStatus() {
        if (macAddress != null) {

            // Before every poll, the stored device-list time is zeroed and the device list is
            // flagged for refresh. With a null MAC nothing is sent and the listener is never
            // notified, so the chain stops without a result.
            SharedPreferenceHelper.setDeviceListTime(mContext, 0);
            DeviceListManager.getInstance(mContext).setRefreshNeeded(true);
            new CloudClient.RequestTask(new GetProvisionInfoRequest(mContext, macAddress, this)).execute();
        } else {
            Logger.debug(TAG, "mac address null");
        }
    }

    @Override
    public void onRequestComplete(boolean status, int statusCode, byte[] payload) {
        Logger.debug(TAG, "statusCode::" + statusCode + ", retryCount " + retryCount);
        if (statusCode == 200) {
            String provisionStatus = null;
            try {
                // If the payload is not JSON, the status stays null and the check below returns
                // without notifying or retrying. A missing status field makes optString return an
                // empty string, which falls to the not-registered branch.
                provisionStatus = new JSONObject(new String(payload, "UTF-8")).optString("status");
            } catch (Exception e) {
                ErrorLogger.logError(TAG, e.getMessage(), e);
            }

            if (provisionStatus == null)
                return;

            if (provisionStatus.equals("1")) {
                Logger.debug(TAG, "Device provisioned");
                // The last argument is false only for this registered outcome; every
                // not-registered report passes true.
                listener.onNotify("onDeviceRegisteringComplete", DeviceSetupManager.RegistrationStatus.DEVICE_REGISTERED.getCode(),
                        false);
            } else if (provisionStatus.equals("0") || provisionStatus.equals("2")) {
                retryCount++;
                SetupUtil.waitBetweenPolls();
                // Exhausting retries while pending tells the listener of failure, as the non-200
                // branch does.
                if (retryCount > MAX_RETRY) {
                    listener.onNotify("onDeviceRegisteringComplete", DeviceSetupManager.RegistrationStatus.DEVICE_NOT_REGISTERED.getCode(),
                            true);
                } else {
                    getProvisionStatus();
                }

            } else {
                listener.onNotify("onDeviceRegisteringComplete", DeviceSetupManager.RegistrationStatus.DEVICE_NOT_REGISTERED.getCode(),
                        true);
                Logger.debug(TAG, "Setup failed");
            }
        } else {
            Logger.debug(TAG, "statusCode::" + statusCode + ", " + retryCount);
            retryCount++;
            // Pending statuses and non-200 replies share one counter, so any mix of the two still
            // stops after eleven requests.
            SetupUtil.waitBetweenPolls();
            if (retryCount > MAX_RETRY) {
                listener.onNotify("onDeviceRegisteringComplete", DeviceSetupManager.RegistrationStatus.DEVICE_NOT_REGISTERED.getCode(),
                        true);
                Logger.debug(TAG, "Setup failed:: exceed retry limit");
            } else {
                getProvisionStatus();
            }
        }
    }

    @Override
    public void run() {
        NetworkUtil.waitForConnection(true, 10);
        getProvisionStatus();
    }

}
