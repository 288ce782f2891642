// Stand-in for the Flutter engine's stream handler: the Dart side listens and cancels.
package channel;

public interface StreamHandler {
    void onListen(Object arguments, ConnectivityListener events);

    void onCancel(Object arguments);
}
