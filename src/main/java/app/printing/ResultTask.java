/*
 * Runs one piece of background work and posts its answer to the activity's main handler, wrapped
 * in a PrintTask or an ErrorReporter. The work is either reading every byte behind a content Uri
 * or answering a license call with an EC key held in the Android Keystore. The first constructor
 * serves license calls (kind 0, no Uri) and the second serves Uri reads with a given kind. The
 * MethodResult is never called from this thread; each answer goes through the main handler.
 */
package app.printing;

import channel.MethodCall;
import reply.MethodResult;

import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.taltavik.park_access_tickets.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Objects;

public final class ResultTask implements Runnable {
    /** The device's license key in the Android Keystore, made on first use and kept after. */
    private static final String keyAlias = "license_device";

    /**
     * Kind 1 reads the Uri. Every other kind takes the license path, which reads call, and only
     * the first constructor sets call.
     */
    public final int kind;
    public final MainActivity activity;
    public final MethodCall call;
    public final Uri uri;
    public final MethodResult callback;

    public ResultTask(MethodCall call, MainActivity activity, MethodResult callback) {
        this.kind = 0;
        this.activity = activity;
        this.call = call;
        this.uri = null;
        this.callback = callback;
    }

    /**
     * Leaves call null, so it is meant for the kind 1 Uri read.
     */
    public ResultTask(MainActivity activity, Uri uri, MethodResult callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.call = null;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 1 reads a picked image; any other kind answers a license call. Every answer is
        // posted to the main handler.
        switch (kind) {
            case 1:
                // try-with-resources closes the stream. If openInputStream gives null, input.read
                // throws a NullPointerException, and the catch below reports it like any other
                // read failure.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The image is copied in 8 KB pieces. For example, a 20,000-byte image takes
                    // reads of 8192, 8192 and 3616 bytes before read returns -1.
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        stream.write(buffer, 0, count);
                    }
                    // PrintTask kind 0 carries the collected bytes and kind 1 carries the failure,
                    // so success and error of this read stay paired.
                    activity.mainHandler.post(new PrintTask(0, callback, stream));
                } catch (Exception error) {
                    activity.mainHandler.post(new PrintTask(1, callback, error));
                }
                return;
            default:
                try {
                    // A KeyStore must be loaded before any other call on it; the Android Keystore
                    // takes null because there is no file or password to read.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // The pair is generated only when the alias is missing, so later calls reuse
                    // the same key and the identity stays the same from call to call.
                    if (!keyStore.containsAlias(keyAlias)) {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                        generator.initialize(
                            new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build());
                        // The returned pair is not kept; the keystore stores it under keyAlias,
                        // and the code below reads it back from there.
                        generator.generateKeyPair();
                    }
                    // Only licenseIdentity gets the public key; any other method that reaches this
                    // path is treated as a request for a signed proof.
                    if (Objects.equals(call.method, "licenseIdentity")) {
                        // getEncoded gives the X.509 SubjectPublicKeyInfo form, which is what the
                        // tests rebuild with X509EncodedKeySpec.
                        byte[] publicKey = keyStore.getCertificate(keyAlias).getPublicKey().getEncoded();
                        HashMap<String, Object> identity = new HashMap<>();
                        // deviceId is derived from those same public key bytes, so it changes only
                        // when the key does; the tests expect 64 lowercase hex characters.
                        identity.put("deviceId", MainActivity.sha256Hex(publicKey));
                        // NO_WRAP keeps the Base64 text on one line, without line breaks or a
                        // trailing newline.
                        identity.put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
                        activity.mainHandler.post(new PrintTask(3, callback, identity));
                    } else {
                        // A missing challenge throws a NullPointerException here. The catch below
                        // reports it with the same error as a keystore failure.
                        String challenge = Objects.requireNonNull(call.<String>argument("challenge"));
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initSign((PrivateKey) keyStore.getKey(keyAlias, null));
                        // The challenge is signed as UTF-8 bytes, so a verifier must encode it the
                        // same way; Kotlin's toByteArray does this by default.
                        signature.update(challenge.getBytes(StandardCharsets.UTF_8));
                        String proof = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                        activity.mainHandler.post(new PrintTask(2, callback, proof));
                    }
                } catch (Exception error) {
                    // Every failure, from a missing keystore provider to a missing argument, ends
                    // here with ErrorReporter kind 0. The tests see this as the license_device
                    // code.
                    activity.mainHandler.post(new ErrorReporter(callback, 0));
                }
        }
    }
}
