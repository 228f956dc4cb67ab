/*
 * Reports whether the user has allowed the app's notifications, read from NotificationManager.
 */
package b.a.q.n.f;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationSettings {

    /** Whether the app's notifications are enabled, read without asking the user. */
    public static boolean areNotificationsEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
