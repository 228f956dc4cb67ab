/*
 * Builds the {code, message} JSON used by HttpRequestManager's error calls; any other code gets
 * "HTTP error" followed by the number.
 */
package b.a.q.g.h;

import org.json.JSONException;
import org.json.JSONObject;

/** The error payload for an error code: 0 a request the app could not send, -1 no answer. */
public class ErrorPayload {

    public static JSONObject forCode(int code) {
        try {
            return new JSONObject().put("code", code)
                    .put("message", code == 0 ? "Invalid request" : code == -1 ? "No answer from the network" : "HTTP error " + code);
        } catch (JSONException e) {
            // If building the object fails, the caller gets an empty object instead of an
            // exception.
            return new JSONObject();
        }
    }
}
