// Stand-in for a library's internal queue, named by the compile-only DispatchTask kind 1 and PrintTask kind 7.
package connection;

import java.util.List;

public abstract class PrintQueue {
    public List<Object> pending;
    public Object running;

    public abstract boolean isHeld();
}
