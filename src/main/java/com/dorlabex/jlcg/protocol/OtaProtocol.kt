/*
 * Encodes and decodes the byte payloads of an OTA firmware transfer, all multi-byte fields
 * big-endian through Codec. buildStartPayload opens a transfer, and its 12-byte form advertises
 * window support. parseBlockAck reads the device's reply, and supportsWindow checks its fw_caps.
 * Data then goes out either as sequenced blocks (buildDataPayload) or as windowed packets
 * (buildWindowPayload), which parseWinAck acknowledges. parseProgress reports progress in one of
 * three length-dependent layouts.
 */
package com.dorlabex.jlcg.protocol

import com.dorlabex.jlcg.ble.Codec

/**
 * OTA 协议体编解码:开始负载、进度回包、数据块/窗口包负载与块级 ACK。
 */
object OtaProtocol {

    const val STAGE_CACHE = 0
    const val STAGE_VERIFIED = 1
    const val STAGE_BURNING = 2
    const val STAGE_DONE = 3

    // 进度回包 status 原值(≥10B 布局)
    const val STATUS_RUNNING = 0
    /**
     * These raw codes apply only to the layouts of 10 bytes or more; v1 uses 4 for complete and 5
     * for error, so statusRaw must be read together with layout.
     */
    const val STATUS_COMPLETE = 1
    const val STATUS_ERROR = 2

    const val TARGET_MCU_CHARGER = 1
    const val TARGET_MCU_DISPLAY = 2

    /**
     * 构造 OTA 开始负载,两种长度:
     *  - 11 字节: u32 FS | u16 target | u16 ver | u8 force | u16 CRC16
     *  - 12 字节: 上述 11 字节 + u8 caps(恒为 1,声明支持窗口协议)
     */
    fun buildStartPayload(
        firmwareSize: Int,
        targetMcu: Int,
        firmwareVersion: Int,
        force: Boolean,
        crc16: Int,
        caps: Boolean = false,
    ): ByteArray {
        // With caps off the payload is 11 bytes and the CRC in bytes 9–10 ends it; with caps on,
        // byte 11 is appended and set to 1.
        val n = if (caps) 12 else 11
        val out = ByteArray(n)
        Codec.writeU32BE(out, 0, firmwareSize)
        // Only the low 16 bits of targetMcu and firmwareVersion are written, so larger values wrap
        // silently.
        Codec.writeU16BE(out, 4, targetMcu and 0xFFFF)
        Codec.writeU16BE(out, 6, firmwareVersion and 0xFFFF)
        out[8] = (if (force) 1 else 0).toByte()
        Codec.writeU16BE(out, 9, crc16)
        if (caps) out[11] = 1
        return out
    }

    /**
     * 解析进度回包,按长度区分布局:
     *  - ≥10B(v2,≥11B 为 v3): u32 received | u32 total | u8 status | u8 errCode | [u8 stage]
     *    status: 1 → complete / 2 → error / 其他 → receiving
     *  - 9B(v1): u32 total | u32 received | u8 status
     *    status: 3 → verifying / 4 → complete / 5 → error / 其他 → receiving;error 时 errCode=4
     * 不足 9B 返回 null。
     */
    fun parseProgress(payload: ByteArray): Progress? {
        // A payload of 9 bytes takes the v1 branch, 10 bytes gives v2 and 11 or more gives v3;
        // anything shorter yields null.
        if (payload.size < 9) return null

        if (payload.size >= 10) {
            val statusRaw = payload[8].toInt() and 0xFF
            val status = when (statusRaw) {
                STATUS_COMPLETE -> "complete"
                STATUS_ERROR -> "error"
                else -> "receiving"
            }
            // Each u32 is masked into a Long, so 0xFFFFFFFF reads as 4294967295 rather than -1.
            return Progress(
                Codec.readU32BE(payload, 0).toLong() and 0xFFFFFFFFL,
                Codec.readU32BE(payload, 4).toLong() and 0xFFFFFFFFL,
                statusRaw,
                payload[9].toInt() and 0xFF,
                if (payload.size >= 11) payload[10].toInt() and 0xFF else null,
                status,
                if (payload.size >= 11) "v3" else "v2",
            )
        }

        // v1:received 与 total 位置互换
        val statusRaw = payload[8].toInt() and 0xFF
        val status = when (statusRaw) {
            3 -> "verifying"
            4 -> "complete"
            5 -> "error"
            else -> "receiving"
        }
        // In v1 the first word is total and the second is received, hence offsets 4 and 0 here;
        // errorCode is not on the wire and is set to 4 only for status 5.
        return Progress(
            Codec.readU32BE(payload, 4).toLong() and 0xFFFFFFFFL,
            Codec.readU32BE(payload, 0).toLong() and 0xFFFFFFFFL,
            statusRaw,
            if (status == "error") 4 else 0,
            null,
            status,
            "v1",
        )
    }

    data class Progress(
        val received: Long,
        val total: Long,
        val statusRaw: Int,       // 回包中的 status 原值
        val errorCode: Int,
        val stage: Int?,          // 仅 v3 携带;其他布局为 null
        val status: String,       // "receiving" / "verifying" / "complete" / "error"
        val layout: String,       // "v1" | "v2" | "v3"
    )

    // ---- 窗口协议 ----

    const val CAP_WINDOW = 1
    const val WIN_PKT_MAX = 8
    const val WIN_DATA_MAX = 232
    /**
     * Equals WIN_PKT_MAX × WIN_DATA_MAX: 8 × 232 = 1856 bytes per full window.
     */
    const val WIN_SIZE = 1856

    // WIN ack status
    const val WIN_ACK_OK = 1
    const val WIN_ACK_MISSING = 2
    const val WIN_ACK_ERROR = 3

    /**
     * Each field is a single unsigned byte, 0–255; bitmap therefore holds 8 bits, matching
     * WIN_PKT_MAX.
     */
    data class WinAck(val win: Int, val status: Int, val bitmap: Int)

    /**
     * 窗口包负载: win | pkt_idx | pkt_cnt | rsv(0) | data(≤232)。
     * 校验:data ≤232 / pkt_idx < pkt_cnt。
     */
    fun buildWindowPayload(win: Int, pktIdx: Int, pktCnt: Int, data: ByteArray): ByteArray {
        require(data.size <= WIN_DATA_MAX) { "窗口包数据超上限 ${data.size}>$WIN_DATA_MAX" }
        require(pktIdx < pktCnt) { "pkt_idx($pktIdx) 必须小于 pkt_cnt($pktCnt)" }
        /**
         * A 4-byte header precedes the data, so a full 232-byte chunk yields a 236-byte payload.
         */
        val out = ByteArray(4 + data.size)
        /**
         * toByte keeps only the low 8 bits of win, pktIdx and pktCnt.
         */
        out[0] = win.toByte()
        out[1] = pktIdx.toByte()
        out[2] = pktCnt.toByte()
        out[3] = 0
        data.copyInto(out, 4)
        return out
    }

    /** 解析 WIN ack: win | status | bitmap(各 u8)。 */
    fun parseWinAck(payload: ByteArray): WinAck? {
        if (payload.size < 3) return null
        return WinAck(
            win = payload[0].toInt() and 0xFF,
            status = payload[1].toInt() and 0xFF,
            bitmap = payload[2].toInt() and 0xFF,
        )
    }

    /** BlockAck 携带的 fw_caps bit0 置位时支持窗口协议;不带 fw_caps 视为不支持。 */
    fun supportsWindow(ack: BlockAck): Boolean =
        (ack.fwCaps ?: 0) and CAP_WINDOW != 0

    /** 数据块下发负载: blockSeq(u16 BE) + data */
    fun buildDataPayload(blockSeq: Int, data: ByteArray): ByteArray {
        val out = ByteArray(2 + data.size)
        // Sequence numbers wrap at 16 bits, so 65536 is sent as 0.
        Codec.writeU16BE(out, 0, blockSeq and 0xFFFF)
        data.copyInto(out, 2)
        return out
    }

    /**
     * 解析块级 ACK,三种长度:
     *  - 2B: u16 blockSeq;result 缺省时 blockSeq=0 记 0,否则记 2
     *  - 3B: blockSeq 后 1B result
     *  - 4B: 再 1B fw_caps(bit0=支持窗口协议)
     */
    fun parseBlockAck(payload: ByteArray): BlockAck? {
        if (payload.size < 2) return null
        val blockSeq = Codec.readU16BE(payload, 0)
        // Without a result byte, blockSeq 0 yields result 0 and any other sequence yields 2, e.g.
        // [0x00,0x05] gives blockSeq 5, result 2.
        val result = if (payload.size >= 3) {
            payload[2].toInt() and 0xFF
        } else if (blockSeq == 0) {
            0
        } else {
            2
        }
        val fwCaps = if (payload.size >= 4) payload[3].toInt() and 0xFF else null
        return BlockAck(blockSeq, result, fwCaps)
    }

    data class BlockAck(val blockSeq: Int, val result: Int, val fwCaps: Int? = null)
}
