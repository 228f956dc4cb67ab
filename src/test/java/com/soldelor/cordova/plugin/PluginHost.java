/*
 * Runs the project's Cordova plugins under Robolectric the way a live app would. The constructor
 * clears app-wide singletons, builds an activity and a Cordova web view from plugin.xml, and
 * points the app's cloud and SSDP settings at local loopback servers. Tests then set up the phone
 * with wifi, pref, device and finger, and run actions with call. call hands each action to the
 * PluginManager and polls until a result, a biometric prompt or a started activity appears.
 * Results and evaluated scripts are captured by overriding sendPluginResult and
 * evaluateJavascript, into collections that accept writes from any thread. Only the constructor
 * resets the shared static state, so each test should build a new host.
 */
package com.soldelor.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Xml;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;

import b.a.k.b.LocalDiscoveryManager;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.q.a.CloudClient;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

import standin.CloudStandIn;
import standin.DeviceStandIn;

/**
 * Does what a Cordova app does with the plugins: reads plugin.xml's features, builds the web view
 * on an activity, and runs the plugins' actions through the PluginManager, as the JavaScript
 * bridge does. It keeps the results each callback gets and the JavaScript the plugins run.
 */
public class PluginHost {

    /**
     * The upper bound for await's polling: an action that never answers makes call return null
     * after about 30 s instead of blocking the test forever.
     */
    public static final long CALL_TIMEOUT_MILLIS = 30000;

    public final AppCompatActivity activity;
    public final CordovaWebViewImpl webView;
    /**
     * Filled only by the evaluateJavascript override built in the constructor, in the order the
     * plugins ran the scripts.
     */
    public final List<String> javascript = new CopyOnWriteArrayList<>();
    /**
     * Filled only by device(), in start order; it starts empty for every host.
     */
    public final List<DeviceStandIn> devices = new ArrayList<>();
    public final CloudStandIn cloud = new CloudStandIn();
    /** Each callback's results, in the order they came. */
    public final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * Counter shared by call and callback, so every generated id is unique within one host: a
     * first call to service "Net" gets "Net1", and a following callback() gets "run2".
     */
    private int callbackNumber;
    /** The callback id of the last call. */
    public String lastCallbackId;

    /** The classes whose static instance belongs to one app; each test is a new app. */
    private static final String[] SINGLETONS = {"b.a.e.AppController", "b.a.k.b.LocalDiscoveryManager", "b.a.q.g.d.DeviceListManager", "b.a.q.m.AccountStateManager", "b.a.q.g.c.x1.HttpRequestManager",
            "b.a.k.e.DeviceSetupManager", "b.a.f.a.UpnpDeviceSetup"};

    public PluginHost() throws Exception {
        // Sets each listed class's static field named instance to null, so no instance survives
        // from an earlier host; a class or field that does not exist throws out of the
        // constructor.
        for (String singleton : SINGLETONS) {
            Field instance = Class.forName(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Stops device servers left by earlier hosts and restarts their numbering before this host
        // starts any.
        DeviceStandIn.stopAll();
        // Drops any prompt left open by an earlier host; otherwise await would see it and stop
        // before a result arrives.
        ShadowBiometricPrompt.reset();
        // setup() takes the activity through create, start and resume, so plugins get an activity
        // that is already running.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so tests must run from the folder that
        // holds plugin.xml; if the file is missing, FileNotFoundException leaves the constructor.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // The subclass records each script and then calls super, so the engine still runs it as
        // usual.
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, parser.getPreferences()) {
            @Override
            public void evaluateJavascript(String js, ValueCallback<String> callback) {
                javascript.add(js);
                super.evaluateJavascript(js, callback);
            }
        };
        // Because super is never called, results go only into the results map and never reach the
        // page; repeated results on a kept callback are appended to the same list.
        webView = new CordovaWebViewImpl(engine) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, id -> new CopyOnWriteArrayList<>()).add(result);
            }
        };
        // init creates the PluginManager from plugin.xml's entries, and call later uses it, so
        // init must run before any call.
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
        // Sends the app's cloud requests to the local HTTP server, which listens on a random
        // loopback port.
        System.setProperty(CloudClient.CLOUD_URL_SETTING, cloud.url());
        // Each host starts with no active network until a test calls wifi with an SSID.
        wifi("none");
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /** The phone's network: a Wi-Fi SSID, or "none". */
    public void wifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Only the exact string "none" means no network; any other string connects to Wi-Fi with
        // that SSID.
        if ("none".equals(ssid)) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } else {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Android reports an SSID inside double quotes, so wifi("HomeNetwork") stores it with
            // quotes around it.
            shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        }
        // For "none" a new WifiInfo with no SSID replaces any earlier connection info.
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /** Starts a device stand-in, and points the SSDP setting at the stand-ins. */
    public DeviceStandIn device(String model, String name) throws Exception {
        DeviceStandIn device = DeviceStandIn.start(model, name);
        devices.add(device);
        // ssdpAddress reads the socket that the first start opens, so this property can be set
        // only after a device exists.
        System.setProperty(LocalDiscoveryManager.SSDP_ADDRESS_SETTING, DeviceStandIn.ssdpAddress());
        return device;
    }

    /** An app preference, as an earlier login or setup leaves it: true/false stored as booleans. */
    public void pref(String key, String value) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(SharedPreferenceHelper.PREFERENCES_NAME,
                Context.MODE_PRIVATE).edit();
        // Only the exact strings "true" and "false" become booleans; "TRUE" or "1" is stored as a
        // string.
        if ("true".equals(value) || "false".equals(value)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously, so plugin code can read the value as soon as pref returns.
        editor.commit();
    }

    /**
     * Runs an action as the JavaScript bridge does; its first result, or null when none came in
     * time, or before a biometric prompt or another activity opened.
     */
    public PluginResult call(String service, String action, String jsonArgs) {
        String callbackId = service + (++callbackNumber);
        lastCallbackId = callbackId;
        // The plugin may answer during exec or later from a posted task; either way the result
        // lands in results, where await looks for it.
        webView.getPluginManager().exec(service, action, callbackId, jsonArgs);
        return await(callbackId);
    }

    /** A callback for a runnable the app's code starts itself. */
    public CallbackContext callback() {
        // Because the counter is shared, this id never collides with a call id; results sent
        // through this context are stored under it like any other.
        return new CallbackContext("run" + (++callbackNumber), webView);
    }

    /** The first result of that callback, waiting for it while the UI thread runs its tasks. */
    public PluginResult await(CallbackContext callback) {
        return await(callback.getCallbackId());
    }

    private PluginResult await(String callbackId) {
        long end = System.currentTimeMillis() + CALL_TIMEOUT_MILLIS;
        // Polls every 20 ms. The wait ends when a result for this id exists, a biometric prompt is
        // open, an activity start is queued, or the timeout passes. In the last three cases it
        // returns null unless a result also arrived.
        while (!results.containsKey(callbackId) && ShadowBiometricPrompt.getCurrentPrompt() == null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end) {
            pause(20);
        }
        // One last idle lets tasks posted just before the loop ended run before the map is read.
        pause(0);
        List<PluginResult> got = results.get(callbackId);
        // Only the first result is returned; later ones on a kept callback stay in results for the
        // test to read.
        return got == null ? null : got.get(0);
    }

    /** Lets the UI thread run what the plugins post to it, for the given time. */
    public void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                // Sleeps at most 10 ms a round, and 0 ms when millis is 0, so pause(0) just idles
                // the looper twice without waiting.
                Thread.sleep(Math.min(10, millis));
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the time is up.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A final idle so tasks posted during the last sleep are not left waiting in the queue.
        ShadowLooper.idleMainLooper();
    }

    /** The fingerprint sensor: "ok" or "fail" answers the open prompt, "none" takes the sensor away. */
    public void finger(String answer) {
        // "ok" and "fail" answer the open session; the reset below then clears it, so a later
        // await does not stop on an old prompt.
        if ("ok".equals(answer)) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if ("fail".equals(answer)) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        }
        // Every other answer, not only "none", turns the sensor off for the rest of this host's
        // life.
        if ("ok".equals(answer) || "fail".equals(answer)) {
            ShadowBiometricPrompt.reset();
        } else {
            ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        }
    }

    /** The next activity the plugins started, or null. */
    public Intent startedActivity() {
        // Unlike the peek in await, this call removes the intent from the queue, so repeated calls
        // walk through started activities, and await stops ending early once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String describe(PluginResult result) {
        // StatusMessages is indexed by the status int; a null result becomes "no result", for
        // readable assertion messages.
        return result == null ? "no result" : PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
    }
}
