// Stand-in for a library's internal task, named by the compile-only PrintTask kinds 6 and 7.
package connection;

public class ConnectionTask {
    public ConnectionSlot slot;
    public Runnable onRelease;
}
