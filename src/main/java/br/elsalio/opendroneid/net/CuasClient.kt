package br.elsalio.opendroneid.net

import br.elsalio.opendroneid.ble.OdIdDecoder

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Envia cada detecção OpenDroneID ao servidor CUAS: POST {apiUrl}/api/opendroneid com JSON e a
 * chave no cabeçalho X-API-Key.
 */
class CuasClient(apiUrl: String, apiKey: String) {

    /**
     * URL and key change together, from the scan callback, while earlier sends may still run.
     */
    @Volatile
    private var config = apiUrl to apiKey

    fun updateConfig(apiUrl: String, apiKey: String) {
        config = apiUrl to apiKey
    }

    /** Success on a 2xx answer; otherwise the failure names the status (HTTP 401) or the error. */
    fun postOpenDroneId(
        d: OdIdDecoder.Decoded,
        mac: String,
        rssi: Int,
        sensorId: String,
        agent: String,
        rxLat: Double?,
        rxLng: Double?,
    ): Result<Unit> = runCatching {
        val (apiUrl, apiKey) = config
        // JSONObject.put with a null value leaves the field out.
        val body = JSONObject()
            .put("uas_id", d.uasId)
            .put("ua_type", d.uaType)
            .put("id_type", d.idType)
            .put("lat", d.latitude)
            .put("lng", d.longitude)
            .put("alt_m", d.altitudeM)
            .put("speed_mps", d.speedMps)
            .put("direction", d.direction)
            .put("op_lat", d.opLat)
            .put("op_lng", d.opLng)
            .put("description", d.description)
            .put("mac", mac)
            .put("rssi", rssi)
            .put("sensor_id", sensorId)
            .put("agent", agent)
            .put("rx_lat", rxLat)
            .put("rx_lng", rxLng)
        val conn = URL(apiUrl.trimEnd('/') + "/api/opendroneid").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-API-Key", apiKey)
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally {
            conn.disconnect()
        }
    }
}
