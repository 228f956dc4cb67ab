package b.a.q.g.c;

import b.a.q.g.c.y1.a_2;

/** A request to the cloud: its method, its path under the cloud's base URL, its body. */
public class CloudRequest {

    public final String method;
    public final String path;
    public final byte[] body;
    public final a_2 listener;

    public CloudRequest(String method, String path, byte[] body, a_2 listener) {
        this.method = method;
        this.path = path;
        this.body = body;
        this.listener = listener;
    }
}
