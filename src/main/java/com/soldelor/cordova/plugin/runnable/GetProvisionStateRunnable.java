/*
 * Polls the cloud for a device's provisioning status by MAC address and reports a result code with
 * the given SSID through SetupUtil.reportSetupResult. run sends one request. onRequestComplete
 * then either reports, or waits with SetupUtil.waitBetweenPolls and sends the next request, so
 * polling is driven by callbacks. The retry counter is the only state carried between them.
 */
package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.p.SetupUtil;
import b.a.q.g.c.GetProvisionInfoRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.h.ErrorLogger;
import b.a.q.q.a.CloudClient;

import org.json.JSONObject;

/*
 * GetProvisionStateRunnable
 *
 * Get the provision state
 */
public class GetProvisionStateRunnable implements Runnable, CloudRequestListener {

    private Context mContext;
    private String macAddress;
    private String wemoSSID;
    private static final String TAG = GetProvisionStateRunnable.class.getSimpleName();
    /**
     * Counts both pending replies and failed requests together. "7" is reported once the count
     * passes MAX_RETRY, which happens on the eleventh such response.
     */
    private int retryCount;
    private static final int MAX_RETRY = 10;

    /**
     * GetProvisionStateRunnable Class constructor
     *
     * @param context context
     * @param mac     mac address of the device in setup
     * @param ssid    ssid reported with the setup result
     */
    public GetProvisionStateRunnable(Context context, String mac, String ssid) {
        this.mContext = context;
        this.macAddress = mac;
        this.wemoSSID = ssid;
        this.retryCount = 0;
    }

    /**
     * Requests the provision info of the device from the cloud
     */
    private void getProvisionStatus() {
        // With a null MAC no request is made and nothing is reported, so the chain ends without a
        // setup result.
        if (macAddress != null) {
            new CloudClient.RequestTask(new GetProvisionInfoRequest(mContext, macAddress, this)).execute();
        } else {
            Logger.debug(TAG, "mac address null");
        }
    }

    @Override
    public void onRequestComplete(boolean status, int statusCode, byte[] payload) {
        Logger.debug(TAG, "statusCode::" + statusCode + ", retryCount " + retryCount);
        // Pending statuses "0" and "2" and failed requests retry; "1" reports "6"; anything else,
        // or running out of retries, reports "7".
        if (statusCode == 200) {
            String provisionStatus = null;
            try {
                // A payload that isn't JSON leaves provisionStatus null, and the return below ends
                // polling with nothing reported. A missing status field gives an empty string,
                // which reports "7".
                provisionStatus = new JSONObject(new String(payload, "UTF-8")).optString("status");
            } catch (Exception e) {
                ErrorLogger.logError(TAG, e.getMessage(), e);
            }

            if (provisionStatus == null)
                return;

            if (provisionStatus.equals("1")) {
                Logger.debug(TAG, "Device provisioned");
                SetupUtil.reportSetupResult(mContext, "6", wemoSSID);
            } else if (provisionStatus.equals("0") || provisionStatus.equals("2")) {
                retryCount++;
                // The wait comes before the retry check, so even the last failing reply pauses
                // before "7" is reported.
                SetupUtil.waitBetweenPolls();
                if (retryCount > MAX_RETRY) {
                    SetupUtil.reportSetupResult(mContext, "7", wemoSSID);
                } else {
                    getProvisionStatus();
                }

            } else {
                SetupUtil.reportSetupResult(mContext, "7", wemoSSID);
                Logger.debug(TAG, "Setup failed");
            }
        } else {
            Logger.debug(TAG, "statusCode::" + statusCode + ", " + retryCount);
            retryCount++;
            SetupUtil.waitBetweenPolls();
            if (retryCount > MAX_RETRY) {
                SetupUtil.reportSetupResult(mContext, "7", wemoSSID);
                Logger.debug(TAG, "Setup failed:: exceed retry limit");
            } else {
                getProvisionStatus();
            }
        }
    }

    @Override
    public void run() {
        getProvisionStatus();
    }
}
