/*
 * Exposes biometric checks, enrolment, login and verification to the web page. Every action goes
 * to the BiometricHelper singleton, which receives the Cordova callback and answers it, except the
 * security-settings action, which opens a system screen. Enable, login and verify reject calls
 * with a missing or empty input array and post their work to the UI thread; the other actions run
 * on the calling thread. An unknown action returns false, so Cordova reports it as an invalid
 * action.
 */
package com.soldelor.cordova.plugin;

import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import b.a.b.BiometricHelper;
import b.a.p.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Routes the biometric actions to the BiometricHelper singleton; the enable, login and verify actions require at
 * least one input element.
 */
public class BiometricPlugin extends CordovaPlugin {

    private static final String TAG = BiometricPlugin.class.getSimpleName();

    /**
     * These strings are the action names the page must pass; execute matches them exactly.
     */
    public static final String ACTION_CAN_AUTHENTICATE = "ActionCanAuthenticate";
    public static final String ACTION_HAS_ENABLE_BIOMETRIC = "ActionHasEnableBiometric";
    public static final String ACTION_ENABLE_BIOMETRIC = "ActionEnableBiometric";
    public static final String ACTION_DISABLE_BIOMETRIC = "ActionDisableBiometric";
    public static final String ACTION_LOGIN_WITH_BIOMETRIC = "ActionLoginWithBiometric";
    public static final String ACTION_VERIFY_WITH_BIOMETRIC = "ActionVerifyWithBiometric";
    public static final String ACTION_GO_SECURITY_SETTINGS = "ActionGoSecuritySettings";

    public BiometricPlugin() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, final JSONArray inputArray, final CallbackContext callbackContext) {
        Logger.debug(TAG, "action:" + action);

        switch (action) {
            case ACTION_CAN_AUTHENTICATE:
                // The helper answers the callback itself, so execute only returns true to show the
                // action was recognised.
                BiometricHelper.getInstance().canAuthenticate(callbackContext);
                return true;
            case ACTION_HAS_ENABLE_BIOMETRIC:
                BiometricHelper.getInstance().hasEnabledBiometric(callbackContext, cordova.getActivity());
                return true;
            case ACTION_ENABLE_BIOMETRIC:
                // The check guards only against a null or empty array; what the first element must
                // contain is up to the helper.
                if (inputArray == null || inputArray.length() < 1) {
                    callbackContext.error("Error.WrongParameter");
                    return true;
                }
                // These calls are posted to the UI thread and the activity is cast to the support
                // activity type AppCompatActivity, so the Cordova activity must be that type.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BiometricHelper.getInstance().enableBiometric(callbackContext, (AppCompatActivity) cordova.getActivity(), inputArray);
                    }
                });
                return true;
            case ACTION_DISABLE_BIOMETRIC:
                // Unlike enable, login and verify, disable runs on the calling thread, though it
                // also casts the activity to AppCompatActivity.
                BiometricHelper.getInstance().disableBiometric(callbackContext, (AppCompatActivity) cordova.getActivity());
                return true;
            case ACTION_LOGIN_WITH_BIOMETRIC:
                if (inputArray == null || inputArray.length() < 1) {
                    callbackContext.error("Error.WrongParameter");
                    return true;
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BiometricHelper.getInstance().loginWithBiometric(callbackContext, (AppCompatActivity) cordova.getActivity(), inputArray);
                    }
                });
                return true;
            case ACTION_VERIFY_WITH_BIOMETRIC:
                if (inputArray == null || inputArray.length() < 1) {
                    callbackContext.error("Error.WrongParameter");
                    return true;
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BiometricHelper.getInstance().verifyWithBiometric(callbackContext, (AppCompatActivity) cordova.getActivity(), inputArray);
                    }
                });
                return true;
            case ACTION_GO_SECURITY_SETTINGS:
                // The system security settings screen opens, and no callback result is ever sent
                // for this action.
                cordova.getActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                return true;
            default:
                // Returning false makes Cordova report the action as invalid to the page.
                return false;
        }
    }
}
