/*
 * Sends a print job over the Bluetooth socket for address and replies through the callback on the
 * activity's main handler. The data goes out in chunks of up to chunkSize bytes, with a pause of
 * delayMs between chunks. A watchdog on activity.scheduler closes the socket if writing is still
 * under way after 90 seconds. On any exception the socket is closed and PrintTask kind 4 reports
 * the error; sendInProgress is cleared on every path.
 */
package app.printing;

import channel.MethodCall;
import reply.MethodResult;
import runtime.PrintResult;

import com.taltavik.park_access_tickets.MainActivity;

import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SocketWriter implements Runnable {
    public final MainActivity activity;
    public final String address;
    public final MethodCall request;
    public final byte[] data;
    public final int chunkSize;
    public final int delayMs;
    public final MethodResult callback;

    public SocketWriter(
        MainActivity activity,
        String address,
        MethodCall request,
        byte[] data,
        int chunkSize,
        int delayMs,
        MethodResult callback) {
        this.activity = activity;
        this.address = address;
        this.request = request;
        this.data = data;
        this.chunkSize = chunkSize;
        this.delayMs = delayMs;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PrintResult result = new PrintResult();
        try {
            // The socket opens before the method name is checked, so a call other than print still
            // connects and then replies success without sending anything.
            OutputStream output = activity.openSocket(address).getOutputStream();
            if (!Objects.equals(request.method, "print")) {
                activity.mainHandler.post(new ErrorReporter(callback, 1));
                return;
            }

            // Set once connected and before the first byte, so any later failure reports
            // write_uncertain rather than not_sent.
            result.written = true;
            // Closes the socket if the write stalls for 90 seconds.
            ScheduledFuture<?> writeTimeout =
                activity.scheduler.schedule(
                    new ActivityAction(activity, 0), 90L, TimeUnit.SECONDS);
            try {
                int index = 0;
                // requireNonNull throws when data is null, and the outer catch turns that into a
                // write_uncertain error.
                while (index < Objects.requireNonNull(data).length) {
                    // Example: 1000 bytes with chunkSize 256 go out as 256, 256, 256 and 232.
                    int size = Math.min(chunkSize, data.length - index);
                    output.write(data, index, size);
                    output.flush();
                    index += size;
                    // There is no pause after the last chunk.
                    if (delayMs > 0 && index < data.length) Thread.sleep(delayMs);
                }
            } finally {
                // Cancels the watchdog without interrupting it, whether the loop finished or
                // threw.
                writeTimeout.cancel(false);
            }
            activity.mainHandler.post(new ErrorReporter(callback, 1));
        } catch (Exception error) {
            activity.closeSocket();
            activity.mainHandler.post(new PrintTask(4, callback, result));
            return;
        } finally {
            // Runs on every path, including the early return for non-print calls.
            activity.sendInProgress.set(false);
        }
    }
}
