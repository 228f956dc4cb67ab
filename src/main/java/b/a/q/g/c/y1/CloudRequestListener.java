/*
 * Callback from CloudClient.RequestTask, called on its background thread.
 */
package b.a.q.g.c.y1;

/** Told once when a cloud request ends; statusCode -1 when the cloud gave no answer. */
public interface CloudRequestListener {
    void onRequestComplete(boolean success, int statusCode, byte[] body);
}
