/*
 * Writes the rules DB file at the path RulesPaths gives. It either replaces the file with bytes
 * fetched from the cloud and reads the version back through RulesDb, or stamps a version into the
 * SQLite header.
 */
package b.a.p;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import b.a.f.a.RulesDb;
import b.a.q.g.h.ErrorLogger;
import b.a.q.t.RulesPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Writes the rules DB: a DB fetched from the cloud, or the version of the one held. */
public class RulesDbWriter {

    /** Stores the fetched DB as the rules DB; its version. */
    public String storeDb(byte[] rulesDb, Context context) {
        File file = RulesPaths.rulesDb();
        try {
            file.getParentFile().mkdirs();
            // A write failure is only logged, so the version returned below is whatever RulesDb
            // reports for the file already there.
            Files.write(file.toPath(), rulesDb);
        } catch (IOException e) {
            ErrorLogger.logError("RulesDbWriter", "Can't store the rules DB", e);
        }
        return RulesDb.getInstance(context).getVersion(context);
    }

    /** Sets the rules DB's version (its user_version), making the DB when there is none. */
    public void setVersion(String version) {
        File file = RulesPaths.rulesDb();
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // A non-numeric version throws NumberFormatException before anything is written, and
            // the finally block still closes the DB.
            db.setVersion(Integer.parseInt(version));
        } finally {
            db.close();
        }
    }
}
