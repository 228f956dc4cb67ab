package com.soldelor.cordova.plugin.runnable;

import android.content.Context;

import b.a.p.Logger;
import b.a.q.g.c.TransitionRulesRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.g.h.FileUtil;
import b.a.q.t.RulesPaths;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Sends the group's rules version, and the local rules DB file when allowed, to the cloud, then
 * reports whether the cloud took it.
 */
public class RulesTransitionRunnable implements Runnable, CloudRequestListener {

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
        String response = "";
        if (payload != null) {
            response = new String(payload);
        }
        Logger.debug(TAG, "RulesTransitionRunnable:success:" + status + ", status:"
                + statusCode + ", response:" + response); // No I18N
        // A failed request is sent as an error; mCallbackContext must not be null here.
        mCallbackContext.sendPluginResult(new PluginResult(status ? PluginResult.Status.OK : PluginResult.Status.ERROR));
    }

    @Override
    public void run() {
        String groupId = mSharePreferences.getSelectedGroupId();
        String version = mSharePreferences.getRulesDbVersion();

        /**
         * The local rules DB is sent along, unless this is a magic box
         */
        String filePath = RulesPaths.getRulesFolder() + "/unzipped/pluginrules2.db";
        boolean fileExists = new File(filePath).exists();
        byte[] rulesdb = null;
        // rulesdb stays null for a magic box or when the unzipped file is missing.
        if (mIsMagicBox == false && fileExists == true)
            rulesdb = FileUtil.readBytes(filePath);

        new b.a.q.q.a.CloudClient.RequestTask(new TransitionRulesRequest(groupId, version,
                this, rulesdb)).execute();
    }
}
