package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.f.a.RulesDb;
import b.a.p.RulesDbWriter;
import b.a.q.g.c.GetDbFileRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.h.OperationTracker;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.q.a.CloudClient;

import com.soldelor.wemo.cache.data.DeviceInformation;

import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Runs one rules DB fetch on a worker thread and blocks it until the cloud request calls back, so
 * the Cordova callback gets exactly one result per run in the normal paths.
 */
public class GetDbFromCloudRunnable implements Runnable, CloudRequestListener {

	private static final String TAG = GetDbFromCloudRunnable.class.getSimpleName();
	
	private Context mContext;
	private CallbackContext mCallbackContext;
	private SharedPreferenceHelper mSharePreferences;
    private b.a.q.o.u.RulesUtils mRulesUtils;
    private CountDownLatch latch;
    
	public GetDbFromCloudRunnable(Context context, CallbackContext callbackContext){
		this.mContext = context;
		this.mCallbackContext = callbackContext;
	}

	@Override
	public void onRequestComplete(boolean success, int statusCode, byte[] responseData) {
        Logger.debug(TAG, "GetDbFromCloudRunnable:RMCloudRequestGetDBFileV2:" + statusCode); // No I18N
		if (success) {
		  String version = new RulesDbWriter().storeDb(responseData, mContext);
			
		  Logger.debug(TAG, "pragma Version: " + version); // No I18N
			
		  //After DB fetch is complete get pragma Version number, so that it can be sent to Client user.
		  if(null != mCallbackContext){
			mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, version));
		  }
		}
		else {
		  if(statusCode == 204) {
			mSharePreferences.setRulesDbVersion("0"); // No I18N
			if (null != mCallbackContext) {
				mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "0")); // No I18N
			}
	      } else if (statusCode == 409) {
	    	  /**
	    	   * Clearing old version
	    	   */
	    	mSharePreferences.setRulesDbVersion("0"); // No I18N
	    	if (null != mCallbackContext) {
	  			mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "0")); // No I18N
	  		}
	      }
	      else {
	        if(null != mCallbackContext){
	          mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(statusCode)));
	        }
	      }
		}
		
		// Must run on every path, or run() stays blocked in latch.await() forever.
		latch.countDown();
	}

	@Override
	public void run() {

		// Polls once per second until the rules DB upload is no longer busy; an interrupt is only logged and
		// the loop keeps waiting.
		while(OperationTracker.getInstance().isBusy(OperationTracker.RULES_DB_UPLOAD)){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        mSharePreferences = new SharedPreferenceHelper(mContext);
		String groupId = mSharePreferences.getSelectedGroupId();

        String db_version_current = mSharePreferences.getRulesDbVersion();
        Logger.debug(TAG, "Current DB version:" + mSharePreferences.getRulesDbVersion());
        Logger.debug(TAG, "GroupId: " + groupId);
        // Throws NumberFormatException if the stored version is empty or not numeric.
        int db_version_current_int = Integer.parseInt(db_version_current);

        boolean bIsNewVersionAvailable = false;
        for (DeviceInformation deviceInformation : b.a.q.g.d.DeviceListManager.getInstance(mContext).getDevices()) {
            int upnp_gotfrom_list = deviceInformation.getRulesDBVersion();
            if (upnp_gotfrom_list > db_version_current_int) {
                // There is a new rules db version available. So we will ask cloud for rules db
                bIsNewVersionAvailable = true;
                // Stores each device version higher than the highest seen so far, so the highest wins.
                mSharePreferences.setRulesDbVersion(String.valueOf(upnp_gotfrom_list));
                db_version_current_int = upnp_gotfrom_list;
            }
        }
        // Without a newer device version the cloud is never contacted and the callback gets the
        // version read locally.
        if (bIsNewVersionAvailable == false) {
            // There has not been a version update. There is no need to ping cloud.
            String prama_version_to_return = RulesDb.getInstance(this.mContext).getVersion(this.mContext);
            Logger.debug(TAG, "Need not to fetch rules from cloud. " +
                    "PragmaVersion from upnp list:" + prama_version_to_return);

            if (mCallbackContext != null) {
                mCallbackContext.success(prama_version_to_return);
            }
            return;
        }
        // Created only after the early return, so onRequestComplete must not be reached without
        // this path having run.
        latch = new CountDownLatch(1);
		/*************************************************************
		 * Begin Request Queue Processing for GetDbFromCloudRunnable. 
		 *************************************************************/
        try {
            // Instantiate a Async task to process the request.
            new CloudClient.RequestTask(new GetDbFileRequest(groupId, GetDbFromCloudRunnable.this)).execute();
            //Make the calling thread to wait count down decreases to zero.
            latch.await();

            Logger.debug(TAG, "GetDbFromCloudRunnable Completed."); // No I18N
        }catch (InterruptedException e) {
            ErrorLogger.logError(TAG, "InterruptedException while waiting for countdown latch during GetDbFromCloudRunnable: ", e); // No I18N
            if (mCallbackContext != null) {
                mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
		/***************************************************************
		* End Request Queue Processing for GetDbFromCloudRunnable. 
		***************************************************************/
	}
}
