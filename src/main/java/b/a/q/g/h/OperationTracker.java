/*
 * Keeps a process-wide set of operation names that are marked busy; set adds or removes a name and
 * isBusy looks it up.
 */
package b.a.q.g.h;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which operations are under way; c is the upload of the rules DB. */
public class OperationTracker {

    public static final String RULES_DB_UPLOAD = "rulesDbUpload";
    private static final OperationTracker INSTANCE = new OperationTracker();
    /**
     * A concurrent set, so background tasks and readers need no lock; marking a name busy twice
     * still leaves a single entry.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    public static OperationTracker getInstance() {
        return INSTANCE;
    }

    public boolean isBusy(String operation) {
        return busy.contains(operation);
    }

    public void set(String operation, boolean isBusy) {
        if (isBusy) {
            busy.add(operation);
        } else {
            busy.remove(operation);
        }
    }
}
