package b.a.q.o.u.e;

import b.a.e.AppController;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.g.h.r;
import b.a.q.t.b_2;

public class a_2 implements b.a.q.o.u.a_2 {

    public static final String KEY_UPLOAD_PENDING = "rules_db_upload_pending";

    @Override
    public String o() {
        return b_2.rulesDb().getPath();
    }

    @Override
    public byte[] j(String path) {
        return r.c(path);
    }

    /** Records that the held rules DB still has to reach the cloud. */
    @Override
    public void s() {
        AppController.getContext().getSharedPreferences(SharedPreferenceHelper.PREFERENCES_NAME, 0).edit()
                .putBoolean(KEY_UPLOAD_PENDING, true).apply();
    }
}
