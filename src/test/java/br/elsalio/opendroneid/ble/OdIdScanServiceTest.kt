package br.elsalio.opendroneid.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context

import br.elsalio.opendroneid.Messages.basicId
import br.elsalio.opendroneid.Messages.location

import com.sun.net.httpserver.HttpServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OdIdScanServiceTest {
    private val received = LinkedBlockingQueue<Pair<String?, String>>()
    private var status = 201
    private lateinit var server: HttpServer
    private var controller: ServiceController<OdIdScanService>? = null
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/opendroneid") { ex ->
            received += ex.requestHeaders.getFirst("X-API-Key") to ex.requestBody.readBytes().decodeToString()
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        server.start()
        app.getSharedPreferences("cuas", Context.MODE_PRIVATE).edit()
            .putString("api_url", "http://127.0.0.1:${server.address.port}")
            .putString("api_key", "chave")
            .putString("sensor_id", "S1")
            .commit()
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        server.stop(0)
    }

    private fun startService() {
        controller = Robolectric.buildService(OdIdScanService::class.java).create().startCommand(0, 1)
    }

    /** Hands the radio's advertisement (service data under 0xFFFA) to every scan it matches. */
    private fun advertise(serviceData: ByteArray, mac: String = "AA:BB:CC:DD:EE:01") {
        val raw = byteArrayOf((serviceData.size + 3).toByte(), 0x16, 0xFA.toByte(), 0xFF.toByte()) + serviceData
        val result = ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(raw), -60, 0L)
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            val filters = scan.scanFilters().orEmpty()
            if (filters.isEmpty() || filters.any { it.matches(result) }) scan.scanCallback()!!.onScanResult(1, result)
        }
    }

    private fun logs() = shadowOf(app).broadcastIntents.let { synchronized(it) { it.toList() } }
        .filter { it.action == OdIdScanService.ACTION_LOG }.map { it.getStringExtra(OdIdScanService.EXTRA_MSG) }

    private fun awaitLog(prefix: String): String {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            logs().lastOrNull { it!!.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no log $prefix in ${logs()}")
    }

    @Test
    fun advertisementReachesServerAsJson() {
        startService()
        advertise(basicId("DRONE1") + location(-235505200, -466333090))

        val (key, body) = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals("chave", key)
        val json = JSONObject(body)
        assertEquals("DRONE1", json.getString("uas_id"))
        assertEquals(-23.55052, json.getDouble("lat"), 1e-9)
        assertEquals(-46.633309, json.getDouble("lng"), 1e-9)
        assertEquals(50.0, json.getDouble("alt_m"), 0.0)
        assertEquals("AA:BB:CC:DD:EE:01", json.getString("mac"))
        assertEquals(-60, json.getInt("rssi"))
        assertEquals("S1", json.getString("sensor_id"))
        assertEquals("Android RID", json.getString("agent"))
        assertTrue(!json.has("description") && !json.has("rx_lat"))
        awaitLog("TX OK DRONE1")
    }

    @Test
    fun nothingIsSentUntilIdAndPositionMergeAcrossAdvertisements() {
        startService()
        advertise(location(100000000, 200000000))
        advertise(basicId("DRONE2"), mac = "AA:BB:CC:DD:EE:02")
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))

        advertise(basicId("DRONE1"))
        val json = JSONObject(received.poll(5, TimeUnit.SECONDS)!!.second)
        assertEquals("DRONE1", json.getString("uas_id"))
        assertEquals(10.0, json.getDouble("lat"), 1e-9)
    }

    @Test
    fun atMostOneSendPerMacEvery1500Ms() {
        startService()
        advertise(basicId("DRONE1") + location(100000000, 200000000))
        advertise(basicId("DRONE1") + location(100000000, 200000000))
        assertEquals("DRONE1", JSONObject(received.poll(5, TimeUnit.SECONDS)!!.second).getString("uas_id"))
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))

        Thread.sleep(1300)
        advertise(basicId("DRONE1") + location(110000000, 200000000))
        assertEquals(11.0, JSONObject(received.poll(5, TimeUnit.SECONDS)!!.second).getDouble("lat"), 1e-9)
    }

    @Test
    fun failingServerLogsTxFailWithStatus() {
        status = 401
        startService()
        advertise(basicId("DRONE1") + location(100000000, 200000000))
        assertEquals("TX FAIL DRONE1: HTTP 401", awaitLog("TX FAIL"))
    }

    @Test
    fun bluetoothOffStartsNoScan() {
        shadowOf(adapter).setEnabled(false)
        startService()
        assertTrue("Ative o Bluetooth" in logs())
        shadowOf(adapter).setEnabled(true)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun repeatedStartReplacesTheScans() {
        startService()
        controller!!.startCommand(0, 2)
        assertEquals(2, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun failedLegacyRetryIsNotRetriedAgain() {
        startService()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val cb = scanner.activeScans.first { !it.scanFilters().isNullOrEmpty() }.scanCallback()!!
        cb.onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED)
        cb.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        assertEquals(1, scanner.activeScans.count { it.scanCallback() === cb && it.scanSettings()!!.legacy })
        assertTrue("Scan legacy falhou: código 3" in logs())
    }
}
