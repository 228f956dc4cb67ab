/*
 * Removes the account's rules folder from the phone by deleting its whole tree depth-first,
 * children before their folder, since a folder must be empty before it can be deleted.
 */
package b.a.p;

import android.content.Context;

import b.a.q.t.RulesPaths;

import java.io.File;

/** The account's data on the phone. */
public class AccountFiles {

    public AccountFiles(Context context) {
    }

    /** Deletes the account's rules folder. */
    public void deleteRules() {
        delete(new File(RulesPaths.getRulesFolder()));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // at that point.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, so a folder is already empty when it is deleted.
        file.delete();
    }
}
