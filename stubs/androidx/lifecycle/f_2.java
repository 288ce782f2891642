// Stand-in for a lifecycle library's internal event, named by the compile-only DispatchTask kind 3.
package androidx.lifecycle;

public enum f_2 {
    ON_PAUSE,
    ON_STOP
}
