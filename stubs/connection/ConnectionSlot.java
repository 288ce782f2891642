// Stand-in for a library's internal slot, named by the compile-only PrintTask kinds 6 and 7.
package connection;

public abstract class ConnectionSlot {
    public Runnable onAcquired;
    public Call call;

    public abstract Object key();

    public static class Call {
        public Object owner;
    }
}
