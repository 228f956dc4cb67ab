package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.q.g.c.g1;
import b.a.q.g.c.y1.a_2;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.g.h.r;
import b.a.q.t.b_2;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Sends the group's rules version, and the local rules DB file when allowed, to the cloud, then
 * reports whether the cloud took it.
 */
public class RulesTransitionRunnable implements Runnable, a_2 {

	private final static String TAG = RulesTransitionRunnable.class.getSimpleName();
	private CallbackContext mCallbackContext;
	private SharedPreferenceHelper mSharePreferences;
	private boolean mIsMagicBox;
	private Context mContext;

	public RulesTransitionRunnable(Context context, boolean isMagicBox, final CallbackContext callbackContext){
		mContext = context;
		mCallbackContext = callbackContext;
		mSharePreferences = new SharedPreferenceHelper(context);
		mIsMagicBox = isMagicBox;
	}

    @Override
    public void onRequestComplete(boolean status, int statusCode, byte[] payload) {
        Logger.debug(TAG, "RulesTransitionRunnable:CloudRequestTransitionRules:" + statusCode); // No I18N
        String pi = "";
        if (payload != null) {
            pi = new String(payload);
        }
        Logger.debug(TAG, "RulesTransitionRunnable:success:" + status + ", status:"
                + statusCode + ", response:" + pi); // No I18N
        // A failed request is sent as an error; mCallbackContext must not be null here.
        PluginResult result = new PluginResult(status ? PluginResult.Status.OK : PluginResult.Status.ERROR);
        mCallbackContext.sendPluginResult(result);
    }

    @Override
    public void run() {
        String groupId = mSharePreferences.Z();
        String version = mSharePreferences.q();

        /**
         * The local rules DB is sent along, unless this is a magic box
         */
        String filePath = b_2.o() + "/unzipped/pluginrules2.db";
        File rulesFile = new File(filePath);
        boolean fileExists = rulesFile.exists();
        byte[] rulesdb = null;
        // rulesdb stays null for a magic box or when the unzipped file is missing.
        if (mIsMagicBox == false && fileExists == true)
            rulesdb = r.c(filePath);

        new b.a.q.q.a.b_2.b_3(new g1(groupId, version,
                this, rulesdb)).a();
    }
}
