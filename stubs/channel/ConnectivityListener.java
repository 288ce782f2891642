// Stand-in for the Flutter engine's event sink of a stream channel.
package channel;

public interface ConnectivityListener {
    /**
     * Only success is declared; Flutter's EventSink also has error and endOfStream.
     */
    void success(Object event);
}
