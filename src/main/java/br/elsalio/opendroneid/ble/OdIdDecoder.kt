package br.elsalio.opendroneid.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodificador mínimo do ASTM F3411 Open Drone ID para Service Data UUID 0xFFFA (e Manufacturer Data quando fornecida em pacote M).
 *
 * Formato esperado: buffer = [cabeçalho de 2 bytes][múltiplas mensagens de 25 bytes] ou direto mensagens de 25 B concatenadas.
 */
object OdIdDecoder {
    data class Decoded(
        var uasId: String? = null,
        var uaType: Int? = null,
        var idType: Int? = null,
        var latitude: Double? = null,
        var longitude: Double? = null,
        var altitudeM: Double? = null,
        var speedMps: Double? = null,
        var direction: Double? = null,
        var opLat: Double? = null,
        var opLng: Double? = null,
        var description: String? = null,
    )

    /** UUID 0xFFFA curto, em inteiro. */
    val SERVICE_UUID_SHORT: Int = 0xFFFA

    fun decodeAdvertisement(serviceData: ByteArray?, mfgData: ByteArray?): Decoded {
        val out = Decoded()
        // Service data is decoded before manufacturer data, so a field present in both keeps the
        // manufacturer data value.
        for (buf in listOfNotNull(serviceData, mfgData)) decodeBuffer(buf, out)
        return out
    }

    fun decodeBuffer(buf: ByteArray, out: Decoded = Decoded()): Decoded {
        if (buf.isEmpty()) return out
        // O tipo da mensagem fica nos 4 bits baixos do byte 0.
        // Interpretamos o buffer como sequência de mensagens de 25 B.
        var offset = 0
        val headByte = buf[0].toInt() and 0xF
        // A low nibble of 0xF marks a pack: messages start after a 2-byte header, and a tail
        // shorter than 25 bytes is skipped.
        if (headByte == 0xF && buf.size >= 3) {
            // provável pacote M; as mensagens começam no byte 2.
            offset = 2
            while (offset + 25 <= buf.size) {
                decodeOne(buf.copyOfRange(offset, offset + 25), out)
                offset += 25
            }
            return out
        }
        // Sem cabeçalho M: mensagens contíguas de 25 B.
        while (offset + 25 <= buf.size) {
            decodeOne(buf.copyOfRange(offset, offset + 25), out)
            offset += 25
        }
        if (offset == 0 && buf.size >= 25) {
            decodeOne(buf.copyOfRange(0, 25), out)
        }
        return out
    }

    private fun decodeOne(msg: ByteArray, out: Decoded) {
        if (msg.size < 25) return
        val type = msg[0].toInt() and 0xF
        when (type) {
            0 -> { // Basic ID
                out.idType = (msg[1].toInt() shr 4) and 0xF
                out.uaType = msg[1].toInt() and 0xF
                // Bytes 2..21 hold the ID; NUL padding and spaces are trimmed, and an all-padding
                // ID leaves uasId unchanged.
                val idStr = String(msg.copyOfRange(2, 22)).trim { it <= ' ' || it == '\u0000' }
                if (idStr.isNotEmpty()) out.uasId = idStr
            }
            1 -> { // Location/Vector
                val bb = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN)
                val dirRaw = msg[2].toInt() and 0xFF
                // Units of 2 degrees, 0xFF meaning unknown; raw 45 gives 90.0.
                out.direction = if (dirRaw == 0xFF) null else dirRaw * 2.0
                val spdRaw = msg[3].toInt() and 0xFF
                // Quarter m/s steps, 0xFF meaning unknown; raw 10 gives 2.5 m/s.
                out.speedMps = if (spdRaw == 0xFF) null else spdRaw * 0.25
                out.latitude = decodeCoord(bb.getInt(5))
                out.longitude = decodeCoord(bb.getInt(9))
                // Masked so the 16-bit field reads unsigned (0..65535) before decodeAlt applies
                // its offset.
                out.altitudeM = decodeAlt(bb.getShort(15).toInt() and 0xFFFF)
            }
            3 -> { // Self-ID
                val desc = String(msg.copyOfRange(2, 25)).trim { it <= ' ' || it == '\u0000' }
                if (desc.isNotEmpty()) out.description = desc
            }
            4 -> { // posição do operador
                val bb = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN)
                out.opLat = decodeCoord(bb.getInt(2))
                out.opLng = decodeCoord(bb.getInt(6))
            }
            else -> { /* demais tipos ignorados */ }
        }
    }

    private fun decodeCoord(enc: Int): Double? {
        // These raw values are read as no position.
        if (enc == -1 || enc == 0 || enc == Int.MAX_VALUE) return null
        // Scale is 1e-7 degree: 123456789 gives 12.3456789.
        val deg = enc / 1e7
        if (kotlin.math.abs(deg) > 180.0) return null
        return deg
    }

    private fun decodeAlt(enc: Int): Double? {
        if (enc == 0xFFFF) return null
        // Half-metre steps from -1000 m: 2100 gives 50.0 m.
        return enc * 0.5 - 1000.0
    }
}
