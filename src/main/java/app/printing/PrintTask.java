/*
 * Runnable whose taskId selects what it does with target and payload. Ids 0 to 5 reply to a
 * MethodResult target, 6 and 7 move a ConnectionTask through a ConnectionRegistry, and any other
 * id schedules a ProfileTask. KeyDeriver posts kind 5 with the key bytes, and SocketWriter posts
 * kind 4 with its PrintResult, both on the activity's main handler. The casts are unchecked, so
 * each id needs its own target and payload types.
 */
package app.printing;

import connection.ConnectionRegistry;
import connection.ConnectionSlot;
import connection.ConnectionTask;
import connection.PrintQueue;
import profile.HandlerFactory;
import profile.ProfileTask;
import reply.MethodResult;
import runtime.PrintResult;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/** Runs one of several deferred actions, chosen by {@code taskId}. */
public final class PrintTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object payload;

    public PrintTask(int taskId, Object target, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                // Copies the buffered bytes into a new array and sends it as the success value.
                byte[] bytes = ((ByteArrayOutputStream) payload).toByteArray();
                ((MethodResult) target).success(bytes);
                return;
            }
            case 1: {
                String message = ((Exception) payload).getMessage();
                // Falls back to a fixed message when the exception carries none.
                String detail = message != null ? message : "No se pudo leer la imagen.";
                ((MethodResult) target).error("image", detail, null);
                return;
            }
            case 2:
                ((MethodResult) target).success(payload);
                return;
            case 3:
                ((MethodResult) target).success(payload);
                return;
            case 4: {
                PrintResult result = (PrintResult) payload;
                // written tells whether bytes may have reached the printer: true gives
                // write_uncertain, with advice to check the paper before reprinting, and false
                // gives not_sent. SocketWriter sets written only after the socket opens, so a
                // failure to connect reports not_sent.
                String errorKind = result.written ? "write_uncertain" : "not_sent";
                String errorMsg = result.written
                        ? "La conexión se interrumpió durante el envío. Verifica el papel antes de reimprimir: el ticket sigue guardado."
                        : "No se pudo conectar. Enciende la impresora, acércala y comprueba su vinculación Bluetooth.";
                ((MethodResult) target).error(errorKind, errorMsg, null);
                return;
            }
            case 5:
                ((MethodResult) target).success(payload);
                return;
            case 6: {
                ConnectionTask task = (ConnectionTask) target;
                ConnectionSlot slot = (ConnectionSlot) payload;
                // Runs the slot's acquire hook, stores the slot on the task, and then runs the
                // release hook, so onRelease sees task.slot already set.
                slot.onAcquired.run();
                task.slot = slot;
                task.onRelease.run();
                return;
            }
            case 7: {
                ConnectionRegistry registry = (ConnectionRegistry) target;
                ConnectionTask task = (ConnectionTask) payload;
                // Every registry change happens under the registry's lock. The snapshot is taken
                // before the task joins active, so the loop advances only tasks that were already
                // active, and the task itself is advanced first.
                synchronized (registry) {
                    HashSet<ConnectionTask> snapshot = new HashSet<>((HashSet<ConnectionTask>) registry.active);
                    ((HashSet<ConnectionTask>) registry.waiting).remove(task);
                    ((HashSet<ConnectionTask>) registry.active).add(task);
                    boolean stillHeld = task.slot != null
                            && task.slot.call != null
                            && ((PrintQueue) task.slot.call.owner).isHeld();
                    // The slot entry is removed only when it has a key and its queue no longer
                    // reports held; a missing slot or call counts as not held.
                    if (!stillHeld && (task.slot != null ? task.slot.key() : null) != null) {
                        ((HashMap) registry.slots).remove(task.slot != null ? task.slot.key() : null);
                    }
                    registry.advance(task);
                    for (ConnectionTask queued : snapshot) {
                        registry.advance(queued);
                    }
                }
                return;
            }
            default: {
                // Runs the profile task on the main looper after a delay of five to six seconds.
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? HandlerFactory.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so delay ranges from 0 to 999 ms; adding 5000 gives
                // 5000 to 5999 ms.
                int delay = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new ProfileTask((Context) payload, 0), delay + 5000);
                return;
            }
        }
    }
}
