/*
 * Turns network availability, loss and capability-change callbacks into one update. Each of them
 * posts a NetworkUpdateTask of kind 2 to the activity's main handler. The Network and capability
 * arguments are not passed on; the task receives only the activity and the two listeners.
 */
package app.printing;

import channel.ConnectivityListener;
import runtime.NetworkListener;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.taltavik.park_access_tickets.MainActivity;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final NetworkListener listener;
    public final ConnectivityListener connectivityCallback;

    public NetworkChangeCallback(
        MainActivity activity,
        NetworkListener listener,
        ConnectivityListener connectivityCallback) {
        this.activity = activity;
        this.listener = listener;
        this.connectivityCallback = connectivityCallback;
    }

    /**
     * Posting moves the work from the connectivity callback thread onto the main thread.
     */
    public final void postUpdate() {
        activity.mainHandler.post(
            new NetworkUpdateTask(activity, listener, connectivityCallback, 2));
    }

    @Override
    public final void onAvailable(Network network) {
        postUpdate();
    }

    @Override
    public final void onLost(Network network) {
        postUpdate();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Capability changes can fire repeatedly, and each one posts its own task.
        postUpdate();
    }
}
