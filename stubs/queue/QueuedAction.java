// Stand-in for a library's internal queued action, named by the compile-only DispatchTask kind 1.
package queue;

public class QueuedAction {
    public Runnable action;
}
