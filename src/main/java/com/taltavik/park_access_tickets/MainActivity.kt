/*
 * Connects a channel of method calls and event streams to Android services: network status, key
 * and license work, image picking, Bluetooth permissions, device discovery and RFCOMM connections.
 * handleCall dispatches each call. Calls that lack permissions are parked and re-run from
 * onRequestPermissionsResult, and picks wait for onActivityResult. Scans hold their result until
 * finishScan. Print and connect claim sendInProgress and run a SocketWriter on ioExecutor. Socket
 * fields are shared across threads, so openSocket and closeSocket coordinate through the object's
 * monitor and closeCount. onDestroy fails every pending result, closes sockets and stops all
 * executors.
 */
package com.taltavik.park_access_tickets

import app.activity.BaseActivity
import reply.MethodResult
import channel.MethodCall
import channel.ConnectivityListener
import channel.StreamHandler
import app.printing.ActivityAction
import app.printing.BluetoothEventReceiver
import app.printing.CompatHelper
import app.printing.DispatchTask
import app.printing.KeyDeriver
import app.printing.KeyEventHandler
import app.printing.NetworkChangeCallback
import app.printing.ResultTask
import app.printing.SocketWriter
import runtime.NetworkListener

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity: BaseActivity() {
    /**
     * Null outside openSocket's connect attempts; reset there after success or after every attempt
     * has failed.
     */
    @Volatile var pendingSocket: BluetoothSocket? = null
    // Counts closeSocket calls, so openSocket can tell that a disconnect came while it connected.
    @Volatile var closeCount = 0

    /**
     * Each executor has one thread, so its jobs run one at a time in submission order; all three
     * are stopped with shutdownNow in onDestroy.
     */
    val ioExecutor = Executors.newSingleThreadExecutor()
    val cryptoExecutor = Executors.newSingleThreadExecutor()
    @JvmField val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * Written under the monitor in openSocket and closeSocket, but read without the lock in
     * isSocketConnected and openSocket's fast path.
     */
    @Volatile var socket: BluetoothSocket? = null
    @JvmField var connectedAddress: String? = null
    val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Claimed by compareAndSet in handleCall before a print or connect is queued; startScan
     * refuses while it is set. Within this class it is cleared only when print data is rejected.
     */
    @JvmField val sendInProgress = AtomicBoolean(false)
    /**
     * At most one call waits for a permission dialog; it is re-run or failed in
     * onRequestPermissionsResult.
     */
    var pendingRequest: Pair<MethodCall, MethodResult>? = null
    var pendingImageResult: MethodResult? = null
    var networkCallback: NetworkChangeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver in mode 0 listens for adapter state changes and ACL disconnects for the
        // activity's whole life; onDestroy unregisters it.
        methodHandlers["park_access_tickets/native"] = KeyEventHandler(this)
        stateReceiver = BluetoothEventReceiver(this, 0)
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatHelper.registerBroadcastReceiver(this, stateReceiver!!, filter)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(stateReceiver, filter)
        }
        streamHandlers["park_access_tickets/network"] = object : StreamHandler {
            // A fresh callback is created for each listener, and postUpdate is called so the
            // listener gets a first value without waiting for a network change.
            override fun onListen(arguments: Any?, events: ConnectivityListener) {
                val callback = NetworkChangeCallback(this@MainActivity, NetworkListener(), events)
                networkCallback = callback
                connectivityManager.registerDefaultNetworkCallback(callback)
                callback.postUpdate()
            }

            override fun onCancel(arguments: Any?) {
                // Errors are swallowed, so a callback that is already gone does not break
                // cancellation.
                try { networkCallback?.let(connectivityManager::unregisterNetworkCallback) } catch (_: Exception) {}
                networkCallback = null
            }
        }
    }

    // null: a network is present but not validated yet.
    fun getNetworkStatus(): Boolean? {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) true else null
    }

    /**
     * The methods before the permission check answer without Bluetooth permissions. Only devices,
     * scan, print, connect and unknown names reach the permission gate.
     */
    fun handleCall(call: MethodCall, result: MethodResult) {
        if (call.method == "networkAvailable") {
            result.success(getNetworkStatus())
            return
        }
        if (call.method == "licenseIdentity" || call.method == "licenseProof") {
            cryptoExecutor.execute(ResultTask(call, this, result))
            return
        }
        if (call.method == "pbkdf2") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below API 26 the call succeeds with null rather than an error.
                result.success(null)
                return
            }
            val password = call.argument<String>("password") ?: ""
            val salt = call.argument<ByteArray>("salt")
            val rounds = call.argument<Int>("rounds") ?: 0
            // A missing password becomes empty and passes; a missing rounds becomes 0 and is
            // rejected. Salt must be 8–64 bytes and rounds 1–2,000,000.
            if (password.length > 128 || salt == null || salt.size !in 8..64 ||
                rounds !in 1..2_000_000) {
                result.error("crypto", "Datos de acceso no válidos.", null)
                return
            }
            cryptoExecutor.execute(KeyDeriver(password, salt, rounds, this, result))
            return
        }
        if (call.method == "pickLogo") {
            if (pendingImageResult != null) {
                result.error("busy", "Ya hay una selección de imagen abierta.", null)
                return
            }
            // Stored before launching so onActivityResult can find it. It is reset if launching
            // fails, so a later pick is not refused as busy.
            pendingImageResult = result
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpeg", "image/webp"))
                }
                startActivityForResult(intent, requestPickImage)
            } catch (_: Exception) {
                pendingImageResult = null
                result.error("image", "No se pudo abrir el selector de imágenes de Android.", null)
            }
            return
        }
        if (call.method == "disconnect") {
            closeSocket()
            result.success(null)
            return
        }
        if (call.method == "connected") {
            result.success(isSocketConnected())
            return
        }
        if (call.method == "settings") {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            result.success(null)
            return
        }

        // On API 31+, connect and scan permissions are required for every remaining method. Older
        // versions need only fine location, and only for scan, so devices on API 30 proceeds at
        // once.
        val required = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN)
            call.method == "scan" -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            else -> emptyList()
        }
        val missing = required.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            // The parked pair is not overwritten; a second caller gets busy.
            if (pendingRequest != null) {
                result.error("busy", "Espera la solicitud de permisos anterior.", null)
                return
            }
            pendingRequest = call to result
            requestPermissions(missing.toTypedArray(), requestBluetoothPermissions)
            return
        }

        try {
            when (call.method) {
                "devices" -> {
                    val devices = getBluetoothAdapter().bondedDevices
                        .map(::deviceToMap)
                    result.success(devices)
                }
                "scan" -> startScan(result)
                "connected" -> result.success(isSocketConnected())
                "disconnect" -> {
                    closeSocket()
                    result.success(null)
                }
                "print", "connect" -> {
                    // A missing address becomes empty, which checkBluetoothAddress rejects.
                    val address = call.argument<String>("address").orEmpty()
                    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                        result.error("address", "La dirección Bluetooth no es válida.", null)
                        return
                    }
                    getBluetoothAdapter() // Throws if Bluetooth is missing or off.
                    // A running scan is completed successfully with the devices found so far
                    // before the send slot is claimed.
                    if (pendingScanResult != null) finishScan(null)
                    if (!sendInProgress.compareAndSet(false, true)) {
                        result.error("busy", "Hay un envío en proceso.", null)
                        return
                    }
                    val bytes = call.argument<ByteArray>("bytes")
                    val maximumPrintBytes = 2_000_000
                    // Bytes are required only for print, 1 to 2,000,000 of them; connect may pass
                    // none. The slot is released on rejection so later sends are not blocked.
                    if (call.method == "print" && (bytes == null || bytes.isEmpty() ||
                            bytes.size > maximumPrintBytes)) {
                        sendInProgress.set(false)
                        result.error(
                            "data",
                            "El contenido de impresión no es válido.",
                            null,
                        )
                        return
                    }
                    // Out-of-range values are clamped, not rejected: chunk 2000 becomes 1024,
                    // delay -5 becomes 0, and missing values default to 256 and 20.
                    val chunk = (call.argument<Int>("chunk") ?: 256).coerceIn(64, 1024)
                    val delay = (call.argument<Int>("delay") ?: 20).coerceIn(0, 100)
                    ioExecutor.execute(
                        SocketWriter(this, address, call, bytes, chunk, delay, result)
                    )
                }
                else -> result.notImplemented()
            }
        } catch (_: SecurityException) {
            result.error("permission", "Autoriza Dispositivos cercanos / Bluetooth para continuar.", null)
        } catch (exception: Exception) {
            result.error("bluetooth", exception.message ?: "Bluetooth no disponible.", null)
        }
    }

    /**
     * Other request codes, or no waiting pick, are ignored. A cancelled or empty pick succeeds
     * with null; otherwise the URI and callback go to a ResultTask on ioExecutor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != requestPickImage) return
        val callback = pendingImageResult ?: return
        pendingImageResult = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback.success(null)
            return
        }
        ioExecutor.execute(ResultTask(this, uri, callback, 1))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != requestBluetoothPermissions) return
        // The pair is cleared before the re-run, so handleCall can park the call again if
        // something is still missing. Empty grantResults counts as denied.
        val (call, result) = pendingRequest ?: return
        pendingRequest = null
        if (grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED }) {
            handleCall(call, result)
        } else {
            result.error("permission", "Permiso Bluetooth denegado. Autorízalo en Ajustes para buscar o imprimir.", null)
        }
    }

    /**
     * Throws IllegalStateException with a user-facing message; handleCall returns that message as
     * a bluetooth error.
     */
    fun getBluetoothAdapter(): BluetoothAdapter {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: throw IllegalStateException("Este dispositivo no dispone de Bluetooth.")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth está apagado. Actívalo desde Ajustes de Bluetooth.")
        return adapter
    }

    val connectivityManager: ConnectivityManager
        get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Returns false rather than throwing: without connect permission on API 31+, with no adapter,
     * with Bluetooth off, or on any exception.
     */
    fun isSocketConnected(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) return false
            val current = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter
            current != null && current.isEnabled && socket?.isConnected == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Synchronized so the closeCount increment and field clearing are atomic with respect to
     * openSocket's check-and-store block.
     */
    @Synchronized
    fun closeSocket() {
        // Close failures are ignored, and the fields are cleared either way. An attempt still
        // connecting in openSocket is closed too and is not stored afterwards.
        closeCount++
        try { socket?.close() } catch (_: Exception) {}
        try { pendingSocket?.close() } catch (_: Exception) {}
        socket = null
        connectedAddress = null
    }

    // Reuses the open socket for the same address; otherwise tries an insecure, then a secure
    // RFCOMM socket, each closed by the scheduler if connecting takes longer than 8 seconds.
    @Throws(IOException::class)
    fun openSocket(address: String): BluetoothSocket {
        val current = socket
        if (current != null && current.isConnected && connectedAddress == address) {
            return current
        }
        // The previous socket is closed and the count read under one lock, so only later closes
        // change the comparison. Example: closes is 4; a disconnect during connect() makes
        // closeCount 5, and the connected candidate is discarded.
        val closes = synchronized(this) { closeSocket(); closeCount }
        val adapter = getBluetoothAdapter()
        adapter.cancelDiscovery()
        val device = adapter.getRemoteDevice(address)
        // The insecure socket is tried first, then the secure one.
        for (secure in listOf(false, true)) {
            val candidate = if (secure) {
                device.createRfcommSocketToServiceRecord(sppUuid)
            } else {
                device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            }
            // Exposed so closeSocket can close an attempt while it is still blocked in connect().
            pendingSocket = candidate
            val timeout = scheduler.schedule(DispatchTask(0, candidate), 8L, TimeUnit.SECONDS)
            try {
                candidate.connect()
                synchronized(this) {
                    // Throwing here lands in the catch below, which closes the candidate and,
                    // because the counts differ, skips the secure attempt.
                    if (closes != closeCount) throw IOException("socket closed")
                    socket = candidate
                    connectedAddress = address
                }
                pendingSocket = null
                // cancel(false) does not interrupt a timeout task that has already started.
                timeout.cancel(false)
                return candidate
            } catch (_: Exception) {
                timeout.cancel(false)
                // Any failure, including a close by the timeout, falls through to the secure
                // attempt, unless closeSocket ran meanwhile.
                try { candidate.close() } catch (_: Exception) {}
                // After a close from elsewhere, the loop stops instead of reconnecting, and the
                // method throws below.
                if (closes != closeCount) break
            }
        }
        pendingSocket = null
        throw IllegalStateException("No se pudo abrir una conexión Bluetooth SPP.")
    }

    var pendingScanResult: MethodResult? = null
    var discoveryReceiver: BluetoothEventReceiver? = null
    var stateReceiver: BluetoothEventReceiver? = null
    /**
     * Keyed by address, so a device reported twice appears once; insertion order is kept, with
     * bonded devices first.
     */
    @JvmField val foundDevices = linkedMapOf<String, Map<String, Any?>>()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 10 seconds after discovery starts and removed in finishScan.
     */
    val discoveryTimeout = ActivityAction(this, 1)

    fun startScan(result: MethodResult) {
        // Refused while a scan is open or a send holds the slot.
        if (pendingScanResult != null || sendInProgress.get()) {
            result.error("busy", "Hay otra operación Bluetooth en proceso.", null)
            return
        }
        val adapter = getBluetoothAdapter()
        if (adapter.isDiscovering) {
            result.error(
                "busy",
                "Android ya está buscando dispositivos. Espera unos segundos y vuelve a buscar.",
                null,
            )
            return
        }
        foundDevices.clear()
        // Seeded with bonded devices, so they are listed even if discovery does not report them.
        adapter.bondedDevices.forEach { foundDevices[it.address] = deviceToMap(it) }
        pendingScanResult = result
        discoveryReceiver = BluetoothEventReceiver(this, 1)
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatHelper.registerNotExportedReceiver(this, discoveryReceiver!!, filter)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(discoveryReceiver, filter)
        }
        try {
            // When discovery does not start, finishScan returns the error at once and unregisters
            // the receiver.
            if (!adapter.startDiscovery()) {
                finishScan("No se pudo iniciar la búsqueda. Revisa Bluetooth y, en Android 11 o anterior, activa Ubicación.")
            } else {
                mainHandler.postDelayed(discoveryTimeout, 10_000)
            }
        } catch (_: Exception) {
            finishScan("No se pudo buscar dispositivos. Revisa los permisos Bluetooth.")
        }
    }

    fun finishScan(message: String?) {
        // Repeated calls after the first do nothing, because the pending result is cleared first.
        val callback = pendingScanResult ?: return
        pendingScanResult = null
        mainHandler.removeCallbacks(discoveryTimeout)
        try { discoveryReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        discoveryReceiver = null
        try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.cancelDiscovery()
        } catch (_: Exception) {}
        if (message == null) {
            val values = foundDevices.values
            // Each branch builds a list separate from foundDevices, so the clear() in the next
            // startScan cannot change what was sent.
            val payload: Any? = when (values.size) {
                0 -> emptyList<Any?>()
                1 -> listOf(values.first())
                else -> ArrayList(values)
            }
            callback.success(payload)
        } else {
            callback.error("scan", message, null)
        }
    }

    override fun onDestroy() {
        try { stateReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        stateReceiver = null
        try { networkCallback?.let(connectivityManager::unregisterNetworkCallback) } catch (_: Exception) {}
        networkCallback = null
        // Every pending result gets an error so no caller waits forever; finishScan with a message
        // reports the scan as failed.
        pendingImageResult?.error("cancelled", "Selección cancelada.", null)
        pendingImageResult = null
        finishScan("Búsqueda cancelada.")
        pendingRequest?.second?.error("cancelled", "Operación cancelada.", null)
        pendingRequest = null
        // Also closes the socket still connecting, which unblocks connect() on ioExecutor.
        closeSocket()
        // Runs after closeSocket, so a write blocked on the socket can end before queued work is
        // dropped and threads are interrupted.
        ioExecutor.shutdownNow()
        cryptoExecutor.shutdownNow()
        scheduler.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * The request codes tell permission results apart from picker results.
         */
        private const val requestBluetoothPermissions = 7001
        private const val requestPickImage = 7002
        
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Two lowercase hex digits per byte, 64 characters in all; a byte of -1 formats as
            // "ff".
            return digest.joinToString("") { "%02x".format(it) }
        }
        
        @JvmStatic
        fun deviceToMap(device: BluetoothDevice): Map<String, Any?> {
            // A null device name gets a fallback label; bonded is true only for BOND_BONDED.
            return mapOf(
                "name" to (device.name ?: "Dispositivo Bluetooth"),
                "address" to device.address,
                "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED)
            )
        }
    }
}
