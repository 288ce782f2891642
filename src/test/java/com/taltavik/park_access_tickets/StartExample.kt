/*
 * Nothing is asserted here, so the run passes unless a call goes unanswered (which makes await
 * fail) or something throws. Each call is awaited, so the answers print in the order they were
 * sent.
 */
package com.taltavik.park_access_tickets

import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Security

/**
 * The start: `mvn -B test -Dtest=StartExample`. Does the host's part (a device with Bluetooth on, one
 * bonded printer, the permissions granted, its keystore), starts MainActivity and sends it a few
 * method calls as the Flutter side would, printing each answer and what the printer received.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        bondedPrinter()
        grantBluetooth()
        // The provider is added before the activity starts and removed at the end, so later tests
        // in the same JVM start without a keystore.
        Security.addProvider(AndroidKeyStoreProvider())
        val app = startApp()
        fun show(method: String, arguments: Map<String, Any?>? = null) = app.send(method, arguments).await()
            .run { println("$method -> " + (code?.let { "error $it" } ?: value)) }
        show("networkAvailable")
        show("devices")
        val ticket = "PARKING ACCESS\nTicket 0001\nIn: 08:15\n\n\n".toByteArray()
        show("print", mapOf("address" to printerAddress, "bytes" to ticket))
        val received = ByteArray(ticket.size)
        // The print was already answered when this runs, so reading exactly the ticket's length
        // gets every byte the app wrote.
        shadowOf(app.socket).outputStreamSink.read(received)
        println("printer received:\n" + String(received))
        show("licenseIdentity")
        Security.removeProvider("AndroidKeyStore")
    }
}
