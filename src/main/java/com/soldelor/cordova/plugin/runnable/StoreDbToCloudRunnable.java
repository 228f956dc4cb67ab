package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.q.g.c.SendDbFileRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.h.ErrorLogger;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.o.RulesManager;
import b.a.q.q.a.CloudClient;

import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Uploads the local rules DB to the cloud after raising its version by one, and restores the old
 * version if the upload fails.
 */
public class StoreDbToCloudRunnable implements Runnable, CloudRequestListener {

	private final static String TAG = StoreDbToCloudRunnable.class.getSimpleName();
	private Context mContext;
	private CallbackContext mCallbackContext;
	private SharedPreferenceHelper mSharePreferences;
	private int mCurrentDbVersion;
    private b.a.q.o.u.RulesUtils mRulesUtils;
    private CountDownLatch latch;

	public  StoreDbToCloudRunnable(Context context, final CallbackContext callbackContext){
        mContext = context;
		mCallbackContext = callbackContext;
		mSharePreferences = new SharedPreferenceHelper(mContext); 
		mRulesUtils = new b.a.q.o.u.e.LocalRulesUtils();
		// Read once at construction, so a run reuses that value; an empty or non-numeric stored
		// version throws here.
		mCurrentDbVersion = Integer.valueOf(mSharePreferences.getRulesDbVersion());
	}
	

	/*
     * DB version is incremented before storing it in cloud.
     */
    private void bumpDbVersion() {

        // For example, a stored version of 7 becomes 8, both in preferences and in the local DB,
        // before the upload.
        int newDbVersion = mCurrentDbVersion + 1;
        Logger.debug(TAG, "StoreDbToCloudRunnable:RMCloudRequestSendDBFileV2:DB version before store:" + newDbVersion); // No I18N
        mSharePreferences.setRulesDbVersion(String.valueOf(newDbVersion));

        // set local db version also

        RulesManager.getInstance().getRulesDb().getWriter().setVersion(String.valueOf(newDbVersion));

    }

    /**
     * Restores both copies to the value read at construction, e.g. 8 back to 7.
     */
    private void revertDbVersion() {

        /*
         * Pushing the new db to cloud failed. Revert what we bumped already.
         */
        mSharePreferences.setRulesDbVersion(String.valueOf(mCurrentDbVersion));

        RulesManager.getInstance().getRulesDb().getWriter().setVersion(String.valueOf(mCurrentDbVersion));
    }

	@Override
	public void onRequestComplete(boolean status, int statusCode, byte[] data) {
        Logger.debug(TAG, "StoreDbToCloudRunnable:RMCloudRequestSendDBFileV2:" + statusCode); // No I18N

        if (status) {
          //After DB store is complete create Success result and send it to Client.
          if(null != mCallbackContext){
            // On success the callback gets the numeric HTTP status, not a version.
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, statusCode));
          }
        } else {
          revertDbVersion();

          mRulesUtils.onUploadFailed();

          if (null != mCallbackContext) {
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          }
        }

		// Must be reached on every path, or run() blocks forever.
		latch.countDown();
	}


	@Override
	public void run() {
		String groupId = mSharePreferences.getSelectedGroupId();
        Logger.debug(TAG, "GroupId: " + groupId); // No I18N

		latch = new CountDownLatch(1);
		/***************************************************************
		 * Begin Request Queue Processing for StoreDbToCloudRunnable. 
		 ***************************************************************/
		try {
    		// The bump happens before the request, so the uploaded data already carries the new
    		// version. On interrupt the bump is not reverted.
    		this.bumpDbVersion();
    		//After completion of this request, process sends the control back to onRequestCompleted().
    		new CloudClient.RequestTask(new SendDbFileRequest(groupId, this, mRulesUtils.getUploadData(mRulesUtils.getRulesDbPath()))).execute();
    		//Make the calling thread to wait until count down decreases to zero.
    		latch.await();

		    Logger.debug(TAG, "StoreDbToCloudRunnable Completed."); // No I18N	
		} catch (InterruptedException e) {
	  		ErrorLogger.logError(TAG, "Exception while waiting for countdown latch during StoreDbToCloudRunnable: ", e); // No I18N
			if (null != mCallbackContext) {
				mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			}
		}
		/*************************************************************
		 * End Request Queue Processing for StoreDbToCloudRunnable. 
		 *************************************************************/
	}

}
