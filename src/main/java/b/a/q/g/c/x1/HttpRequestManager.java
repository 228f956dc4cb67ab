/*
 * Carries the web view's HTTP requests. sendRequest merges the headers, sends through CloudClient
 * on a background thread, and turns the status and body into one of four listener calls keyed by
 * request id. The listener is held on the singleton and is called on that background thread.
 */
package b.a.q.g.c.x1;

import android.content.Context;

import b.a.q.g.h.ErrorPayload;
import b.a.q.q.a.CloudClient;
import b.a.q.u.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends the web view's HTTP requests and tells the listener each answer by request id. */
public class HttpRequestManager {

    /** Told of each answer: a JSON body or none, an error code or an error body. */
    public interface ResponseListener {
        void success(String requestId);

        void success(JSONObject body, String requestId);

        void error(int statusCode, String requestId);

        void error(JSONObject body, String requestId);
    }

    /**
     * Created lazily by getInstance; sendRequest reads it directly, so getInstance and setListener
     * must have run first.
     */
    private static HttpRequestManager instance;
    private ResponseListener listener;

    public static synchronized HttpRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the request in the background: headers are objects of name: value, a url that starts
     * with / goes to the cloud, withSession adds the session's token, body goes as contentType.
     */
    public static void sendRequest(final Object url, final String method, final JSONArray headers, final int timeoutSeconds,
            final String contentType, final boolean withSession, final JSONObject body, final String requestId) {
        // Read once when the request is queued, so a later setListener does not redirect this
        // request.
        final ResponseListener listener = instance.listener;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                JSONObject allHeaders = new JSONObject();
                try {
                    // Content-Type is put first so a Content-Type among the caller's headers
                    // replaces it. Later header objects overwrite earlier ones with the same name.
                    allHeaders.put("Content-Type", contentType);
                    for (int i = 0; i < headers.length(); i++) {
                        JSONObject header = headers.getJSONObject(i);
                        for (Iterator<String> names = header.keys(); names.hasNext(); ) {
                            String name = names.next();
                            allHeaders.put(name, header.get(name));
                        }
                    }
                } catch (JSONException ex) {
                    // A header entry that is not a JSON object reports code 0, and no request is
                    // sent.
                    listener.error(ErrorPayload.forCode(0), requestId);
                    return;
                }
                // A GET, or an empty JSON object, sends no body; otherwise the object's JSON text
                // is sent, whatever the content type.
                byte[] bytes = "GET".equalsIgnoreCase(method) || body.length() == 0 ? null : body.toString().getBytes(StandardCharsets.UTF_8);
                int statusCode = CloudClient.send(method, url.toString(), allHeaders, bytes, timeoutSeconds * 1000, withSession, answer);
                // Trimmed so a whitespace-only answer counts as empty; an answer that is not a
                // JSON object, such as an array, counts as no JSON.
                String text = new String(answer.toByteArray(), StandardCharsets.UTF_8).trim();
                JSONObject json = null;
                try {
                    json = text.isEmpty() ? null : new JSONObject(text);
                } catch (JSONException ex) {
                    json = null;
                }
                // Checked in this order: no answer (-1), then 400 and up with a JSON body or just
                // the code, then success with or without JSON. Any other status, 3xx included,
                // counts as success.
                if (statusCode == -1) {
                    listener.error(ErrorPayload.forCode(-1), requestId);
                } else if (statusCode >= 400) {
                    if (json != null) {
                        listener.error(json, requestId);
                    } else {
                        listener.error(statusCode, requestId);
                    }
                } else if (json != null) {
                    listener.success(json, requestId);
                } else {
                    listener.success(requestId);
                }
            }
        });
    }
}
