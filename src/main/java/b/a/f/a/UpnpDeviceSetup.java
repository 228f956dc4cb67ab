/*
 * Picks out the device being set up from an SSDP search, caches it, and sends WiFiSetup SOAP
 * actions to it through LocalDiscoveryManager. Every query goes through getDevice, which searches
 * again whenever nothing is cached, so a first call can take the whole search time plus the
 * description fetches. reset clears the cache so that the next query searches afresh. Device
 * fields are the strings parsed from the description, so flags such as smartSetup and iotDevice
 * are compared as text.
 */
package b.a.f.a;

import android.content.Context;

import b.a.k.b.LocalDiscoveryManager;

import com.soldelor.wemo.cache.data.DeviceInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UPnP client of the device in setup: the first device that the SSDP search (setting
 * ssdp.address) finds on no home network.
 */
public class UpnpDeviceSetup {

    /**
     * One shared instance, so the cached device survives between setup steps.
     */
    private static UpnpDeviceSetup instance;
    /**
     * The cached setup device; null until a search finds one, and again after reset.
     */
    private DeviceInformation device;

    public UpnpDeviceSetup(Context context) {
    }

    public static synchronized UpnpDeviceSetup getInstance(Context context) {
        if (instance == null) {
            instance = new UpnpDeviceSetup(context);
        }
        return instance;
    }

    public DeviceInformation findDevice() {
        // Cleared first, so a search that finds nothing leaves no stale device behind.
        device = null;
        for (DeviceInformation found : LocalDiscoveryManager.search()) {
            // Devices already joined to a home network report a non-empty homeNetwork and are
            // skipped; the first empty one wins.
            if (found.get("homeNetwork").isEmpty()) {
                device = found;
                break;
            }
        }
        return device;
    }

    public DeviceInformation getDevice() {
        // Searches only when nothing is cached, and can still return null when no device answers.
        return device == null ? findDevice() : device;
    }

    public void reset() {
        device = null;
    }

    /** The model. */
    public String getModelName() {
        return getDevice().get("modelName");
    }

    /** Whether it is an IoT device. */
    public boolean isIotDevice() {
        // Comparing from the constant's side means a missing field gives false rather than
        // throwing.
        return "1".equals(getDevice().get("iotDevice"));
    }

    /** Its parts for the setup: MAC, serial number, udn, model. */
    public String[] getDeviceParts(Context context) {
        DeviceInformation setupDevice = getDevice();
        // The order is fixed: MAC, serial number, udn, model name.
        return new String[] {setupDevice.getMAC(), setupDevice.get("serialNumber"), setupDevice.getUDN(), setupDevice.get("modelName")};
    }

    /** Supports the second kind of smart setup. */
    public boolean supportsSmartSetupV2() {
        // smartSetup is a single field: "2" means the second kind and "1" the first, so a device
        // answering "2" gives false from supportsSmartSetup.
        return "2".equals(getDevice().get("smartSetup"));
    }

    /** Supports smart setup. */
    public boolean supportsSmartSetup() {
        return "1".equals(getDevice().get("smartSetup"));
    }

    /** Sends the home network for a smart setup; the device's answer ("true" when it takes it), or null. */
    public String smartConnectHomeNetwork(String[] setupParts) {
        return connect(setupParts, true);
    }

    public String connectHomeNetwork(String[] setupParts) {
        return connect(setupParts, false);
    }

    /**
     * setupParts must hold at least five entries, in the order ssid, auth, password, encrypt,
     * channel; a shorter array throws ArrayIndexOutOfBoundsException out of this method.
     */
    private String connect(String[] setupParts, boolean smartSetup) {
        try {
            // The smartSetup flag is sent as 1 or 0 next to the network fields, and each key
            // becomes one SOAP argument element in soap.
            JSONObject network = new JSONObject().put("ssid", setupParts[0]).put("auth", setupParts[1])
                    .put("password", setupParts[2]).put("encrypt", setupParts[3]).put("channel", setupParts[4])
                    .put("smartSetup", smartSetup ? 1 : 0);
            // Only the PairingStatus element of the answer is returned; no answer or no such
            // element gives null.
            return LocalDiscoveryManager.value(LocalDiscoveryManager.soap(getDevice(), "WiFiSetup", "ConnectHomeNetwork", network), "PairingStatus");
        } catch (JSONException e) {
            return null;
        }
    }

    /** Whether the device tells its network status. */
    public boolean supportsNetworkStatus() {
        // Probes by actually calling GetNetworkStatus, and any 200 answer counts as support.
        return LocalDiscoveryManager.soap(getDevice(), "WiFiSetup", "GetNetworkStatus", null) != null;
    }

    /** Its network status: 0 connecting, 1 or 3 connected, others an error. */
    public int getNetworkStatus() {
        String status = LocalDiscoveryManager.value(LocalDiscoveryManager.soap(getDevice(), "WiFiSetup", "GetNetworkStatus", null), "NetworkStatus");
        // A missing status gives 0, so an unanswered query looks like "still connecting"; a
        // non-numeric status throws NumberFormatException.
        return status == null ? 0 : Integer.parseInt(status);
    }
}
