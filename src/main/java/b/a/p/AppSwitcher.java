/*
 * Sends the user to another app by opening the URL in the first JSON argument with a view intent.
 */
package b.a.p;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

public class AppSwitcher {

    /** Hands the user back to the other app, at the URL the first argument gives. */
    public static void returnToApp(Context context, JSONArray args) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.optString(0)));
        // Starting an activity from a context that is not an activity needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
