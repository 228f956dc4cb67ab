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
public class d {

    /** Told of device and session events (SESSION_EXPIRED, NETWORK_ERROR, ...). */
    public interface b0 {
        void onNotify(String event, String deviceId, String state);
    }

    private static d instance;
    private final List<b0> listeners = new CopyOnWriteArrayList<>();
    private final List<DeviceInformation> devices = new CopyOnWriteArrayList<>();
    private volatile boolean refreshNeeded;

    public static synchronized d t0(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public void p(b0 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners(String event, String deviceId, String state) {
        for (b0 listener : listeners) {
            listener.onNotify(event, deviceId, state);
        }
    }

    public List<DeviceInformation> K() {
        return new ArrayList<>(devices);
    }

    /** Adds or replaces (by udn) a device; a list marked for refresh is emptied first. */
    public synchronized void addDevice(DeviceInformation device) {
        if (refreshNeeded) {
            devices.clear();
            refreshNeeded = false;
        }
        for (DeviceInformation known : devices) {
            if (known.getUDN().equals(device.getUDN())) {
                devices.remove(known);
            }
        }
        devices.add(device);
    }

    public void m1() {
        devices.clear();
    }

    public void V1(boolean refresh) {
        refreshNeeded = refresh;
    }
}
