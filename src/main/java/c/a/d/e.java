package c.a.d;

import b.a.e.AppController;
import b.a.k.b.LocalDiscoveryManager;

public class e {

    /** Whether local discovery has found a device. */
    public static boolean m() {
        return LocalDiscoveryManager.getInstance(AppController.getContext()).hasDiscoveredDevices();
    }
}
