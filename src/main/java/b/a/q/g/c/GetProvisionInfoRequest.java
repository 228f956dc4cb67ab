/*
 * A GET with no body whose path ends with the MAC exactly as given, without URL encoding.
 */
package b.a.q.g.c;

import android.content.Context;

import b.a.q.g.c.y1.CloudRequestListener;

/** The provision status of the device with this MAC: {"status":"0|1|2|..."}. */
public class GetProvisionInfoRequest extends CloudRequest {
    public GetProvisionInfoRequest(Context context, String mac, CloudRequestListener listener) {
        super("GET", "/device/provision/" + mac, null, listener);
    }
}
