package b.a.q.m;

import android.content.Context;

import b.a.q.g.d.d;
import b.a.q.g.h.SharedPreferenceHelper;

/** The account's group and device list state. */
public class a_2 {

    private static a_2 instance;
    private final Context context;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized a_2 j(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    /** Logout: forgets the selected group. */
    public void m() {
        new SharedPreferenceHelper(context).n1("");
    }

    /** The selected group changed: its device list is fetched again. */
    public void q() {
        d.t0(context).V1(true);
        SharedPreferenceHelper.U0(context, 0L);
    }
}
