package br.elsalio.opendroneid

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 25-byte Open Drone ID messages, laid out as OdIdDecoder reads them. */
object Messages {
    fun basicId(id: String, idType: Int = 1, uaType: Int = 2): ByteArray = ByteArray(25).also {
        it[1] = ((idType shl 4) or uaType).toByte()
        id.toByteArray().copyInto(it, 2)
    }

    fun location(lat: Int, lng: Int, dir: Int = 45, speed: Int = 10, alt: Int = 2100): ByteArray =
        ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN)
            .put(0, 1).put(2, dir.toByte()).put(3, speed.toByte())
            .putInt(5, lat).putInt(9, lng).putShort(15, alt.toShort())
            .array()

    fun selfId(text: String): ByteArray = ByteArray(25).also {
        it[0] = 3
        text.toByteArray().copyInto(it, 2)
    }

    fun operator(lat: Int, lng: Int): ByteArray =
        ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).put(0, 4).putInt(2, lat).putInt(6, lng).array()
}
