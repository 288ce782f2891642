/*
 * Runnable that makes one of two calls on the activity, chosen by kind: kind 0 closes the printer
 * socket, and any other kind ends the scan with a null argument.
 */
package app.printing;

import com.taltavik.park_access_tickets.MainActivity;

public final class ActivityAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.closeSocket();
                return;
            default:
                activity.finishScan(null);
        }
    }
}
