package b.a.q.t;

import b.a.e.AppController;

import java.io.File;

/** Where the rules live: the folder, and the rules DB in it. */
public class b_2 {

    public static String o() {
        return new File(AppController.getContext().getFilesDir(), "rules").getPath();
    }

    public static File rulesDb() {
        return new File(o() + "/unzipped/pluginrules2.db");
    }
}
