/*
 * Stand-in for AppCompat's activity, which the biometric plugin casts to; AppCompat is not served
 * here. The host gives the plugins an activity of this type.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, unlike AppCompat's, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
