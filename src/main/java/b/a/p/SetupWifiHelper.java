/*
 * Turns the phone's saved Wi-Fi networks back on through WifiManager, which is taken from the
 * application context so no activity is held.
 */
package b.a.p;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/** The phone's Wi-Fi during a setup. */
public class SetupWifiHelper {

    private final WifiManager wifiManager;

    public SetupWifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Lets the phone join its saved networks again, once it is done with the device's network. */
    public void enableSavedNetworks() {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        // A null list counts as no networks. Passing false means no connection attempt is made now
        // and the other networks stay enabled.
        for (WifiConfiguration network : networks == null ? List.<WifiConfiguration>of() : networks) {
            wifiManager.enableNetwork(network.networkId, false);
        }
    }
}
