/*
 * Answers, without a Context from the caller, whether the discovery manager obtained through the
 * app-wide context has found any device.
 */
package c.a.d;

import b.a.e.AppController;
import b.a.k.b.LocalDiscoveryManager;

public class LocalDiscoveryState {

    /** Whether local discovery has found a device. */
    public static boolean hasDiscoveredDevice() {
        return LocalDiscoveryManager.getInstance(AppController.getContext()).hasDiscoveredDevices();
    }
}
