/*
 * Frame, CRC and XOR rules: a frame split over notifications comes out of FrameReassembler once,
 * noise before it is dropped, and the password frame round-trips through XOR and CRC16/MODBUS.
 */
package com.dorlabex.jlcg.ble

import com.dorlabex.jlcg.protocol.Auth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * These are plain JVM tests with no Robolectric runner, so FrameCodec, FrameReassembler and Codec
 * run without Android.
 */
class FrameCodecTest {
    @Test
    fun frameSplitAcrossNotificationsIsReassembled() {
        // The 40-byte payload makes the frame longer than the 20-byte first slice, so the frame
        // has to be split across two feeds.
        val payload = ByteArray(40) { it.toByte() }
        val frame = FrameCodec.build(0x81, payload, 7)
        val next = FrameCodec.build(0x01, byteArrayOf(9), 8)
        val r = FrameReassembler()
        // 噪声 + 半帧：无输出
        assertTrue(r.feed(byteArrayOf(0x11, 0x22) + frame.copyOfRange(0, 20)).isEmpty())
        // This feed completes the first frame and also carries the first 3 bytes of the next one.
        // Only the complete frame comes out; the 3 bytes stay buffered for the next feed.
        val out = r.feed(frame.copyOfRange(20, frame.size) + next.copyOfRange(0, 3))
        assertEquals(1, out.size)
        assertEquals(0x81, out[0].cmd)
        assertEquals(7, out[0].seq)
        assertArrayEquals(payload, out[0].payload)
        assertEquals(listOf(0x01), r.feed(next.copyOfRange(3, next.size)).map { it.cmd })
    }

    @Test
    fun crcAndXorRulesRoundTrip() {
        // CRC-16/MODBUS check value
        assertEquals(0x4B37, Codec.crc16Modbus("123456789".toByteArray()))
        // These are the nine check bytes followed by the CRC 0x4B37 low byte first (0x37, 0x4B),
        // so the trailing CRC is read little-endian.
        assertTrue(Codec.verifyCrc16Le(byteArrayOf(0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x37, 0x4B)))
        // The CRC of the single byte "1" is not 0x4B37, so the check fails.
        assertFalse(Codec.verifyCrc16Le(byteArrayOf(0x31, 0x37, 0x4B)))

        val raw = Auth.buildAuthFrame("123456", 5)
        val (len, frame) = FrameCodec.parseAt(raw, 0)!!
        assertEquals(raw.size, len)
        assertEquals(0x50, frame.cmd)
        // Byte 1 of the raw frame carries the sequence number passed to buildAuthFrame.
        assertEquals(5, raw[1].toInt())
        val body = Codec.xorCipher(frame.payload, Auth.PUBLIC_KEY)
        assertEquals("123456", String(body, 0, 6))
        // Once the XOR is removed, the payload is the 6 password bytes followed by their CRC,
        // stored big-endian, unlike the frame's own trailing CRC.
        assertEquals(Codec.crc16Modbus(body, 0, 6), Codec.readU16BE(body, 6))
        // 任一字节出错，帧校验失败
        raw[6] = (raw[6].toInt() xor 1).toByte()
        assertNull(FrameCodec.parseAt(raw, 0))
    }
}
