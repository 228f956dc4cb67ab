package b.a.q.g.c;

import b.a.q.g.c.y1.a_2;

/** Fetches the group's rules DB: 200 with it, 204 when the group has none. */
public class o1 extends CloudRequest {
    public o1(String groupId, a_2 listener) {
        super("GET", "/rules/" + groupId + "/db", null, listener);
    }
}
