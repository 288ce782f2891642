/*
 * Runnable that gives one fixed reply to a MethodResult, chosen by kind: 0 sends a license_device
 * error, 1 sends success with null, and any other kind sends a crypto error. KeyDeriver and
 * SocketWriter post it to the activity's main handler.
 */
package app.printing;

import reply.MethodResult;

public final class ErrorReporter implements Runnable {
    public final int kind;
    public final MethodResult callback;

    public ErrorReporter(MethodResult callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.error(
                    "license_device",
                    "No se pudo verificar la identidad segura de este dispositivo. "
                        + "No se habilitará el acceso sin una licencia válida.",
                    null);
                return;
            case 1:
                callback.success(null);
                return;
            default:
                callback.error("crypto", "No se pudo verificar el acceso local.", null);
                return;
        }
    }
}
