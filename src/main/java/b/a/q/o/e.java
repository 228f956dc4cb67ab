package b.a.q.o;

import b.a.e.AppController;
import b.a.f.a.c_2;

/** The rules manager: gives the rules DB. */
public class e {

    private static final e INSTANCE = new e();

    public static e d() {
        return INSTANCE;
    }

    public c_2 a() {
        return c_2.f0(AppController.getContext());
    }
}
