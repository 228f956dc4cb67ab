/*
 * POSTs the raw rules DB bytes to the path the download uses; CloudClient recognises this type as
 * the DB upload.
 */
package b.a.q.g.c;

import b.a.q.g.c.y1.CloudRequestListener;

/** Uploads the group's rules DB, which carries its version. */
public class SendDbFileRequest extends CloudRequest {
    public SendDbFileRequest(String groupId, CloudRequestListener listener, byte[] rulesDb) {
        super("POST", "/rules/" + groupId + "/db", rulesDb, listener);
    }
}
