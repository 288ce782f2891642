// Stand-in for the lifecycle library's process owner, named by the compile-only DispatchTask kind 3.
package androidx.lifecycle;

/**
 * Only public fields, with no get() or lifecycle, unlike androidx, where ProcessLifecycleOwner is
 * a single instance reached through get().
 */
public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
