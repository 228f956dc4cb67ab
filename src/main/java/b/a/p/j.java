package b.a.p;

import android.content.Context;

import b.a.q.t.b_2;

import java.io.File;

/** The account's data on the phone. */
public class j {

    public j(Context context) {
    }

    /** Deletes the account's rules folder. */
    public void A() {
        delete(new File(b_2.o()));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
