/*
 * Joins frames that arrive split over several notifications (or several writes) on one
 * characteristic. Bytes are buffered until a whole frame is there; each whole frame is handed out
 * once, and bytes that cannot start a frame (no head byte, or a failed CRC) are dropped.
 */
package com.dorlabex.jlcg.ble

/** 按特征的分包重组器：不完整的帧留在缓冲区等下一包。 */
class FrameReassembler {
    private var buffer = ByteArray(0)

    /** 追加 [bytes]，每凑齐一帧回调一次 [onFrame]。 */
    @Synchronized
    fun feed(bytes: ByteArray, onFrame: (Frame) -> Unit) {
        val buf = buffer + bytes
        var off = 0
        while (true) {
            // 丢弃帧头之前的杂字节
            while (off < buf.size && buf[off] != FrameCodec.HEAD) off++
            if (buf.size - off < FrameCodec.OVERHEAD) break
            val need = (buf[off + 2].toInt() and 0xFF) + FrameCodec.OVERHEAD
            // 帧未收齐：保留，等下一包
            if (buf.size - off < need) break
            val parsed = FrameCodec.parseAt(buf, off)
            if (parsed == null) {
                // CRC 不符：这个 A5 不是帧头，跳过它继续找
                off++
                continue
            }
            onFrame(parsed.second)
            off += parsed.first
        }
        buffer = buf.copyOfRange(off, buf.size)
    }

    /** 同 [feed]，把凑齐的帧作为列表返回。 */
    fun feed(bytes: ByteArray): List<Frame> {
        val frames = mutableListOf<Frame>()
        feed(bytes) { frames.add(it) }
        return frames
    }
}
