package b.a.p;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import b.a.f.a.c_2;
import b.a.q.g.h.ErrorLogger;
import b.a.q.t.b_2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes the rules DB: a DB fetched from the cloud, or the version of the one held. */
public class o {

    /** Stores the fetched DB as the rules DB; its version. */
    public String g(byte[] rulesDb, Context context) {
        File file = b_2.rulesDb();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), rulesDb);
        } catch (IOException e) {
            ErrorLogger.logError("o", "Can't store the rules DB", e);
        }
        return c_2.f0(context).n0(context);
    }

    /** Sets the rules DB's version (its user_version), making the DB when there is none. */
    public void h(String version) {
        File file = b_2.rulesDb();
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.setVersion(Integer.parseInt(version));
        } finally {
            db.close();
        }
    }
}
