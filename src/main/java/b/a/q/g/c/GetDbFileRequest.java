/*
 * A GET with no body for the group's rules DB at /rules/{groupId}/db, using the group id exactly
 * as given.
 */
package b.a.q.g.c;

import b.a.q.g.c.y1.CloudRequestListener;

/** Fetches the group's rules DB: 200 with it, 204 when the group has none. */
public class GetDbFileRequest extends CloudRequest {
    public GetDbFileRequest(String groupId, CloudRequestListener listener) {
        super("GET", "/rules/" + groupId + "/db", null, listener);
    }
}
