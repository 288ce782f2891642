// Stand-in for the Flutter engine's key-event reply handler.
package channel;

public interface KeyEventListener {
    void handleResult(Object reply);
}
