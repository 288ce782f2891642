// Stand-in for the Flutter engine's key-event response callback.
package ui;

public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
