package b.a.q.o.u;

/** The rules DB as the upload sees it. */
public interface RulesUtils {

    /** The rules DB's path. */
    String getRulesDbPath();

    /** The data to upload for the DB at that path. */
    byte[] getUploadData(String path);

    /** After a failed upload. */
    void onUploadFailed();
}
