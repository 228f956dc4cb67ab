package b.a.q.g.h;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which operations are under way; c is the upload of the rules DB. */
public class h {

    public static final String c = "rulesDbUpload";
    private static final h INSTANCE = new h();
    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    public static h a() {
        return INSTANCE;
    }

    public boolean b(String operation) {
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
