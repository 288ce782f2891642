// Stand-in for the lifecycle library's registry, named by the compile-only DispatchTask kind 3.
package androidx.lifecycle;

/**
 * An interface with only handleLifecycleEvent; in androidx, LifecycleRegistry is a class that
 * extends Lifecycle.
 */
public interface LifecycleRegistry {
    void handleLifecycleEvent(Lifecycle.Event event);
}
