package b.a.q.g.c;

import b.a.q.g.c.y1.a_2;

/** Uploads the group's rules DB, which carries its version. */
public class q1 extends CloudRequest {
    public q1(String groupId, a_2 listener, byte[] rulesDb) {
        super("POST", "/rules/" + groupId + "/db", rulesDb, listener);
    }
}
