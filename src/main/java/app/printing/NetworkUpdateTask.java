/*
 * Sends the activity's current network status to a stream subscriber, skipping it when it equals
 * the last status sent. The shared NetworkListener carries that last status from one run to the
 * next, so every task for one subscriber must be given the same NetworkListener for the skip to
 * work.
 */
package app.printing;

import channel.ConnectivityListener;
import runtime.NetworkListener;

import com.taltavik.park_access_tickets.MainActivity;

import java.util.Objects;

public final class NetworkUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final NetworkListener listener;
    public final ConnectivityListener connectivityCallback;

    public NetworkUpdateTask(
        MainActivity activity,
        NetworkListener listener,
        ConnectivityListener connectivityCallback,
        int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = listener;
        this.connectivityCallback = connectivityCallback;
    }

    @Override
    public final void run() {
        // Only a status that differs from the last one sent reaches the Flutter side; the first
        // one always does.
        Boolean status = activity.getNetworkStatus();
        // Objects.equals counts two nulls as equal, so a null status that follows a null is
        // skipped too.
        if (listener.sent && Objects.equals(listener.status, status)) {
            return;
        }
        listener.sent = true;
        listener.status = status;
        connectivityCallback.success(status);
    }
}
