/*
 * Drives the setup of a device whose setup network the phone has joined. It hands device lookup to
 * the shared UpnpDeviceSetup and single WiFiSetup SOAP actions to LocalDiscoveryManager. Discovery
 * and pairing run on TaskExecutor. Pairing first calls NetworkBinder.bindToCurrentNetwork(true),
 * and reset passes false and forgets the device, so each new setup should start with reset.
 * Listeners get two kinds of notification: result codes with an error flag from whoever calls
 * notifyListeners, and the loaded device after a discovery. Bulb and dimmer calls reuse
 * LocalDevicesManager on the device in setup.
 */
package b.a.k.e;

import android.content.Context;

import b.a.f.a.UpnpDeviceSetup;
import b.a.k.LocalDevicesManager;
import b.a.k.b.LocalDiscoveryManager;
import b.a.p.SetupWifiHelper;
import b.a.q.g.h.NetworkBinder;
import b.a.q.g.h.NetworkUtil;
import b.a.q.u.TaskExecutor;

import com.soldelor.cordova.plugin.runnable.SetupDeviceRunnable;
import com.soldelor.wemo.cache.data.DeviceInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The setup of the device whose setup network the phone is on, and its listeners. */
public class DeviceSetupManager {

    public interface Listener {
        void onNotify(String notification, int result, boolean isError);

        void onNotify(String notification, DeviceInformation deviceInformation);
    }

    /** Whether the cloud knows the device after its setup. */
    public enum RegistrationStatus {
        /**
         * The code is the number reported to callers: 1 when registered, 0 when not.
         */
        DEVICE_REGISTERED(1), DEVICE_NOT_REGISTERED(0);

        private final int code;

        RegistrationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static DeviceSetupManager instance;
    private final Context context;
    /**
     * Copy-on-write, so listeners can be added or removed while a background task is notifying
     * them.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private DeviceSetupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceSetupManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSetupManager(context);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(String notification, int result, boolean isError) {
        for (Listener listener : listeners) {
            listener.onNotify(notification, result, isError);
        }
    }

    /** Forgets the device in setup and the phone's tie to its network. */
    public void reset() {
        // The device is cleared first, so the next getDeviceInformation searches again.
        setupClient().reset();
        // Passes false, the opposite of the true that startDevicePairing passes.
        NetworkBinder.bindToCurrentNetwork(false);
    }

    private UpnpDeviceSetup setupClient() {
        return UpnpDeviceSetup.getInstance(context);
    }

    /** Looks for the device in setup in the background; false when the phone is not on Wi-Fi. */
    public boolean startDiscovery() {
        if (!new NetworkUtil(context).isWifi()) {
            return false;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // findDevice always searches afresh and replaces any cached device, unlike
                // getDevice.
                DeviceInformation device = setupClient().findDevice();
                // When nothing is found, no notification at all is sent.
                if (device != null) {
                    for (Listener listener : listeners) {
                        listener.onNotify("onDeviceInformationLoaded", device);
                    }
                }
            }
        });
        return true;
    }

    public DeviceInformation getDeviceInformation() {
        // May run a full SSDP search on the calling thread when no device is cached.
        return setupClient().getDevice();
    }

    /**
     * Every WiFiSetup action here takes at most one argument, and a null argument name sends none.
     * Null means no device, no WiFiSetup service or a refused action.
     */
    private String action(String actionName, String argument, String value) {
        DeviceInformation device = getDeviceInformation();
        try {
            return device == null ? null : LocalDiscoveryManager.soap(device, "WiFiSetup", actionName,
                    argument == null ? null : new JSONObject().put(argument, value));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean setFriendlyName(String friendlyName) {
        return action("ChangeFriendlyName", "FriendlyName", friendlyName) != null;
    }

    public boolean setIcon(String iconUrl) {
        return action("SetIcon", "Icon", iconUrl) != null;
    }

    /** The access points the device sees, as {ssid, channel, auth, encrypt, signal}; null when none. */
    public JSONArray getWifiApList() {
        // ApList is text with one access point per line and fields separated by |, in the order of
        // names below. For example, the line home|6|WPA2PSK|AES|80 gives ssid "home", channel "6",
        // auth "WPA2PSK", encrypt "AES" and signal "80".
        String list = LocalDiscoveryManager.value(action("GetApList", null, null), "ApList");
        // An empty list counts as none, so callers get null rather than an empty array.
        if (list == null || list.trim().isEmpty()) {
            return null;
        }
        JSONArray accessPoints = new JSONArray();
        String[] names = {"ssid", "channel", "auth", "encrypt", "signal"};
        try {
            // Trimmed first, so blank text at either end does not become an entry.
            for (String line : list.trim().split("\n")) {
                String[] fields = line.split("\\|");
                JSONObject accessPoint = new JSONObject();
                // Stops at whichever is shorter, so extra fields are dropped and missing ones are
                // simply absent from the object.
                for (int i = 0; i < names.length && i < fields.length; i++) {
                    accessPoint.put(names[i], fields[i]);
                }
                accessPoints.put(accessPoint);
            }
        } catch (JSONException e) {
            return null;
        }
        return accessPoints;
    }

    /**
     * Sends the home network to the device in the background. With rememberedNetwork the
     * credentials a remembered setup stored are sent, and the array holds only the setup network's
     * SSID; otherwise it holds ssid, auth, password, encrypt, channel and the setup network's SSID.
     */
    public void startDevicePairing(JSONArray wifiInformation, boolean rememberedNetwork) {
        // Done on the calling thread, before the pairing task is queued.
        NetworkBinder.bindToCurrentNetwork(true);
        // A new SetupWifiHelper is made for each pairing.
        TaskExecutor.execute(new SetupDeviceRunnable(context, rememberedNetwork, wifiInformation, new SetupWifiHelper(context)));
    }

    public JSONObject setBulbType(String bulbType) {
        DeviceInformation device = getDeviceInformation();
        return device == null ? null : LocalDevicesManager.getInstance().setBulbType(device, bulbType);
    }

    public boolean calibrateDimmer(JSONObject settings) {
        DeviceInformation device = getDeviceInformation();
        return device != null && LocalDevicesManager.getInstance().calibrateDimmer(device, settings);
    }

    public boolean configureDimmingRange(JSONObject settings) {
        DeviceInformation device = getDeviceInformation();
        return device != null && LocalDevicesManager.getInstance().configureDimmingRange(device, settings);
    }
}
