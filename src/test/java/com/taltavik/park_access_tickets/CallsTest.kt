/*
 * Covers MainActivity's calls that do not use Bluetooth: unknown methods, network status as a
 * single answer and as a stream, PBKDF2, license identity and proof, the logo picker, Bluetooth
 * settings, and the answers owed when the activity is destroyed. Network states are set on the
 * shadow ConnectivityManager's active network. The license tests install AndroidKeyStoreProvider
 * themselves, and it is removed after every test, so each test starts without a keystore.
 */
package com.taltavik.park_access_tickets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import channel.ConnectivityListener
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * This runs after every test, including those that never added the provider, because removing
     * an absent provider does nothing. licenseFailuresEndInLicenseDevice needs the keystore to be
     * absent when it begins.
     */
    @After fun removeKeystore() { Security.removeProvider("AndroidKeyStore") }

    private val connectivity get() = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Replaces the active network's capabilities with exactly those given. For example, INTERNET
     * alone means a network that is up but not validated.
     */
    private fun network(vararg capabilities: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @Test fun unknownMethodReachesMainActivityAndIsNotImplemented() {
        grantBluetooth()
        assertTrue(startApp().send("nope").notImplemented)
    }

    @Test fun networkAvailableTellsValidatedFromUnvalidatedAndNone() {
        val app = startApp()
        assertEquals(false, app.send("networkAvailable").value)
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val unvalidated = app.send("networkAvailable")
        // The call is done with a null value, which tells an unvalidated network apart from no
        // network (false) and from an unanswered call.
        assertTrue(unvalidated.done)
        assertNull(unvalidated.value)
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertEquals(true, app.send("networkAvailable").value)
    }

    @Test fun networkChangesReachTheListenerOnceEach() {
        val app = startApp()
        val sent = mutableListOf<Any?>()
        // Calling onListen directly acts as the Dart side subscribing. The first status is sent
        // even though it is false, once the main looper is idled.
        app.streamHandlers["park_access_tickets/network"]!!.onListen(null, ConnectivityListener { sent += it })
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf<Any?>(false), sent)
        val validated = intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        network(*validated)
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf<Any?>(false, true), sent)
        // Setting the same validated capabilities again adds nothing to the list, because a status
        // equal to the last one sent is skipped.
        network(*validated)
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf<Any?>(false, true), sent)
    }

    @Test fun pbkdf2DerivesTheKnownKeyAndRejectsBadInput() {
        val app = startApp()
        // The salt is 36 bytes, the password 24 and the rounds 4096. The expected 32-byte key only
        // matches if the hash, the key length and the byte encodings are all unchanged.
        val salt = "saltSALTsaltSALTsaltSALTsaltSALTsalt".toByteArray()
        val key = app.send("pbkdf2", mapOf("password" to "passwordPASSWORDpassword", "salt" to salt, "rounds" to 4096)).await()
        assertEquals("348c89dbcbd32b2f32d814b8116e84cf2b17347ebc1800181c4e2a1fb8dd53e1",
            (key.value as ByteArray).joinToString("") { "%02x".format(it) })
        // A 7-byte salt and zero rounds each end in the crypto code rather than giving a key.
        assertEquals("crypto", app.send("pbkdf2", mapOf("password" to "p", "salt" to ByteArray(7), "rounds" to 1)).code)
        assertEquals("crypto", app.send("pbkdf2", mapOf("password" to "p", "salt" to salt, "rounds" to 0)).code)
    }

    @Test fun licenseIdentityIsStableAndItsProofVerifies() {
        Security.addProvider(AndroidKeyStoreProvider())
        val app = startApp()
        val identity = app.send("licenseIdentity").await().value as Map<*, *>
        // Two identity calls give equal maps only because the key pair is generated once and then
        // read back from the provider's memory.
        assertEquals(identity, app.send("licenseIdentity").await().value)
        assertTrue((identity["deviceId"] as String).matches(Regex("[0-9a-f]{64}")))
        // Rebuilding the key from the Base64 X.509 bytes shows that the identity carries a usable
        // EC public key.
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(identity["publicKey"] as String)))
        val proof = app.send("licenseProof", mapOf("challenge" to "nonce-1")).await().value as String
        fun verifies(challenge: String) = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(challenge.toByteArray())
            verify(Base64.getDecoder().decode(proof))
        }
        assertTrue(verifies("nonce-1"))
        // The proof fails for any other challenge, so the signature covers exactly the challenge
        // bytes.
        assertFalse(verifies("nonce-2"))
    }

    @Test fun licenseFailuresEndInLicenseDevice() {
        val app = startApp()
        // No AndroidKeyStore provider is installed yet, so getting the keystore throws. The next
        // call has the provider but no challenge, so requireNonNull throws. Both failures reach
        // the same catch and give the same code.
        assertEquals("license_device", app.send("licenseIdentity").await().code)
        Security.addProvider(AndroidKeyStoreProvider())
        assertEquals("license_device", app.send("licenseProof").await().code)
    }

    @Test fun pickLogoAnswersThePickedBytesNullWhenCancelledAndBusyWhileOpen() {
        val app = startApp()
        // The contents don't matter; they only need to come back unchanged.
        val logo = byteArrayOf(-119, 80, 78, 71, 0, 1, 2, 3)
        val uri = Uri.parse("content://images/logo.png")
        // The shadow content resolver serves these bytes for the uri. The app's read of the picked
        // uri then copies them.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(logo))
        val picked = app.send("pickLogo")
        assertEquals("busy", app.send("pickLogo").code)
        val picker = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivering RESULT_OK with the uri as data completes the pick through the activity's
        // result handling.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(logo, picked.await().value as ByteArray)

        val cancelled = app.send("pickLogo")
        // A new pickLogo is accepted here, so the completed pick cleared the busy state. A
        // cancelled picker answers success with null, not an error.
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
    }

    @Test fun settingsOpensBluetoothSettings() {
        val app = startApp()
        assertTrue(app.send("settings").done)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun destroyAnswersPendingScanAndLogoPick() {
        bondedPrinter()
        grantBluetooth()
        // The controller is kept so the test can destroy the activity. Pending calls must then be
        // answered, with the scan and cancelled codes, rather than left hanging.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val scan = controller.get().send("scan")
        val pick = controller.get().send("pickLogo")
        controller.destroy()
        assertEquals("scan", scan.code)
        assertEquals("cancelled", pick.code)
    }
}
