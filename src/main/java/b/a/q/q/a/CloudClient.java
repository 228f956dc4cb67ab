/*
 * Sends HTTP requests with HttpURLConnection and writes the answer body into a buffer the caller
 * supplies. RequestTask runs a CloudRequest on TaskExecutor, turns failure codes into events for
 * DeviceListManager's listeners, then calls the request's own listener. HttpRequestManager calls
 * send directly with its own headers.
 */
package b.a.q.q.a;

import b.a.e.AppController;
import b.a.q.g.c.CloudRequest;
import b.a.q.g.c.SendDbFileRequest;
import b.a.q.g.d.DeviceListManager;
import b.a.q.g.h.OperationTracker;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.u.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/** Sends requests to the cloud, whose base URL is the setting cloud.url. */
public class CloudClient {

    /**
     * A JVM system property read on every send. When it is missing, a relative path becomes a URL
     * starting with "null" and send returns -1.
     */
    public static final String CLOUD_URL_SETTING = "cloud.url";

    /** Runs one request off the calling thread and tells its listener once. */
    public static class RequestTask {

        private final CloudRequest request;

        public RequestTask(CloudRequest request) {
            this.request = request;
        }

        public void execute() {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only a DB upload marks the tracker busy, so other code can see that an
                    // upload is in progress.
                    boolean upload = request instanceof SendDbFileRequest;
                    if (upload) {
                        OperationTracker.getInstance().set(OperationTracker.RULES_DB_UPLOAD, true);
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    int statusCode = send(request.method, request.path, null, request.body, 30000, true, answer);
                    OperationTracker.getInstance().set(OperationTracker.RULES_DB_UPLOAD, false);
                    // For example, 401 becomes SESSION_EXPIRED and 503 becomes CLOUD_UNAVAILABLE,
                    // while other codes raise no event. Listeners hear the event before the
                    // request's own listener is called.
                    String event = statusCode == -1 ? "NETWORK_ERROR" : statusCode == 401 ? "SESSION_EXPIRED"
                            : statusCode == 403 ? "ACCOUNT_NOT_VERIFIED" : statusCode >= 500 ? "CLOUD_UNAVAILABLE" : null;
                    if (event != null) {
                        DeviceListManager.getInstance(AppController.getContext()).notifyListeners(event, null, null);
                    }
                    // Success means exactly 200, so a 204 from GetDbFileRequest arrives as false
                    // together with its code.
                    request.listener.onRequestComplete(statusCode == 200, statusCode, answer.toByteArray());
                }
            });
        }
    }

    /**
     * Sends a request: a path is taken under the cloud's base URL, withSession adds the stored
     * session's token. The status code, -1 when there was no answer; the body goes to answer.
     */
    public static int send(String method, String url, JSONObject headers, byte[] body, int timeoutMillis,
            boolean withSession, ByteArrayOutputStream answer) {
        try {
            // Only a path starting with / gets the base URL; a full URL from HttpRequestManager is
            // used as it is.
            if (url.startsWith("/")) {
                url = System.getProperty(CLOUD_URL_SETTING) + url;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // With no session there is no Authorization header; a session without access_token
            // sends "Bearer " with nothing after it.
            JSONObject session = withSession ? new SharedPreferenceHelper(AppController.getContext()).getSession() : null;
            if (session != null) {
                connection.setRequestProperty("Authorization", "Bearer " + session.optString("access_token"));
            }
            // Caller headers are set after Authorization, so a caller header named Authorization
            // replaces the token.
            for (Iterator<String> names = headers == null ? null : headers.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                connection.setRequestProperty(name, headers.optString(name));
            }
            // A null body sends nothing, while an empty array still sends an empty body.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            // Statuses below 400 read the normal stream and others the error stream, which can be
            // null when the server sent no body.
            try (InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(answer);
                }
            }
            return statusCode;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
