/*
 * Reports the version of the rules SQLite database stored at RulesPaths.rulesDb, as text, and
 * hands out writers for that database.
 */
package b.a.f.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import b.a.p.RulesDbWriter;
import b.a.q.t.RulesPaths;

import java.io.File;

/** Reads the rules DB the phone holds. */
public class RulesDb {

    private static final RulesDb INSTANCE = new RulesDb();

    /**
     * Every caller shares the one eager instance, whatever context it passes.
     */
    public static RulesDb getInstance(Context context) {
        return INSTANCE;
    }

    /** The held rules DB's version, "0" when there is none. */
    public String getVersion(Context context) {
        File file = RulesPaths.rulesDb();
        if (!file.exists()) {
            // A missing file is reported as "0" without opening anything, because opening a
            // missing file read-only would fail.
            return "0";
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // SQLiteDatabase.getVersion reads the database's user_version; the finally block
            // closes the file even if that read throws.
            return String.valueOf(db.getVersion());
        } finally {
            db.close();
        }
    }

    /** The writer of the rules DB. */
    public RulesDbWriter getWriter() {
        // A new writer on every call, so no writer state is shared through this class.
        return new RulesDbWriter();
    }
}
