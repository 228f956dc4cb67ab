/*
 * Keeps one application context for the whole process, set by the first getInstance call, so
 * static helpers can reach preferences and system services without a context of their own. It also
 * passes JavaScript back to a Cordova web view on the main thread.
 */
package b.a.e;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;

/**
 * Holds the application context for the classes that have none of their own, and runs the
 * plugins' JavaScript callbacks in their web view.
 */
public class AppController {

    private static AppController instance;
    private final Context context;

    private AppController(Context context) {
        // Only the application context is kept, so holding it in a static field does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppController getInstance(Context context) {
        // The first caller's context wins, and later calls ignore their argument.
        if (instance == null) {
            instance = new AppController(context);
        }
        return instance;
    }

    /** The application context of the controller that a plugin created. */
    public static Context getContext() {
        // Reads the field that getInstance fills in, so getInstance must have been called before
        // this.
        return instance.context;
    }

    /** Runs the JavaScript statement in the plugin's web view, on the UI thread. */
    public void sendJavascript(final CordovaWebView webView, final String js) {
        // Posted to the main looper because a WebView must be used on the UI thread; this method
        // returns before the script runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The null callback discards whatever value the script produces.
                webView.getEngine().evaluateJavascript(js, null);
            }
        });
    }
}
