// Stand-in for a library's internal registry, named by the compile-only PrintTask kind 7.
package connection;

public abstract class ConnectionRegistry {
    public Object active;
    public Object waiting;
    public Object slots;

    public abstract void advance(ConnectionTask task);
}
