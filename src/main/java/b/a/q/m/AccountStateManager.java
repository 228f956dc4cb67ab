/*
 * Resets stored state when account events happen: logout clears the selected group, and a group
 * change makes the device list start over.
 */
package b.a.q.m;

import android.content.Context;

import b.a.q.g.d.DeviceListManager;
import b.a.q.g.h.SharedPreferenceHelper;

/** The account's group and device list state. */
public class AccountStateManager {

    private static AccountStateManager instance;
    private final Context context;

    private AccountStateManager(Context context) {
        // Keeps the application context so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AccountStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStateManager(context);
        }
        return instance;
    }

    /** Logout: forgets the selected group. */
    public void onLogout() {
        new SharedPreferenceHelper(context).setSelectedGroupId("");
    }

    /** The selected group changed: its device list is fetched again. */
    public void onGroupChanged() {
        // Both steps are needed: the flag empties the in-memory list on the next addDevice, and
        // time 0 marks the list for fetching again.
        DeviceListManager.getInstance(context).setRefreshNeeded(true);
        SharedPreferenceHelper.setDeviceListTime(context, 0L);
    }
}
