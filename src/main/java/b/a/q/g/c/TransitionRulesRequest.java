/*
 * POST with the version as a query parameter. A null DB becomes an empty body, so a body is always
 * sent.
 */
package b.a.q.g.c;

import b.a.q.g.c.y1.CloudRequestListener;

/** Moves the group's rules to the cloud: their version, and the rules DB when there is one. */
public class TransitionRulesRequest extends CloudRequest {
    public TransitionRulesRequest(String groupId, String version, CloudRequestListener listener, byte[] rulesDb) {
        super("POST", "/rules/" + groupId + "/transition?version=" + version, rulesDb == null ? new byte[0] : rulesDb, listener);
    }
}
