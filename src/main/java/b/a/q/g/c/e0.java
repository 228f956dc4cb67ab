package b.a.q.g.c;

import android.content.Context;

import b.a.q.g.c.y1.a_2;

/** The provision status of the device with this MAC: {"status":"0|1|2|..."}. */
public class e0 extends CloudRequest {
    public e0(Context context, String mac, a_2 listener) {
        super("GET", "/device/provision/" + mac, null, listener);
    }
}
