/*
 * Plain mutable fields that NetworkUpdateTask reads and overwrites on each run.
 */
package runtime;

/** The last network status sent to the Flutter side; nothing is sent before the first one. */
public final class NetworkListener {
    public boolean sent;
    public Boolean status;
}
