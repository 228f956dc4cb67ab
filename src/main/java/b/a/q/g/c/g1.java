package b.a.q.g.c;

import b.a.q.g.c.y1.a_2;

/** Moves the group's rules to the cloud: their version, and the rules DB when there is one. */
public class g1 extends CloudRequest {
    public g1(String groupId, String version, a_2 listener, byte[] rulesDb) {
        super("POST", "/rules/" + groupId + "/transition?version=" + version, rulesDb == null ? new byte[0] : rulesDb, listener);
    }
}
