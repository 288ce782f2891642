// Stand-in for a lifecycle library's internal owner, named by the compile-only DispatchTask kind 3.
package androidx.lifecycle;

public class s_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public n_2 f;
}
