/*
 * Replays a script of host actions against a PluginHost, one line at a time. After each line it
 * prints only what is new since the previous line: started activities, callback results and
 * JavaScript sent to the web view. Those prints give the script's whole output.
 */
package com.soldelor.cordova.plugin;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the plugins in their host, on a script (-Dscript=FILE). Its lines:
 * wifi SSID|none, device MODEL NAME, pref KEY VALUE, call SERVICE ACTION JSON-ARGS, run CLASS,
 * wait SECONDS, finger ok|fail|none. It prints each callback's result and each JavaScript
 * statement the plugins send to the web view, and each activity they start. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * Index of the next JavaScript statement still to print.
     */
    private int printedJavascript;
    /**
     * Number of results already printed for each callback id, so each result is printed once.
     */
    private final Map<String, Integer> printedResults = new HashMap<>();

    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Splitting into at most four words keeps the JSON arguments of a call line whole even
            // when they contain spaces.
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "wifi":
                    host.wifi(words[1]);
                    break;
                case "device":
                    // device and pref lines are split again into three parts, so the name or value
                    // keeps its spaces, as in "device Socket Coffee maker".
                    host.device(words[1], line.trim().split("\\s+", 3)[2]);
                    break;
                case "pref":
                    host.pref(words[1], line.trim().split("\\s+", 3)[2]);
                    break;
                case "call":
                    // A null result means the answer is still to come, and it is printed after a
                    // later line once it arrives.
                    if (host.call(words[1], words[2], words.length > 3 ? words[3] : "[]") == null) {
                        System.out.println("  no result yet");
                    }
                    break;
                case "run":
                    CallbackContext callback = host.callback();
                    // The class is looked up by simple name in the runnable package and needs a
                    // (Context, CallbackContext) constructor, or the run fails with an exception.
                    Runnable runnable = (Runnable) Class.forName("com.soldelor.cordova.plugin.runnable." + words[1])
                            .getConstructor(android.content.Context.class, CallbackContext.class).newInstance(host.activity, callback);
                    new Thread(runnable).start();
                    host.await(callback);
                    break;
                case "wait":
                    // Seconds may be fractional: "1.5" pauses 1500 ms.
                    host.pause((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                case "finger":
                    host.finger(words[1]);
                    host.pause(200);
                    break;
                default:
                    System.out.println("  unknown line");
            }
            // Takes started intents until none is left, so each one is printed once.
            for (Intent intent = host.startedActivity(); intent != null; intent = host.startedActivity()) {
                System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString());
            }
            for (Map.Entry<String, List<PluginResult>> results : host.results.entrySet()) {
                for (int i = printedResults.getOrDefault(results.getKey(), 0); i < results.getValue().size(); i++) {
                    System.out.println("  " + results.getKey() + ": " + PluginHost.describe(results.getValue().get(i)));
                }
                printedResults.put(results.getKey(), results.getValue().size());
            }
            while (printedJavascript < host.javascript.size()) {
                System.out.println("  js: " + host.javascript.get(printedJavascript++));
            }
        }
    }
}
