/*
 * Supplies the rules DB for upload from its local file, using the whole file as the payload.
 */
package b.a.q.o.u.e;

import android.content.Context;

import b.a.e.AppController;
import b.a.q.g.h.FileUtil;
import b.a.q.g.h.SharedPreferenceHelper;
import b.a.q.o.u.RulesUtils;
import b.a.q.t.RulesPaths;

public class LocalRulesUtils implements RulesUtils {

    public static final String KEY_UPLOAD_PENDING = "rules_db_upload_pending";

    @Override
    public String getRulesDbPath() {
        return RulesPaths.rulesDb().getPath();
    }

    @Override
    public byte[] getUploadData(String path) {
        // Null when the file cannot be read, because FileUtil logs the failure instead of
        // throwing.
        return FileUtil.readBytes(path);
    }

    /** Records that the held rules DB still has to reach the cloud. */
    @Override
    public void onUploadFailed() {
        // The pending flag is kept in the shared preferences file under its own key; nothing in
        // this class clears it.
        AppController.getContext().getSharedPreferences(SharedPreferenceHelper.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_UPLOAD_PENDING, true).apply();
    }
}
