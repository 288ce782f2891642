/*
 * Derives a key from a password with PBKDF2 over HMAC-SHA256 and hands the raw key bytes back
 * through the callback. The derivation runs on whatever thread calls run, and only the reply is
 * posted to the activity's main handler. A success goes back as PrintTask kind 5 and a failure as
 * ErrorReporter kind 2.
 */
package app.printing;

import reply.MethodResult;

import com.taltavik.park_access_tickets.MainActivity;

import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class KeyDeriver implements Runnable {
    public final String password;
    public final byte[] salt;
    public final int iterations;
    public final MainActivity activity;
    public final MethodResult callback;

    public KeyDeriver(
        String password,
        byte[] salt,
        int iterations,
        MainActivity activity,
        MethodResult callback) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        char[] chars = password.toCharArray();
        // The last argument is the key length in bits, so getEncoded yields 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(spec).getEncoded();
            activity.mainHandler.post(new PrintTask(5, callback, key));
        } catch (Exception error) {
            activity.mainHandler.post(new ErrorReporter(callback, 2));
        } finally {
            // Wipes the password copies held by the spec and by the local array, on success and on
            // failure alike.
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }
}
