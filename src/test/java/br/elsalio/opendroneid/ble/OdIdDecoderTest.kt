package br.elsalio.opendroneid.ble

import br.elsalio.opendroneid.Messages.basicId
import br.elsalio.opendroneid.Messages.location
import br.elsalio.opendroneid.Messages.operator
import br.elsalio.opendroneid.Messages.selfId

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OdIdDecoderTest {

    @Test
    fun packSkipsItsHeaderAndShortTailWhileContiguousMessagesStartAtZero() {
        val pack = byteArrayOf(0x0F, 25) + basicId("PACK1") + location(100000000, 200000000) + selfId("x").copyOf(24)
        val p = OdIdDecoder.decodeBuffer(pack)
        assertEquals("PACK1", p.uasId)
        assertEquals(10.0, p.latitude!!, 1e-9)
        assertNull(p.description)

        val c = OdIdDecoder.decodeBuffer(basicId("PLAIN") + location(100000000, 200000000))
        assertEquals("PLAIN", c.uasId)
        assertEquals(20.0, c.longitude!!, 1e-9)
    }

    @Test
    fun basicIdTrimsPaddingAndAllPaddingKeepsTheId() {
        val d = OdIdDecoder.decodeBuffer(basicId("  DRONE-7 ", idType = 1, uaType = 2))
        assertEquals("DRONE-7", d.uasId)
        assertEquals(1, d.idType)
        assertEquals(2, d.uaType)
        OdIdDecoder.decodeBuffer(basicId("   "), d)
        assertEquals("DRONE-7", d.uasId)
    }

    @Test
    fun locationScalesAndReadsUnknownValues() {
        val d = OdIdDecoder.decodeBuffer(location(123456789, -461234567, dir = 45, speed = 10, alt = 2100))
        assertEquals(12.3456789, d.latitude!!, 1e-9)
        assertEquals(-46.1234567, d.longitude!!, 1e-9)
        assertEquals(90.0, d.direction!!, 0.0)
        assertEquals(2.5, d.speedMps!!, 0.0)
        assertEquals(50.0, d.altitudeM!!, 0.0)

        val u = OdIdDecoder.decodeBuffer(location(0, -1, dir = 0xFF, speed = 0xFF, alt = 0xFFFF))
        assertEquals(OdIdDecoder.Decoded(), u)
        assertNull(OdIdDecoder.decodeBuffer(location(Int.MAX_VALUE, 1)).latitude)
    }

    @Test
    fun selfIdAndOperatorPosition() {
        val d = OdIdDecoder.decodeBuffer(selfId(" Inspecao ") + operator(-235505200, -466333090))
        assertEquals("Inspecao", d.description)
        assertEquals(-23.55052, d.opLat!!, 1e-9)
        assertEquals(-46.633309, d.opLng!!, 1e-9)
    }

    @Test
    fun manufacturerDataWinsOverServiceDataAndEmptyGivesNothing() {
        assertEquals("MFG", OdIdDecoder.decodeAdvertisement(basicId("SVC"), basicId("MFG")).uasId)
        assertEquals(OdIdDecoder.Decoded(), OdIdDecoder.decodeAdvertisement(ByteArray(0), null))
    }
}
