/*
 * Builds and parses link frames. A frame is the head byte 0xA5, the seq, the payload length, the
 * cmd, the payload, and a CRC16/MODBUS over all bytes before it, stored little-endian - six bytes
 * besides the payload, so byte 1 is always the seq and byte 3 the cmd.
 */
package com.dorlabex.jlcg.ble

/**
 * 帧格式：`A5 | Seq | Len | Cmd | Payload(Len) | CRC16 LE`。
 * CRC16/MODBUS 覆盖帧头到 payload 末尾。
 */
object FrameCodec {
    const val HEAD: Byte = 0xA5.toByte()
    /** 帧头 4 字节 + CRC 2 字节。 */
    const val OVERHEAD = 6
    const val MAX_PAYLOAD = 0xFF

    /** 封帧；payload 超过 255 字节抛 IllegalArgumentException。 */
    fun build(cmd: Int, payload: ByteArray, seq: Int): ByteArray {
        require(payload.size <= MAX_PAYLOAD) { "payload 过长 ${payload.size}" }
        val out = ByteArray(payload.size + OVERHEAD)
        out[0] = HEAD
        out[1] = seq.toByte()
        out[2] = payload.size.toByte()
        out[3] = cmd.toByte()
        payload.copyInto(out, 4)
        val crc = Codec.crc16Modbus(out, 0, 4 + payload.size)
        out[out.size - 2] = crc.toByte()
        out[out.size - 1] = (crc shr 8).toByte()
        return out
    }

    /**
     * Parses the frame starting at [offset]. Returns the frame's length in bytes paired with the
     * frame, or null when the head byte is wrong, the bytes end before the frame does, or the CRC
     * does not match.
     */
    fun parseAt(bytes: ByteArray, offset: Int): Pair<Int, Frame>? {
        if (offset < 0 || bytes.size - offset < OVERHEAD || bytes[offset] != HEAD) return null
        val len = bytes[offset + 2].toInt() and 0xFF
        val total = len + OVERHEAD
        if (bytes.size - offset < total) return null
        val crc = Codec.crc16Modbus(bytes, offset, 4 + len)
        if (crc != Codec.readU16LE(bytes, offset + 4 + len)) return null
        val frame = Frame(
            cmd = bytes[offset + 3].toInt() and 0xFF,
            seq = bytes[offset + 1].toInt() and 0xFF,
            payload = bytes.copyOfRange(offset + 4, offset + 4 + len),
        )
        return total to frame
    }
}
