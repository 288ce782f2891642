/*
 * Drives MainActivity's Bluetooth calls under Robolectric: listing bonded devices, scanning,
 * connecting, printing, asking for permissions and reacting to system broadcasts. Each test sets
 * up the shadow adapter with bondedPrinter and grantBluetooth, starts the activity, and sends
 * calls through its registered handler. It then awaits answers, which arrive once the main looper
 * is idled. Printed bytes are read back from the shadow socket's outputStreamSink.
 * UnreachablePrinter lets a test take hold of the app's socket before the app connects through it.
 */
package com.taltavik.park_access_tickets

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** Both socket kinds are the shadow's one socket, so a test holds it before the app connects. */
@Implements(BluetoothDevice::class)
class UnreachablePrinter : ShadowBluetoothDevice() {
    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        createRfcommSocketToServiceRecord(uuid)
}

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * A delay of 0 keeps the test from waiting between chunks, and a chunk of 64 splits even a
     * small ticket into several writes.
     */
    private fun ticket(app: MainActivity, bytes: ByteArray, address: String = printerAddress) =
        app.send("print", mapOf("address" to address, "bytes" to bytes, "chunk" to 64, "delay" to 0))

    @Test fun devicesListsBondedDevicesWithADefaultName() {
        bondedPrinter()
        val unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // This set replaces the printer, so only the unnamed device is listed. It gets the default
        // name because none was set, and bonded false because its bond state was never set to
        // BOND_BONDED.
        shadowOf(adapter).setBondedDevices(setOf(unnamed))
        grantBluetooth()
        assertEquals(listOf(mapOf("name" to "Dispositivo Bluetooth", "address" to "66:77:88:99:AA:BB", "bonded" to false)),
            startApp().send("devices").value)
    }

    @Test fun scanListsBondedFirstThenFoundOnceAndIsBusyWhileRunning() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        val scan = app.send("scan")
        // The first scan stays open until discovery finishes, so a second scan meanwhile is
        // refused at once.
        assertEquals("busy", app.send("scan").code)
        val found = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(found).setName("Other")
        // The device is found twice but listed once, after the bonded printer, so the scan result
        // has no duplicate addresses.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        val devices = scan.await().value as List<*>
        assertEquals(listOf(printerAddress, "66:77:88:99:AA:BB"), devices.map { (it as Map<*, *>)["address"] })
    }

    @Test fun connectThenDisconnect() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        // A null code means the connect succeeded; await is needed because the answer only arrives
        // once the main looper is idled.
        assertNull(app.send("connect", mapOf("address" to printerAddress)).await().code)
        assertEquals(true, app.send("connected").value)
        app.send("disconnect")
        assertEquals(false, app.send("connected").value)
    }

    @Test fun printSendsTheBytesWholeInChunks() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        // With a chunk of 64, the 200 bytes go as 64, 64, 64 and 8. Reading exactly 200 bytes back
        // that match shows they arrive whole and in order.
        val bytes = ByteArray(200) { it.toByte() }
        assertNull(ticket(app, bytes).await().code)
        val received = ByteArray(200)
        shadowOf(app.socket).outputStreamSink.read(received)
        assertArrayEquals(bytes, received)
    }

    @Test fun printRejectsEmptyBytesAndMalformedAddressAndASecondSend() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        // An empty ticket and an address that is not in colon form are both refused at once,
        // without await.
        assertEquals("data", ticket(app, ByteArray(0)).code)
        assertEquals("address", ticket(app, byteArrayOf(1), "printer").code)
        val gate = CountDownLatch(1)
        // The latch occupies the io executor, so the first print stays queued. The second print
        // and the scan then arrive while it is pending, and both get busy.
        app.ioExecutor.execute { gate.await() }
        val first = ticket(app, byteArrayOf(1))
        assertEquals("busy", ticket(app, byteArrayOf(2)).code)
        assertEquals("busy", app.send("scan").code)
        // Releasing the latch lets the queued print run and succeed, so busy lasts only while a
        // print is pending.
        gate.countDown()
        assertNull(first.await().code)
    }

    @Config(shadows = [UnreachablePrinter::class])
    @Test fun printToAPrinterThatDoesNotConnectIsNotSent() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        // Closing the socket that the app will use makes its connect fail. The ticket is then
        // reported not_sent, since no byte could have reached the printer.
        adapter.getRemoteDevice(printerAddress).createRfcommSocketToServiceRecord(app.sppUuid).close()
        assertEquals("not_sent", ticket(app, byteArrayOf(1)).await().code)
    }

    @Config(shadows = [UnreachablePrinter::class])
    @Test fun disconnectWhileConnectingLeavesNoLink() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        val printerSocket = adapter.getRemoteDevice(printerAddress).createRfcommSocketToServiceRecord(app.sppUuid)
        // blockConnect holds the app's connect inside the socket call. The loop below waits until
        // the app has stored that socket as pendingSocket, so the disconnect lands during the
        // connect.
        shadowOf(printerSocket).blockConnect()
        val connect = app.send("connect", mapOf("address" to printerAddress))
        while (app.pendingSocket == null) Thread.sleep(10)
        app.send("disconnect")
        // The connect finishes only after the disconnect, and the app still must not keep it as a
        // live link.
        shadowOf(printerSocket).unblockConnect()
        connect.await()
        assertEquals(false, app.send("connected").value)
    }

    @Test fun printCutOffWhileWritingIsUncertain() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        app.send("connect", mapOf("address" to printerAddress)).await()
        // Closing the sink makes the write fail once sending has begun. That is reported as
        // write_uncertain rather than not_sent, because bytes may have gone out, and the socket is
        // dropped.
        shadowOf(app.socket).outputStreamSink.close()
        assertEquals("write_uncertain", ticket(app, byteArrayOf(1)).await().code)
        assertNull(app.socket)
    }

    @Test fun bluetoothCallsAskForPermissionsReplayWhenGrantedAndFailWhenDenied() {
        bondedPrinter()
        val app = startApp()
        // Without the permissions, devices asks for both and leaves the call pending. Granting
        // them and replaying the result answers it with the one bonded printer.
        val granted = app.send("devices")
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            request.requestedPermissions.toList())
        grantBluetooth()
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals(1, (granted.value as List<*>).size)

        // With scan denied and the request answered with a denial, the pending call fails with the
        // permission code instead of staying open.
        shadowOf(app.application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val denied = app.send("devices")
        app.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.BLUETOOTH_SCAN),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission", denied.code)
    }

    @Test fun bluetoothOffClosesTheSocketButAnotherDevicesLinkDoesNot() {
        bondedPrinter()
        grantBluetooth()
        val app = startApp()
        app.send("connect", mapOf("address" to printerAddress)).await()
        // A disconnect for another address must leave the printer's socket open; idle runs the
        // receiver's work before the check.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")))
        shadowOf(app.mainLooper).idle()
        assertNotNull(app.socket)
        // Only the adapter turning off closes the socket. Idling again lets that handling run
        // before the socket is checked.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(app.mainLooper).idle()
        assertNull(app.socket)
    }
}
