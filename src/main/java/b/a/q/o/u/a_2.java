package b.a.q.o.u;

/** The rules DB as the upload sees it. */
public interface a_2 {

    /** The rules DB's path. */
    String o();

    /** The data to upload for the DB at that path. */
    byte[] j(String path);

    /** After a failed upload. */
    void s();
}
