/*
 * A singleton that hands out the RulesDb instance bound to the application context.
 */
package b.a.q.o;

import b.a.e.AppController;
import b.a.f.a.RulesDb;

/** The rules manager: gives the rules DB. */
public class RulesManager {

    private static final RulesManager INSTANCE = new RulesManager();

    public static RulesManager getInstance() {
        return INSTANCE;
    }

    public RulesDb getRulesDb() {
        return RulesDb.getInstance(AppController.getContext());
    }
}
