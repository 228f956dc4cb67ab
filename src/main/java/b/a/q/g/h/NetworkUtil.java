/*
 * Reads the phone's connectivity and Wi-Fi state and offers polling waits built on
 * SetupUtil.sleep. The network type comes from three checks in turn: whether there is a
 * connection, whether it is Wi-Fi, and whether the SSID contains the setup mark.
 */
package b.a.q.g.h;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import b.a.e.AppController;
import b.a.p.SetupUtil;

/**
 * The phone's network. Its type is "No_Network", "MOBILE", "WIFI", or "WEMO" when the phone is on
 * a device's setup network, whose SSID has ".Setup." in it.
 */
public class NetworkUtil {

    /**
     * Lower case because the SSID is lowered before the check, so ".Setup." and ".SETUP." both
     * match.
     */
    public static final String SETUP_NETWORK_MARK = ".setup.";

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public NetworkUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public String getNetworkType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "No_Network";
        }
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return "MOBILE";
        }
        // For example, "Plug.Setup.A1" lowers to "plug.setup.a1", which contains the mark, so the
        // setup-network type is returned.
        return getCurrentSsid().toLowerCase().contains(SETUP_NETWORK_MARK) ? "WEMO" : "WIFI";
    }

    /** Whether the phone is on a Wi-Fi network, a device's setup network included. */
    public boolean isWifi() {
        String type = getNetworkType();
        return "WIFI".equals(type) || "WEMO".equals(type);
    }

    /** Whether the phone has a connected network. */
    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the phone is on the Wi-Fi network ssid. A single check when checkOnce is set,
     * otherwise it gives the phone up to five seconds to get back on it.
     */
    public boolean isConnectedTo(String ssid, boolean checkOnce) {
        // Checks before each sleep, comparing SSIDs without regard to case. A matching network
        // returns at once, while a missing one costs six checks over about five seconds.
        for (int i = 0; ; i++) {
            if (isConnected() && ssid.equalsIgnoreCase(getCurrentSsid())) {
                return true;
            }
            if (checkOnce || i >= 5) {
                return false;
            }
            SetupUtil.sleep(1000);
        }
    }

    /** The SSID of the phone's Wi-Fi network, without quotes; empty off Wi-Fi. */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
        // The system reports SSIDs inside double quotes; all quotes are removed, so "Home" becomes
        // Home.
        return ssid.replace("\"", "");
    }

    /** Has the phone join its saved networks again, after it left a device's setup network. */
    public void reconnect() {
        wifiManager.reconnect();
    }

    /** Waits up to the given seconds for the phone to be connected (or not); whether it is. */
    public static boolean waitForConnection(boolean connected, int seconds) {
        NetworkUtil network = new NetworkUtil(AppController.getContext());
        // Checks before each sleep, so a seconds value of 0 just reports the current state, and
        // the loop stops early once the state matches.
        for (int i = 0; i < seconds && network.isConnected() != connected; i++) {
            SetupUtil.sleep(1000);
        }
        // Checked once more after the last sleep, so a change during the final second still
        // counts.
        return network.isConnected() == connected;
    }
}
