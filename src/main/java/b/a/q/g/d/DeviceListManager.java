/*
 * Keeps a process-wide list of devices and of event listeners. addDevice keeps at most one entry
 * per UDN. setRefreshNeeded makes the next addDevice start the list afresh instead of clearing it
 * at once.
 */
package b.a.q.g.d;

import android.content.Context;

import com.soldelor.wemo.cache.data.DeviceInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device list manager: the devices known to the app, and the listeners told of device and
 * session events.
 */
public class DeviceListManager {

    /** Told of device and session events (SESSION_EXPIRED, NETWORK_ERROR, ...). */
    public interface Listener {
        void onNotify(String event, String deviceId, String state);
    }

    private static DeviceListManager instance;
    /**
     * Copy-on-write, so listeners can be added while notifyListeners iterates; each loop sees the
     * list as it was when the loop began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<DeviceInformation> devices = new CopyOnWriteArrayList<>();
    /**
     * Volatile because setRefreshNeeded writes it without the lock that addDevice holds while
     * reading it.
     */
    private volatile boolean refreshNeeded;

    public static synchronized DeviceListManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceListManager();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        // A listener added twice is still told only once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners(String event, String deviceId, String state) {
        for (Listener listener : listeners) {
            listener.onNotify(event, deviceId, state);
        }
    }

    public List<DeviceInformation> getDevices() {
        // Callers get a copy, so changing it leaves the stored list untouched.
        return new ArrayList<>(devices);
    }

    /** Adds or replaces (by udn) a device; a list marked for refresh is emptied first. */
    public synchronized void addDevice(DeviceInformation device) {
        if (refreshNeeded) {
            devices.clear();
            refreshNeeded = false;
        }
        for (DeviceInformation known : devices) {
            // Removing while iterating works here because the copy-on-write iterator walks a
            // snapshot.
            if (known.getUDN().equals(device.getUDN())) {
                devices.remove(known);
            }
        }
        devices.add(device);
    }

    public void clearDevices() {
        devices.clear();
    }

    public void setRefreshNeeded(boolean refresh) {
        refreshNeeded = refresh;
    }
}
