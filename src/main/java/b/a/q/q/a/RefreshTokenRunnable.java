/*
 * Refreshes the stored session's tokens. run copies the account info, adds the session's refresh
 * token to the copy and posts it to /auth/token, passing itself as the request's listener. When
 * the reply arrives, onRequestComplete merges its fields into the stored session, saves the result
 * and answers the callback with it. Every failure path answers the callback with an error message
 * instead.
 */
package b.a.q.q.a;

import android.content.Context;

import b.a.q.g.c.CloudRequest;
import b.a.q.g.c.y1.CloudRequestListener;
import b.a.q.g.h.SharedPreferenceHelper;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** Refreshes the stored session's token at the cloud's sign-in, stores the new session, answers. */
public class RefreshTokenRunnable implements Runnable, CloudRequestListener {

    private final SharedPreferenceHelper preferences;
    private final JSONObject accountInfo;
    private final CallbackContext callbackContext;

    public RefreshTokenRunnable(Context context, JSONObject accountInfo, CallbackContext callbackContext) {
        this.preferences = new SharedPreferenceHelper(context);
        this.accountInfo = accountInfo;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        JSONObject session = preferences.getSession();
        // optString gives "" for a missing key, so a session with no refresh token fails here the
        // same way as an empty one, and no request is sent.
        if (session == null || session.optString("refresh_token").isEmpty()) {
            callbackContext.error("{message:'No session to refresh'}");
            return;
        }
        try {
            // The copy is built from the string form, so adding refresh_token never changes the
            // caller's accountInfo.
            JSONObject body = new JSONObject(accountInfo.toString()).put("refresh_token", session.getString("refresh_token"));
            new CloudClient.RequestTask(new CloudRequest("POST", "/auth/token", body.toString().getBytes(StandardCharsets.UTF_8), this)).execute();
        } catch (JSONException e) {
            callbackContext.error("{message:'Exception trying to refresh token'}");
        }
    }

    @Override
    public void onRequestComplete(boolean success, int statusCode, byte[] body) {
        // The session is read again at completion instead of being kept from run, so a session
        // removed in the meantime ends in the error branch below.
        JSONObject session = preferences.getSession();
        try {
            if (!success || session == null) {
                callbackContext.error("{message:'Token refresh failed: " + statusCode + "'}");
                return;
            }
            JSONObject tokens = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Reply fields overwrite fields of the same name and leave the others in place:
            // session {access_token:a1, refresh_token:r1} with reply {access_token:a2} becomes
            // {access_token:a2, refresh_token:r1}.
            for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
                String key = keys.next();
                session.put(key, tokens.get(key));
            }
            preferences.setSession(session.toString());
            callbackContext.success(session);
        } catch (JSONException e) {
            callbackContext.error("{message:'Exception trying to refresh token'}");
        }
    }
}
