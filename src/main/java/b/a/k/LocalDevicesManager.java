/*
 * Sends the basicevent bulb and dimmer actions through LocalDiscoveryManager.soap. The udn
 * overloads look the device up among those a local discovery has already found, and return null or
 * false for an unknown udn, so a discovery must have run first. The DeviceInformation overloads
 * act on the given device directly; DeviceSetupManager uses them for the device in setup.
 */
package b.a.k;

import b.a.e.AppController;
import b.a.k.b.LocalDiscoveryManager;

import com.soldelor.wemo.cache.data.DeviceInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bulb type and dimmer settings, as UPnP actions on a device: by udn on the devices that local
 * discovery found, or on a given device.
 */
public class LocalDevicesManager {

    private static final LocalDevicesManager INSTANCE = new LocalDevicesManager();

    public static LocalDevicesManager getInstance() {
        return INSTANCE;
    }

    private static DeviceInformation device(String udn) {
        // Only devices stored by a finished discovery are found here; no search is started.
        return LocalDiscoveryManager.getInstance(AppController.getContext()).getDevice(udn);
    }

    /** Sets the bulb type; the device's answer {udn, bulbType}, or null. */
    public JSONObject setBulbType(String udn, String bulbType) {
        DeviceInformation device = device(udn);
        return device == null ? null : setBulbType(device, bulbType);
    }

    public boolean calibrateDimmer(String udn, JSONObject dimmingConfiguration) {
        DeviceInformation device = device(udn);
        return device != null && calibrateDimmer(device, dimmingConfiguration);
    }

    public boolean configureDimmingRange(String udn, JSONObject dimmingConfiguration) {
        DeviceInformation device = device(udn);
        return device != null && configureDimmingRange(device, dimmingConfiguration);
    }

    public JSONObject setBulbType(DeviceInformation device, String bulbType) {
        try {
            // Sent with a single BulbType argument to the device's basicevent service.
            String answer = LocalDiscoveryManager.soap(device, "basicevent", "SetBulbType",
                    new JSONObject().put("BulbType", bulbType));
            // The type the device echoes back is returned, not the one requested, so the caller
            // sees what the device accepted; no BulbType in the answer gives null.
            String setType = LocalDiscoveryManager.value(answer, "BulbType");
            return setType == null ? null : new JSONObject().put("udn", device.getUDN()).put("bulbType", setType);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean calibrateDimmer(DeviceInformation device, JSONObject settings) {
        // The keys of the settings object become the SOAP arguments as they are, and any 200
        // answer counts as success, whatever it contains.
        return LocalDiscoveryManager.soap(device, "basicevent", "CalibrateDimmer", settings) != null;
    }

    public boolean configureDimmingRange(DeviceInformation device, JSONObject settings) {
        return LocalDiscoveryManager.soap(device, "basicevent", "ConfigureDimmingRange", settings) != null;
    }
}
