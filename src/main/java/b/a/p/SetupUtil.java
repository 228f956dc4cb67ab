/*
 * Helpers for the device setup flow. They report the outcome to DeviceSetupManager's listeners,
 * save the home Wi-Fi details, and give fixed one-second pauses between steps.
 */
package b.a.p;

import android.content.Context;

import b.a.k.e.DeviceSetupManager;
import b.a.q.g.h.SharedPreferenceHelper;

import java.util.Arrays;

/** The setup's steps: its result, the remembered network, its pauses. */
public class SetupUtil {

    /** Tells the setup listeners the setup's code; 1, 3 (connected) and 6 (provisioned) are no error. */
    public static void reportSetupResult(Context context, String code, String ssid) {
        // A code that is not an integer throws NumberFormatException here, before anything is
        // logged or reported.
        int result = Integer.parseInt(code);
        Logger.debug("SetupUtil", "setup of " + ssid + " ended: " + code);
        // The last argument is the error flag: "6" gives false and "2" gives true.
        DeviceSetupManager.getInstance(context).notifyListeners("onDevicePairingComplete", result,
                result != 1 && result != 3 && result != 6);
    }

    /** Stores the home network (ssid|auth|password|encrypt|channel) when the user asked to remember it. */
    public static void storeWifiCredentials(String[] setupParts, SharedPreferenceHelper preferences) {
        if (preferences.isRememberWifiSettings()) {
            // Only the first five parts are kept. A shorter array is padded with nulls, which
            // String.join writes as "null".
            preferences.setStoredWifiCredentials(String.join("|", Arrays.copyOf(setupParts, 5)));
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption; the
            // pause simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Gives the device time to take the network before its status is asked. */
    public static void waitForDevice() {
        sleep(1000);
    }

    /** The pause between two polls. */
    public static void waitBetweenPolls() {
        sleep(1000);
    }
}
