/*
 * Runnable that runs one job on its target, chosen by kind: closing a Bluetooth socket, draining a
 * print queue, prefetching the engine's default font manager, or sending process lifecycle pause
 * and stop events. The target's type depends on kind and is cast without a check, so a target that
 * does not match its kind throws ClassCastException.
 */
package app.printing;

import connection.PrintQueue;
import engine.EngineHolder;
import queue.QueuedAction;

import android.bluetooth.BluetoothSocket;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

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
                // Errors from close are swallowed so they do not escape the runnable.
                try { ((BluetoothSocket) target).close(); } catch (Exception ignored) {}
                return;
            case 1: {
                PrintQueue q = (PrintQueue) target;
                // Runs queued actions in order from the head, stopping once the queue is empty or
                // an action leaves running set. Each action stays at index 0 while it runs and is
                // removed only afterwards.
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
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                LifecycleRegistry registry = owner.registry;
                // The pause event is sent only when resumedCounter is zero.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP is sent only after pauseSent has been set, so in this path stop never
                // comes before pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    // stopSent is set only after the stop event has been dispatched.
                    owner.stopSent = true;
                }
                return;
            }
            default:
                ((io.flutter.plugin.platform.i_2) target).c(false);
        }
    }
}
