/*
 * Handles Bluetooth broadcasts for the activity in one of two modes fixed at construction. Mode 0
 * watches adapter state changes and dropped links, and it closes the activity's socket when the
 * adapter is no longer on or when the dropped device matches activity.connectedAddress. Any other
 * mode stores each found device in activity.foundDevices under its address and ends the scan when
 * discovery finishes. The receiver keeps no state of its own, so every effect goes through the
 * activity.
 */
package app.printing;

import runtime.Preconditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taltavik.park_access_tickets.MainActivity;

/**
 * Closes the printer socket when Bluetooth is turned off or the printer link drops, and collects
 * devices found during a discovery scan.
 */
public final class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * 0 selects the connection-watch branch; any other value selects the discovery branch.
     */
    public final int mode;
    public final MainActivity activity;

    public BluetoothEventReceiver(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // A null intent gives a null action here instead of throwing.
                String action = intent != null ? intent.getAction() : null;
                if (Preconditions.areEqual(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra defaults to STATE_OFF, so it is treated as off and the
                    // socket is closed.
                    int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                    // Every state but ON closes the socket, including the TURNING_ON and
                    // TURNING_OFF transitions.
                    if (state != BluetoothAdapter.STATE_ON) {
                        activity.closeSocket();
                    }
                } else if (Preconditions.areEqual(action, BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    BluetoothDevice disconnected;
                    try {
                        // TIRAMISU and later use the typed read; older releases use the untyped
                        // read and check the type by hand, leaving null for anything else.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            disconnected = ApiCompat.getBluetoothDevice(intent);
                        } else {
                            Object extra =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            disconnected =
                                extra instanceof BluetoothDevice ? (BluetoothDevice) extra : null;
                        }

                        // Only the drop of the printer's own link closes the socket; disconnects
                        // of other devices are ignored.
                        if (Preconditions.areEqual(
                            disconnected != null ? disconnected.getAddress() : null, activity.connectedAddress)) {
                            activity.closeSocket();
                        }
                    } catch (SecurityException ignored) {
                        // When reading the address is refused for lack of permission, the dropped
                        // device can't be checked, so the socket is closed anyway.
                        activity.closeSocket();
                    }
                }
                break;
            }
            default: {
                String action = intent != null ? intent.getAction() : null;
                if (Preconditions.areEqual(action, BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice discovered;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        discovered = ApiCompat.getBluetoothDevice(intent);
                    } else {
                        Object extra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        discovered =
                            extra instanceof BluetoothDevice ? (BluetoothDevice) extra : null;
                    }

                    // A null device is skipped; a repeated find of the same address replaces the
                    // earlier entry.
                    if (discovered != null) {
                        try {
                            // A SecurityException here drops only this device, and the scan goes
                            // on.
                            activity.foundDevices.put(discovered.getAddress(), MainActivity.deviceToMap(discovered));
                        } catch (SecurityException ignored) {
                        }
                    }
                } else if (Preconditions.areEqual(action, BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // Makes the same finishScan(null) call that ActivityAction makes for every
                    // kind other than 0.
                    activity.finishScan(null);
                }
                break;
            }
        }
    }
}
