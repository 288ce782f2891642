/*
 * Shared test host. Answer records what a MethodResult receives. The helpers set up Robolectric's
 * Bluetooth adapter and permissions, start MainActivity, and route calls into the handler it
 * registered under park_access_tickets/native. A test sends a call and then awaits the Answer,
 * which idles the main looper so that work posted by background tasks runs.
 */
package com.taltavik.park_access_tickets

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import channel.MethodCall
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reply.MethodResult

/** What the Flutter side reads back from one method call. */
class Answer : MethodResult {
    /**
     * done is volatile because an executor thread may set it while await polls on the test thread.
     * value and code are written before done, so once done reads true they are visible too.
     */
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    /**
     * The message and details are dropped; tests compare codes only.
     */
    override fun error(code: String, message: String?, details: Any?) { this.code = code; done = true }
    override fun notImplemented() { notImplemented = true; done = true }

    /** Idles the main looper until the app's executors have answered. */
    fun await(): Answer {
        // Up to 1000 rounds of about 10 ms each, roughly ten seconds, before the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done) return this
            Thread.sleep(10)
        }
        // fail throws, so this return is never reached.
        fail("no answer"); return this
    }
}

const val printerAddress = "00:11:22:33:44:55"

/** Bluetooth on with one bonded printer, as a device would have it. */
fun bondedPrinter() {
    shadowOf(adapter).setEnabled(true)
    val printer = adapter.getRemoteDevice(printerAddress)
    shadowOf(printer).setName("Printer")
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(printer))
}

fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A method call sent through the handler that MainActivity registered. */
fun MainActivity.send(method: String, arguments: Map<String, Any?>? = null): Answer {
    val answer = Answer()
    // The !! throws if MainActivity did not register this channel during setup.
    methodHandlers["park_access_tickets/native"]!!.handleCall(MethodCall(method, arguments), answer)
    return answer
}

val adapter: BluetoothAdapter
    get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)
        as BluetoothManager).adapter
