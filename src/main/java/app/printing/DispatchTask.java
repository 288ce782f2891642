package app.printing;

import connection.PrintQueue;
import engine.EngineHolder;
import queue.QueuedAction;

import android.bluetooth.BluetoothSocket;

import androidx.lifecycle.n_2;
import androidx.lifecycle.s_2;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Close failures are ignored so a socket that is already broken cannot raise from
                // the cleanup.
                try { ((BluetoothSocket) target).close(); } catch (Exception ignored) {}
                return;
            case 1: {
                PrintQueue q = (PrintQueue) target;
                // Each action runs while still at the head of pending and is removed afterwards;
                // the loop stops as soon as an action sets running.
                while (!q.pending.isEmpty() && q.running == null) {
                    ((QueuedAction) q.pending.get(0)).action.run();
                    q.pending.remove(0);
                }
                return;
            }
            case 2:
                ((EngineHolder) target).engine.jni.prefetchDefaultFontManager();
                return;
            case 3: {
                // Sends the pause event, then the stop event, once nothing is resumed or started.
                s_2 owner = (s_2) target;
                n_2 registry = owner.f;
                if (owner.b == 0) {
                    owner.c = true;
                    registry.c(androidx.lifecycle.f_2.ON_PAUSE);
                }
                // ON_STOP is sent only after c has been set, so in this path stop never comes
                // before pause.
                if (owner.a == 0 && owner.c) {
                    registry.c(androidx.lifecycle.f_2.ON_STOP);
                    owner.d = true;
                }
                return;
            }
            default:
                ((io.flutter.plugin.platform.i_2) target).c(false);
        }
    }
}
