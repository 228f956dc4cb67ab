package b.a.f.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import b.a.p.o;
import b.a.q.t.b_2;

import java.io.File;

/** Reads the rules DB the phone holds. */
public class c_2 {

    private static final c_2 INSTANCE = new c_2();

    public static c_2 f0(Context context) {
        return INSTANCE;
    }

    /** The held rules DB's version, "0" when there is none. */
    public String n0(Context context) {
        File file = b_2.rulesDb();
        if (!file.exists()) {
            return "0";
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return String.valueOf(db.getVersion());
        } finally {
            db.close();
        }
    }

    /** The writer of the rules DB. */
    public o c() {
        return new o();
    }
}
