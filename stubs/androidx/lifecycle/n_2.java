// Stand-in for a lifecycle library's internal registry, named by the compile-only DispatchTask kind 3.
package androidx.lifecycle;

public interface n_2 {
    void c(f_2 event);
}
