/*
 * Holds what one cloud call needs: the HTTP method, a path that CloudClient prefixes with the base
 * URL, an optional body, and the listener told of the result.
 */
package b.a.q.g.c;

import b.a.q.g.c.y1.CloudRequestListener;

/** A request to the cloud: its method, its path under the cloud's base URL, its body. */
public class CloudRequest {

    public final String method;
    public final String path;
    public final byte[] body;
    public final CloudRequestListener listener;

    public CloudRequest(String method, String path, byte[] body, CloudRequestListener listener) {
        this.method = method;
        this.path = path;
        this.body = body;
        this.listener = listener;
    }
}
