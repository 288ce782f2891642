// Stand-in for a Flutter engine internal, named by the compile-only DispatchTask default kind.
package io.flutter.plugin.platform;

public interface i_2 {
    void c(boolean value);
}
