/*
 * Lets the web page send HTTP requests through the native HttpRequestManager and receive the
 * answers asynchronously. execute stores the Cordova callback in a static map under its callback
 * id, registers this plugin as the manager's listener, and passes the same id along with the
 * request. When the manager later calls success or error with that id, the matching callback is
 * answered and removed from the map. An id that is not in the map is ignored.
 */
package com.soldelor.cordova.plugin;

import android.util.Log;

import b.a.p.Logger;
import b.a.q.g.c.x1.HttpRequestManager;
import b.a.q.g.h.ErrorPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches responses from the HttpRequestManager.ResponseListener to pending Cordova callbacks by
 * callback id; each entry is removed once its callback has been answered.
 */
public class HttpWrapperPlugin extends CordovaPlugin implements HttpRequestManager.ResponseListener {

    private static final String TAG = HttpWrapperPlugin.class.getSimpleName();

    private static final String ACTION_SEND_REQUEST = "sendRequest";
    /**
     * This is static and is replaced on every execute and on initialisation, so the most recent
     * plugin instance is the listener.
     */
    private static HttpRequestManager.ResponseListener self;
    /**
     * The map holds pending callbacks keyed by Cordova callback id; it is a ConcurrentHashMap
     * because worker threads add entries while listener calls remove them.
     */
    private static Map<String, CallbackContext> requestContextDataSet;

    @Override
    public void error(int errorCode, String requestId) {
        // An id that is null or no longer pending is ignored, so each callback gets at most one
        // result even if several responses report the same id.
        if (requestId != null && requestContextDataSet.containsKey(requestId)) {
            CallbackContext callbackContext = requestContextDataSet.get(requestId);
            if (callbackContext != null) {
                callbackContext.error(errorCode);
                requestContextDataSet.remove(requestId);
            }
        }
    }

    @Override
    public void error(JSONObject errorObject, String requestId) {
        if (requestId != null && requestContextDataSet.containsKey(requestId)) {
            CallbackContext callbackContext = requestContextDataSet.get(requestId);
            if (callbackContext != null) {
                callbackContext.error(errorObject);
                requestContextDataSet.remove(requestId);
            }
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        //Initialize requestContextDataSet
        if (requestContextDataSet == null) {
            requestContextDataSet = new ConcurrentHashMap<>();
        }
        self = this;

        if (ACTION_SEND_REQUEST.equals(action)) {

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "Send Request:"+args.toString());
                    try {
                        // The entry is stored before the request is sent, so even a response that
                        // arrives quickly finds its callback.
                        requestContextDataSet.put(callbackContext.getCallbackId(), callbackContext);
                        HttpRequestManager.getInstance(cordova.getActivity()).setListener(self);
                        // Positions in args: 0 any value, 1 string, 2 array, 3 an integer given as
                        // a string, 4 string, 5 a boolean string where only "true" in any case
                        // counts as true, 6 object.
                        HttpRequestManager.sendRequest(args.get(0), args.getString(1), args.getJSONArray(2), Integer.parseInt(args.getString(3)), args.getString(4), Boolean.parseBoolean(args.getString(5)), args.getJSONObject(6), callbackContext.getCallbackId());
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                        // On a JSON error the pending entry is dropped before the error is sent,
                        // so no later response can reach this callback.
                        requestContextDataSet.remove(callbackContext.getCallbackId());
                        callbackContext.error(ErrorPayload.forCode(0));
                    }
                }
            });

            return true;
        }
        // For an unknown action the page gets the code-0 error payload, and Cordova also sees
        // false.
        callbackContext.error(ErrorPayload.forCode(0));
        return false;
    }

    @Override
    protected void pluginInitialize() {
        //Initialize requestContextDataSet
        requestContextDataSet = new ConcurrentHashMap<>();
        self = this;
    }

    @Override
    public void success(String requestId) {
        if (requestId != null && requestContextDataSet.containsKey(requestId)) {
            CallbackContext callbackContext = requestContextDataSet.get(requestId);
            if (callbackContext != null) {
                callbackContext.success();
                requestContextDataSet.remove(requestId);
            }
        }
    }

    @Override
    public void success(JSONObject returnObject, String requestId) {
        if (requestId != null && requestContextDataSet.containsKey(requestId)) {
            CallbackContext callbackContext = requestContextDataSet.get(requestId);
            if (callbackContext != null) {
                callbackContext.success(returnObject);
                requestContextDataSet.remove(requestId);
            }
        }
    }
}
