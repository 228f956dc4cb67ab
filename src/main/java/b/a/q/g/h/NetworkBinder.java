/*
 * Binds all of the process's new sockets to the active network, or with false clears the binding;
 * with no active network, the binding is cleared too.
 */
package b.a.q.g.h;

import android.net.ConnectivityManager;

import b.a.e.AppController;

/** Ties the app's traffic to the phone's current network (the device's setup network) or unties it. */
public class NetworkBinder {

    public static void bindToCurrentNetwork(boolean tie) {
        ConnectivityManager connectivityManager = AppController.getContext().getSystemService(ConnectivityManager.class);
        connectivityManager.bindProcessToNetwork(tie ? connectivityManager.getActiveNetwork() : null);
    }
}
