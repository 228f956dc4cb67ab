/*
 * Keeps one login payload, encrypted by WiFiSecurityUtil, in the app's shared preferences under a
 * single key, and hands it back only after the system biometric prompt succeeds. Enabling, login
 * and plain verification all go through prompt, which shows the dialog and then either runs the
 * given step or answers the Cordova callback with an error. The key's presence alone marks
 * biometric login as enabled, so disabling only removes it and needs no prompt. All preference
 * access goes through AppController's stored context, so AppController.getInstance must have run
 * before any method here.
 */
package b.a.b;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.appcompat.app.AppCompatActivity;

import b.a.e.AppController;
import b.a.p.WiFiSecurityUtil;
import b.a.q.g.h.SharedPreferenceHelper;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biometric login: enabling keeps what the call carries (encrypted for storage) behind a
 * biometric prompt, and login hands it back after one.
 */
public class BiometricHelper {

    /**
     * Preference key for the encrypted payload; hasEnabledBiometric looks only at whether it
     * exists, not at its value.
     */
    private static final String KEY_BIOMETRIC_LOGIN = "biometric_login";
    private static final BiometricHelper INSTANCE = new BiometricHelper();

    public static BiometricHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call rather than cached; it reads the context that
     * AppController.getInstance stored, so that call must come first.
     */
    private static SharedPreferences preferences() {
        return AppController.getContext().getSharedPreferences(SharedPreferenceHelper.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the phone has a biometric sensor with a finger enrolled. */
    public void canAuthenticate(CallbackContext callbackContext) {
        // Every result other than BIOMETRIC_SUCCESS, such as no hardware or no enrolled biometric,
        // is reported as this same error string.
        if (AppController.getContext().getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            callbackContext.success("true");
        } else {
            callbackContext.error("Error.BiometricUnavailable");
        }
    }

    public void hasEnabledBiometric(CallbackContext callbackContext, android.app.Activity activity) {
        // Answers with the strings "true" or "false", and checks only that the key exists, not
        // that the stored value can still be decrypted.
        callbackContext.success(preferences().contains(KEY_BIOMETRIC_LOGIN) ? "true" : "false");
    }

    public void enableBiometric(final CallbackContext callbackContext, final AppCompatActivity activity, final JSONArray args) {
        prompt(activity, callbackContext, new Runnable() {
            @Override
            public void run() {
                // The first argument is turned into text with toString, so a JSON object is stored
                // in its JSON form, which loginWithBiometric later tries to parse back into an
                // object.
                String login = new WiFiSecurityUtil().encrypt(args.opt(0).toString(), activity, 1, null, false, null);
                // commit writes synchronously, so the value is on disk before success is sent to
                // JavaScript.
                preferences().edit().putString(KEY_BIOMETRIC_LOGIN, login).commit();
                callbackContext.success();
            }
        });
    }

    public void disableBiometric(CallbackContext callbackContext, AppCompatActivity activity) {
        // Removing the key is enough for hasEnabledBiometric to answer "false" and for
        // loginWithBiometric to fail with Error.BiometricNotEnabled.
        preferences().edit().remove(KEY_BIOMETRIC_LOGIN).commit();
        callbackContext.success();
    }

    public void loginWithBiometric(final CallbackContext callbackContext, final AppCompatActivity activity, JSONArray args) {
        final String login = preferences().getString(KEY_BIOMETRIC_LOGIN, null);
        // Checked before prompting, so the user is never asked for a biometric when there is
        // nothing to hand back.
        if (login == null) {
            callbackContext.error("Error.BiometricNotEnabled");
            return;
        }
        prompt(activity, callbackContext, new Runnable() {
            @Override
            public void run() {
                // Decryption happens only inside the success step, so the stored payload is never
                // decrypted without a recognised user.
                String text = new WiFiSecurityUtil().decrypt(login, activity, false, null);
                // A payload stored from a JSON object comes back as an object; any other text,
                // such as a plain token, fails to parse and is returned as a string.
                try {
                    callbackContext.success(new JSONObject(text));
                } catch (JSONException e) {
                    callbackContext.success(text);
                }
            }
        });
    }

    /**
     * Only confirms that the user is present; nothing is read or stored.
     */
    public void verifyWithBiometric(final CallbackContext callbackContext, AppCompatActivity activity, JSONArray args) {
        prompt(activity, callbackContext, new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        });
    }

    /** Shows the biometric prompt; runs onSuccess once the user is recognised, else answers the error. */
    private static void prompt(AppCompatActivity activity, final CallbackContext callbackContext, final Runnable onSuccess) {
        // Both the Cancel button and the authentication callbacks run on the activity's main
        // executor, so onSuccess and every Cordova answer run on the UI thread.
        new BiometricPrompt.Builder(activity).setTitle("Confirm it is you")
                .setNegativeButton("Cancel", activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping Cancel answers with this fixed code instead of an authentication
                        // error, so JavaScript can tell the two apart.
                        callbackContext.error("Error.Cancelled");
                    }
                }).build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // The system's own message is appended, so JavaScript can show why the
                        // prompt failed.
                        callbackContext.error("Error.Authentication: " + errString);
                    }
                });
    }
}
