/*
 * Stand-in for the charger's OTA side: FakeCharger hands it every frame written to FF06 (CHAR_OTA)
 * together with a reply function that notifies a frame on FF06 with the request's seq.
 * START (0x60) opens a download area of the announced size and is answered by 0x71 (with fw_caps
 * when the 12-byte form asks and the charger has the window capability); 0x61 blocks are stored and
 * acknowledged by 0x71, 0x63 window packets are stored and each whole window acknowledged by 0x72
 * (with the bitmap of what arrived); END (0x62) checks the image against the CRC16 from START and
 * answers 0x70 stage 1 (or an error), after which the burn runs on the main looper and reports
 * 0x70 stage 2 progress up to stage 3 complete, as the real charger does on its own. The OTA
 * registers (1310 cached version, 1311 current version, 1312 last result, 1313 progress %,
 * 1314 stage, 1316 error code) follow along in FakeCharger's register map.
 */
package com.dorlabex.jlcg.stubs.charger

import android.os.Handler
import android.os.Looper
import com.dorlabex.jlcg.ble.Codec
import com.dorlabex.jlcg.ble.Frame
import com.dorlabex.jlcg.ota.OtaCharger
import com.dorlabex.jlcg.protocol.OtaProtocol

/** 充电器替身的 OTA 侧。 */
class ChargerOtaSide(val charger: FakeCharger) {
    /** fw_caps bit0：是否宣告窗口协议（0x63）；关掉时 app 走 0x61 停等。 */
    var windowCapable = true

    /**
     * Test hook: the image byte at this offset is stored inverted, as a radio error the link CRC
     * missed would leave it, so END finds a CRC mismatch. -1 stores every byte as received.
     */
    var corruptImageOffset = -1

    /**
     * Test hook: false answers 0x70 in the 10-byte v2 layout, which has no stage byte, as older
     * charger firmware does.
     */
    var progressWithStage = true

    /** Image installed by the last burn that reached stage 3, or null. */
    var installedImage: ByteArray? = null
        private set

    private val handler = Handler(Looper.getMainLooper())

    // 下载区状态（START 建立）
    private var image: ByteArray? = null
    private var imageCrc = 0
    private var imageVersion = 0
    private var received: BooleanArray = BooleanArray(0)   // 每字节是否收到
    private var burning = false

    // 窗口状态：win 为 u8 回绕，absWin 为绝对窗口号
    private var absWin = 0
    private var winBitmap = 0

    fun onFrame(frame: Frame, reply: (cmd: Int, payload: ByteArray) -> Unit) {
        when (frame.cmd) {
            0x60 -> onStart(frame.payload, reply)
            0x61 -> onBlock(frame.payload, reply)
            0x63 -> onWindowPacket(frame.payload, reply)
            0x62 -> onEnd(reply)
        }
    }

    private fun blockAck(seq: Int, result: Int, caps: Int? = null): ByteArray {
        val out = ByteArray(if (caps != null) 4 else 3)
        Codec.writeU16BE(out, 0, seq)
        out[2] = result.toByte()
        if (caps != null) out[3] = caps.toByte()
        return out
    }

    private fun onStart(p: ByteArray, reply: (Int, ByteArray) -> Unit) {
        if (p.size < 11) { reply(0x71, blockAck(0xFFFF, 0)); return }
        val size = Codec.readU32BE(p, 0)
        val version = Codec.readU16BE(p, 6)
        val force = p[8].toInt() != 0
        val withCaps = p.size >= 12
        // 未认证 / 大小不合 / 下载区忙（烧写中） / 非强制且版本不比 1311 新 → 拒绝（版本 0 不比较）
        val accepted = charger.authenticated && size in 1..MAX_IMAGE && !burning &&
            (force || version == 0 || version > (charger.register(1311) ?: 0))
        if (!accepted) { reply(0x71, blockAck(0xFFFF, 0)); return }
        image = ByteArray(size)
        received = BooleanArray(size)
        imageCrc = Codec.readU16BE(p, 9)
        imageVersion = version
        absWin = 0
        winBitmap = 0
        setOtaRegisters(progress = 0, stage = OtaProtocol.STAGE_CACHE, error = 0)
        val caps = if (withCaps) (if (windowCapable) OtaProtocol.CAP_WINDOW else 0) else null
        reply(0x71, blockAck(0xFFFF, 1, caps))
    }

    /** 把 data 存入下载区 [offset]；越界返回 false。 */
    private fun store(offset: Int, data: ByteArray): Boolean {
        val img = image ?: return false
        if (offset < 0 || offset + data.size > img.size) return false
        for (i in data.indices) {
            val at = offset + i
            img[at] = if (at == corruptImageOffset) data[i].toInt().inv().toByte() else data[i]
            received[at] = true
        }
        return true
    }

    private fun onBlock(p: ByteArray, reply: (Int, ByteArray) -> Unit) {
        if (p.size < 2) return
        val seq = Codec.readU16BE(p, 0)
        val ok = store(seq * OtaCharger.BLOCK_DATA_MAX, p.copyOfRange(2, p.size))
        reply(0x71, blockAck(seq, if (ok) 1 else 0))
    }

    private fun onWindowPacket(p: ByteArray, reply: (Int, ByteArray) -> Unit) {
        if (p.size < 4 || image == null) return
        val win = p[0].toInt() and 0xFF
        val idx = p[1].toInt() and 0xFF
        val cnt = p[2].toInt() and 0xFF
        // 下一窗的首包：前移窗口并清空位图；本窗的重发包保持原位图
        if (win != (absWin and 0xFF)) {
            if (win != ((absWin + 1) and 0xFF)) { reply(0x72, byteArrayOf(win.toByte(), OtaProtocol.WIN_ACK_ERROR.toByte(), 0)); return }
            absWin++
            winBitmap = 0
        }
        val before = winBitmap
        if (!store(absWin * OtaProtocol.WIN_SIZE + idx * OtaProtocol.WIN_DATA_MAX, p.copyOfRange(4, p.size))) {
            reply(0x72, byteArrayOf(win.toByte(), OtaProtocol.WIN_ACK_ERROR.toByte(), before.toByte()))
            return
        }
        winBitmap = winBitmap or (1 shl idx)
        val full = (1 shl cnt) - 1
        // 整窗到齐（或收到本窗末包时）回 0x72：齐 → status 1，缺 → status 2 + 位图
        if ((winBitmap == full && before != full) || idx == cnt - 1) {
            val status = if (winBitmap == full) OtaProtocol.WIN_ACK_OK else OtaProtocol.WIN_ACK_MISSING
            reply(0x72, byteArrayOf(win.toByte(), status.toByte(), winBitmap.toByte()))
        }
    }

    /** 0x70 v3 负载：received | total | status | errCode | stage。 */
    private fun progress(received: Int, total: Int, status: Int, errCode: Int, stage: Int): ByteArray {
        val out = ByteArray(11)
        Codec.writeU32BE(out, 0, received)
        Codec.writeU32BE(out, 4, total)
        out[8] = status.toByte()
        out[9] = errCode.toByte()
        out[10] = stage.toByte()
        return if (progressWithStage) out else out.copyOf(10)
    }

    private fun onEnd(reply: (Int, ByteArray) -> Unit) {
        val img = image ?: return
        val total = img.size
        image = null
        val got = received.count { it }
        val error = when {
            got < total -> ERR_INCOMPLETE
            Codec.crc16Modbus(img) != imageCrc -> ERR_CRC
            else -> 0
        }
        if (error != 0) {
            charger.setRegister(1312, RESULT_FAILED)
            setOtaRegisters(progress = 0, stage = OtaProtocol.STAGE_CACHE, error = error)
            reply(0x70, progress(got, total, OtaProtocol.STATUS_ERROR, error, OtaProtocol.STAGE_CACHE))
            return
        }
        charger.setRegister(1310, imageVersion)
        setOtaRegisters(progress = 60, stage = OtaProtocol.STAGE_VERIFIED, error = 0)
        reply(0x70, progress(total, total, OtaProtocol.STATUS_RUNNING, 0, OtaProtocol.STAGE_VERIFIED))
        // 烧写在设备侧进行：按 BURN_STEPS 步上报 stage 2，最后 stage 3 complete
        burning = true
        for (step in 1..BURN_STEPS) {
            handler.postDelayed({
                if (step < BURN_STEPS) {
                    setOtaRegisters(progress = 60 + 40 * step / BURN_STEPS, stage = OtaProtocol.STAGE_BURNING, error = 0)
                    reply(0x70, progress(total * step / BURN_STEPS, total, OtaProtocol.STATUS_RUNNING, 0, OtaProtocol.STAGE_BURNING))
                } else {
                    burning = false
                    installedImage = img
                    if (imageVersion != 0) charger.setRegister(1311, imageVersion)
                    charger.setRegister(1312, RESULT_OK)
                    setOtaRegisters(progress = 100, stage = OtaProtocol.STAGE_DONE, error = 0)
                    reply(0x70, progress(total, total, OtaProtocol.STATUS_COMPLETE, 0, OtaProtocol.STAGE_DONE))
                }
            }, BURN_STEP_MS * step)
        }
    }

    private fun setOtaRegisters(progress: Int, stage: Int, error: Int) {
        charger.setRegister(1313, progress)
        charger.setRegister(1314, stage)
        charger.setRegister(1316, error)
    }

    companion object {
        /** 下载区容量。 */
        const val MAX_IMAGE = 512 * 1024
        const val BURN_STEPS = 4
        const val BURN_STEP_MS = 100L
        const val ERR_CRC = 3
        const val ERR_INCOMPLETE = 5
        /** 1312 最近升级结果：0 未升级 / 1 成功 / 2 失败。 */
        const val RESULT_OK = 1
        const val RESULT_FAILED = 2
    }
}
