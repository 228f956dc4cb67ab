/*
 * Stand-in for AppCompat's activity (androidx.appcompat.app.AppCompatActivity), under the shrunk
 * name the plugins cast to; AppCompat is not served here. The host gives the plugins an activity of
 * this type.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class d extends Activity {
}
