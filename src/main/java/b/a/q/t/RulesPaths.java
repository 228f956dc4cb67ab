/*
 * Builds the path of the "rules" folder under the app's files directory, and of the rules database
 * inside that folder's unzipped subfolder.
 */
package b.a.q.t;

import b.a.e.AppController;

import java.io.File;

/** Where the rules live: the folder, and the rules DB in it. */
public class RulesPaths {

    public static String getRulesFolder() {
        return new File(AppController.getContext().getFilesDir(), "rules").getPath();
    }

    public static File rulesDb() {
        return new File(getRulesFolder() + "/unzipped/pluginrules2.db");
    }
}
