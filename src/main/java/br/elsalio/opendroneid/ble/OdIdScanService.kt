/*
 * Runs a foreground service that scans for OpenDroneID Bluetooth LE advertisements, merges the
 * decoded pieces per device address and posts each device to the CUAS server. onStartCommand shows
 * the notification and starts two scans: a filtered one whose callback retries in legacy mode on
 * failure, and an unfiltered one that keeps only results with 0xFFFA service data or that pass a
 * byte check. Both scans feed handleResult. It folds each advertisement into a per-address cache
 * and waits until an ID and a position are known. It then throttles by address and sends a copy on
 * a background thread. Status text goes to logcat and to a package-local broadcast.
 */
package br.elsalio.opendroneid.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.NotificationCompat

import br.elsalio.opendroneid.BuildConfig
import br.elsalio.opendroneid.R
import br.elsalio.opendroneid.net.CuasClient
import br.elsalio.opendroneid.ui.MainActivity

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

/**
 * Escuta advertisements BLE OpenDroneID (service data 0xFFFA),
 * decoda e envia ao servidor CUAS.
 */
class OdIdScanService : Service() {

    /**
     * Time in milliseconds of the last post for each device address. handleResult skips a post
     * when less than 1500 ms have passed since this value.
     */
    private val lastSent = ConcurrentHashMap<String, Long>()
    /**
     * Accumulated decoded state for each device address. Entries are only added and updated, never
     * removed, so a field once seen stays until the service object is gone.
     */
    private val cache = ConcurrentHashMap<String, OdIdDecoder.Decoded>()

    private lateinit var cuas: CuasClient
    /**
     * Both callbacks are kept so that stopScan can stop the exact objects that were started.
     */
    private var scannerCallback: ScanCallback? = null
    private var rawCallback: ScanCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("cuas", MODE_PRIVATE)
        // Initial server settings come from preferences and fall back to the build defaults when a
        // key is absent. handleResult reloads them before every post.
        cuas = CuasClient(
            prefs.getString("api_url", BuildConfig.DEFAULT_API_URL)
                ?: BuildConfig.DEFAULT_API_URL,
            prefs.getString("api_key", BuildConfig.DEFAULT_API_KEY)
                ?: BuildConfig.DEFAULT_API_KEY,
        )
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. running is set even
     * when startScan returned early because Bluetooth was missing or off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotif()
        // A repeated start replaces the running scans instead of adding more.
        stopScan()
        startScan()
        running = true
        log("Scanner OpenDroneID iniciado (BLE 0xFFFA)")
        return START_STICKY
    }

    override fun onDestroy() {
        stopScan()
        running = false
        log("Scanner parado")
        super.onDestroy()
    }

    /**
     * Posts notification id 1 on a low-importance channel. From API 29 the service is started as a
     * location-type foreground service.
     */
    private fun startForegroundNotif() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_ID, "Remote ID Scan", NotificationManager.IMPORTANCE_LOW),
        )
        // Tapping the notification opens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notif: Notification = NotificationCompat.Builder(this, CH_ID)
            .setContentTitle("CUAS Remote ID")
            .setContentText("Escutando OpenDroneID via Bluetooth…")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notif)
        }
    }

    private fun startScan() {
        val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        // Both early returns leave no scan running and no callback stored, so a later stopScan
        // returns at once.
        val adapter = bm.adapter ?: run { log("Bluetooth indisponível"); return }
        if (!adapter.isEnabled) { log("Ative o Bluetooth"); return }

        // Either filter is enough for a match: advertising the 0xFFFA service UUID, or carrying
        // service data under it. The empty data and mask arrays accept any payload.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(ODID_UUID)).build(),
            ScanFilter.Builder()
                .setServiceData(ParcelUuid(ODID_UUID), ByteArray(0), ByteArray(0))
                .build(),
        )
        // Non-legacy mode also reports extended advertisements. On failure, onScanFailed retries
        // once in legacy mode with the UUID filter and the same callback.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(false)
            .build()

        val cb = object : ScanCallback() {
            // This flag lives on the callback object, so the legacy retry happens at most once per
            // startScan call.
            private var legacyTried = false
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handleResult(result)
            }
            override fun onBatchScanResults(results: List<ScanResult>) {
                for (r in results) handleResult(r)
            }
            // The retry passes the same callback object, so its results still reach handleResult
            // and stopScan(scannerCallback) also stops the legacy scan.
            override fun onScanFailed(errorCode: Int) {
                if (legacyTried) { log("Scan legacy falhou: código $errorCode"); return }
                legacyTried = true
                log("Scan falhou: código $errorCode — tentando modo legacy")
                try {
                    adapter.bluetoothLeScanner?.startScan(
                        listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(ODID_UUID)).build()),
                        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setLegacy(true).build(),
                        this,
                    )
                } catch (_: SecurityException) {
                    log("Permissão BLE negada")
                }
            }
        }
        scannerCallback = cb
        try {
            adapter.bluetoothLeScanner?.startScan(filters, settings, cb)
            // Sem filtro: aceita service data 0xFFFA ou manufacturer data com cara de OpenDroneID
            adapter.bluetoothLeScanner?.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                object : ScanCallback() {
                    // This scan uses default settings, which report only legacy advertisements. It
                    // does not override onScanFailed, so its failures are not logged.
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        val sd = result.scanRecord?.serviceData
                        val hasOd = sd?.keys?.any { it?.uuid == ODID_UUID } == true
                        val mfg = result.scanRecord?.manufacturerSpecificData
                        // A result passes if any service-data key is 0xFFFA, or if it has at least
                        // one manufacturer entry and looksLikeOdId accepts its raw bytes.
                        if (hasOd || (mfg != null && mfg.size() > 0 && looksLikeOdId(result))) {
                            handleResult(result)
                        }
                    }
                }.also { rawCallback = it },
            )
        } catch (_: SecurityException) {
            log("Sem permissão BLUETOOTH_SCAN/LOCATION")
        }
    }

    /**
     * Accepts as soon as the low nibble of a byte equals 0, 1, 4 or 0x0F, checking only start
     * indexes that leave at least 24 bytes after them. Records under 25 bytes are rejected. A
     * 25-byte record checks only index 0, and a 31-byte record checks indexes 0 through 6.
     */
    private fun looksLikeOdId(result: ScanResult): Boolean {
        val raw = result.scanRecord?.bytes ?: return false
        if (raw.size < 25) return false
        for (i in 0 until raw.size - 24) {
            val t = raw[i].toInt() and 0x0F
            if (t == 0 || t == 1 || t == 4 || t == 0x0F) return true
        }
        return false
    }

    /**
     * Results without a scan record, device or address are dropped before anything is cached.
     */
    private fun handleResult(result: ScanResult) {
        val rec = result.scanRecord ?: return
        val device = result.device ?: return
        val mac = device.address ?: return
        val rssi = result.rssi

        val svcMap = rec.serviceData
        var raw: ByteArray? = null
        if (svcMap != null) {
            // Only the first 0xFFFA entry is taken. raw stays null when the map is absent or has
            // no such key.
            raw = svcMap.entries
                .firstOrNull { it.key?.uuid == ODID_UUID }
                ?.value
        }
        // Only the first manufacturer entry is passed, whatever its company id.
        val mfg = if (rec.manufacturerSpecificData.size() > 0) {
            rec.manufacturerSpecificData.valueAt(0)
        } else null

        val piece = OdIdDecoder.decodeAdvertisement(raw, mfg)
        val merged = cache.getOrPut(mac) { OdIdDecoder.Decoded() }

        // A field is overwritten only by a non-null value. An advertisement that carries a
        // location but no ID therefore keeps the ID from an earlier one.
        piece.uasId?.let { merged.uasId = it }
        piece.uaType?.let { merged.uaType = it }
        piece.idType?.let { merged.idType = it }
        piece.latitude?.let { merged.latitude = it }
        piece.longitude?.let { merged.longitude = it }
        piece.altitudeM?.let { merged.altitudeM = it }
        piece.speedMps?.let { merged.speedMps = it }
        piece.direction?.let { merged.direction = it }
        piece.opLat?.let { merged.opLat = it }
        piece.opLng?.let { merged.opLng = it }
        piece.description?.let { merged.description = it }

        // Nothing is sent until an ID, latitude and longitude have all been seen for this address,
        // possibly across separate advertisements.
        val uas = merged.uasId ?: return
        val lat = merged.latitude ?: return
        val lng = merged.longitude ?: return

        val now = System.currentTimeMillis()
        val last = lastSent[mac] ?: 0L
        // Example: a post at 10000 ms blocks a result at 11000 ms. A result at 11600 ms passes and
        // becomes the new mark.
        if (now - last < 1500) return
        lastSent[mac] = now

        val prefs = getSharedPreferences("cuas", MODE_PRIVATE)
        val agent = prefs.getString("agent_name", "Android RID") ?: "Android RID"
        // Without a stored sensor_id, the model name is used with its whitespace removed and cut
        // to 16 characters, so "Pixel 7 Pro" gives "ANDROID-Pixel7Pro".
        val sensorId = prefs.getString("sensor_id", null)
            ?: "ANDROID-${Build.MODEL.replace("\\s+".toRegex(), "").take(16)}"

        // Reloading here lets changed server settings apply to the next post without restarting
        // the service.
        cuas.updateConfig(
            prefs.getString("api_url", BuildConfig.DEFAULT_API_URL)
                ?: BuildConfig.DEFAULT_API_URL,
            prefs.getString("api_key", BuildConfig.DEFAULT_API_KEY)
                ?: BuildConfig.DEFAULT_API_KEY,
        )

        // Position of the observer for the post. Both coordinates go as null when there is no
        // cached fix or location permission is missing.
        val loc = lastKnownLocation()
        // The post thread gets a copy, so later advertisements can't change it while it is sent.
        val sent = merged.copy()
        // The network call runs off the scan callback thread. Every post that passes the throttle
        // starts a new thread.
        thread {
            val r = cuas.postOpenDroneId(
                sent, mac, rssi, sensorId, agent,
                loc?.latitude, loc?.longitude,
            )
            // The result only decides which line is logged. Failures are not retried, and lastSent
            // keeps this attempt's time, so the next post for this address still waits out the
            // 1500 ms window.
            if (r.isSuccess) {
                log("TX OK ${sent.uasId} rssi=$rssi → servidor")
            } else {
                log("TX FAIL ${sent.uasId}: ${r.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Prefers the cached GPS fix and falls back to the network provider. It reads only cached
     * fixes and never requests a new one.
     */
    private fun lastKnownLocation(): Location? {
        return try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * Errors from the Bluetooth stack are ignored so that onStartCommand and onDestroy can
     * continue. When no filtered callback is stored, the method returns at once.
     */
    private fun stopScan() {
        try {
            val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val cb = scannerCallback ?: return
            bm.adapter?.bluetoothLeScanner?.stopScan(cb)
            rawCallback?.let { bm.adapter?.bluetoothLeScanner?.stopScan(it) }
        } catch (_: Exception) {}
        scannerCallback = null
        rawCallback = null
    }

    private fun log(msg: String) {
        Log.i("CUAS-ODID", msg)
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(Intent(ACTION_LOG).setPackage(packageName).putExtra(EXTRA_MSG, msg))
    }

    companion object {
        val ODID_UUID: UUID = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb")
        const val ACTION_LOG = "br.elsalio.opendroneid.LOG"
        const val EXTRA_MSG = "msg"
        const val CH_ID = "odid_scan"

        /**
         * Volatile so that other threads reading the flag see the latest value set by
         * onStartCommand or onDestroy.
         */
        @Volatile
        var running: Boolean = false
    }
}
