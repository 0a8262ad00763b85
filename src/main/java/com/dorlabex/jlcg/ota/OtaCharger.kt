/*
 * Runs a charger firmware upgrade over the BLE link's OTA characteristic as one suspending
 * sequence. start() resets per-run state and launches a collector that routes incoming
 * 0x70/0x71/0x72 frames to the handle* methods, then runs begin, transfer and end in that order.
 * Each outgoing command parks a CompletableDeferred in ackWaiter, winAckWaiter or progressWaiters,
 * and the matching handler completes it, so at most one block or window reply is awaited at a
 * time. Progress goes out through the ui StateFlow. start() returns at Stage 1, but the collector
 * keeps delivering 0x70 frames for burn progress and the final "done" until release() cancels it.
 */
package com.dorlabex.jlcg.ota

import android.os.SystemClock
import android.util.Log
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.Cmd
import com.dorlabex.jlcg.ble.Codec
import com.dorlabex.jlcg.ble.FrameCodec
import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 经 [link] 的 FF06（charOta）执行充电器 OTA。
 *
 * 流程：START(0x60) → DATA 传输 → END(0x62)，再等 0x70 Stage≥1 即视为阶段一完成：
 *
 *   1. START(0x60)          → 0x71 BlockAck result:1 表示接受；先发带 caps 的 12B，被拒则回退 11B
 *   2. 传输                  → 窗口模式（0x63 多包 + 0x72 位图反馈）或停等模式（0x61 逐块 + 0x71）
 *   3. END(0x62)            → 等 0x70 Stage≥1（缓存+校验通过）
 *
 * Stage 1 仅代表「缓存完整 + 校验通过」，之后的烧写（Stage 2/3）由设备自行完成，进度仍经 0x70 上报。
 * 完成判定：0x70 status=complete 且 Stage 未知或 ≥3 时一次性 complete。
 */
class OtaCharger(
    private val link: BleLink,
    private val scope: CoroutineScope,
) {
    // ==================== 公共状态（与 OTA 页面绑定）====================
    data class UiState(
        val phase: String = "idle",     // idle | begin | transfer | verify | verified | burn | stage2_retry | done | error
        val percent: Int = 0,           // 0..100 (60 上传 / 40 烧写)
        val stage: Int = 0,             // 0 待命 | 1 缓存+校验通过 | 2 烧写中 | 3 完成
        val sent: Int = 0,
        val total: Int = 0,
        val message: String? = null,
        val detached: Boolean = false,  // 用户已离开当页
    )

    /**
     * Every write goes through update or a full replacement, and log() also overwrites the message
     * field on each call.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // 等待中的 0x71 ACK（同一时刻最多 1 个）
    private data class PendingAck(
        val expectSeq: Int,
        val deferred: CompletableDeferred<OtaProtocol.BlockAck>,
    )

    /** 0x70 进度等待者：谓词命中时以该进度快照完成。 */
    private class ProgressWaiter(
        val predicate: (OtaProtocol.Progress) -> Boolean,
        val deferred: CompletableDeferred<OtaProtocol.Progress>,
    )

    /** 窗口整窗反馈（0x72）等待者。 */
    private data class PendingWinAck(
        val expectWin: Int,
        val deferred: CompletableDeferred<OtaProtocol.WinAck>,
    )

    /**
     * Set just before a START or DATA write. Cleared by handleBlockAck on a seq match or by
     * releaseAck, and a new assignment replaces any earlier one.
     */
    private var ackWaiter: PendingAck? = null
    private var winAckWaiter: PendingWinAck? = null
    /**
     * Any number of waiters may be registered. fulfillProgressWaiters removes those whose
     * predicate matches, and rejectProgressWaiters empties the list.
     */
    private val progressWaiters = mutableListOf<ProgressWaiter>()
    /**
     * Checked by checkAbort at each loop step and by the ACK handlers, which drop frames once it
     * is set. Only start() resets it.
     */
    private var aborted = false

    // ==================== 传输状态 ====================
    private var blocks: List<ByteArray> = emptyList()
    /**
     * Per-block sizes that ackBlock adds to bytesDone. Every entry is BLOCK_DATA_MAX except
     * possibly the last.
     */
    private var blockLens: List<Int> = emptyList()
    /**
     * One flag per block, rebuilt in start(). ackBlock scans it from doneSeq, so bytesDone only
     * counts a contiguous prefix of confirmed blocks.
     */
    private val acked = mutableListOf<Boolean>()
    /**
     * The whole image is kept for window mode, which slices it by offset instead of using blocks.
     */
    private var firmwareData = ByteArray(0)
    private var winMode = false  // true = 0x63 窗口传输，false = 0x61 停等
    private var nextSeq = 0      // 下一个待发块
    private var doneSeq = 0      // 连续已完成块数（驱动累计进度）
    private var bytesDone = 0
    /**
     * Firmware size in bytes and the denominator of both progress ratios in emitProgress. A total
     * of zero yields 0%.
     */
    private var total = 0
    /**
     * Feeds link.otaPush frames to the handlers. It is cancelled by release() and replaced on
     * every start().
     */
    private var collector: Job? = null

    // 0x70：stage 只前进不倒退
    private var stage = 0              // 0..3
    private var burnReceived = 0L      // burn 阶段设备上报的累计字节
    private var completed = false      // complete 幂等

    // 用户已离开当页：升级继续，但失败不再写错误 UI
    private var detached = false

    // ==================== 耗时统计（[OTA-TIM] 日志） ====================
    private var t0 = 0L                          // start() 入口时刻
    private var t1Start = 0L                     // 阶段一传输起点
    private val blockDts = ArrayList<Long>()     // 单块 RTT dt（ms），停等模式
    private var retransTotal = 0                 // 停等模式累计块重传数
    private val winDts = ArrayList<Long>()       // 单窗口整窗往返 winMs（ms），窗口模式
    private var winResent = 0                    // 窗口缺包补发累计包数
    private var winTimeoutRetrans = 0            // 窗口 ACK 超时整窗重发累计次数

    /**
     * 启动升级。挂起直到达到 Stage 1（缓存+校验通过）；失败时写错误 UI、释放资源并重抛。
     * 调用前须已连接、已认证。
     */
    suspend fun start(
        firmware: ByteArray,
        firmwareVersion: Int = 0,
        force: Boolean = false,
        targetMcu: Int = OtaProtocol.TARGET_MCU_CHARGER,
    ) {
        // Preconditions are checked before any state is reset, so a rejected call leaves the
        // previous run's UI untouched.
        if (link.state.value != BleLink.State.READY) throw IllegalStateException("蓝牙未连接")
        // 未认证时设备不接受升级指令，不发 0x60 以免无意义超时。
        if (!link.authenticated.value) {
            throw IllegalStateException("请先在设备页完成密码认证（未认证时设备不接受升级指令）")
        }
        if (firmware.isEmpty()) throw IllegalStateException("固件为空")

        // 重置所有跨轮状态，否则二次升级会被上次终态短路。
        t0 = SystemClock.elapsedRealtime()
        t1Start = 0L
        blockDts.clear(); winDts.clear()
        retransTotal = 0; winResent = 0; winTimeoutRetrans = 0
        total = firmware.size
        firmwareData = firmware
        blocks = chunkize(firmware)
        blockLens = blocks.map { it.size }
        // acked is refilled with exactly blocks.size false entries, so indices in ackBlock line up
        // with block seqs.
        acked.clear(); for (i in blocks.indices) acked.add(false)
        nextSeq = 0; doneSeq = 0
        bytesDone = 0; burnReceived = 0
        stage = 0; aborted = false
        detached = false; completed = false
        winMode = false; winAckWaiter = null
        // The UI is replaced rather than copied, so stale stage, percent or detached values from
        // an earlier run are cleared.
        _ui.value = UiState(phase = "begin", total = total)
        // A CRC-16/MODBUS over the whole image is sent in START and logged as four hex digits.
        val crc16 = Codec.crc16Modbus(firmware)
        log("total=$total blocks=${blocks.size} crc=0x${"%04X".format(crc16)} fwVer=$firmwareVersion force=$force")

        // ---- 重建 collector：把 otaPush 上的 0x70/0x71/0x72 分发给本实例 ----
        collector?.cancel()
        // The collector is launched before any command is sent. Frames whose parse returns null,
        // or whose cmd is anything else, are ignored.
        collector = scope.launch {
            link.otaPush.collect { frame ->
                when (frame.cmd) {
                    Cmd.OTA_PROGRESS -> OtaProtocol.parseProgress(frame.payload)?.let { handleProgress(it) }
                    Cmd.OTA_RETRANSMIT -> OtaProtocol.parseBlockAck(frame.payload)?.let { handleBlockAck(it) }
                    Cmd.OTA_WIN_ACK -> OtaProtocol.parseWinAck(frame.payload)?.let { handleWinAck(it) }
                }
            }
        }

        // Any exception from begin, transfer or end lands in the catch below, including a waiter
        // rejected by abort or release.
        try {
            doBegin(total, crc16, targetMcu, firmwareVersion, force)
            phase("transfer")
            // 窗口模式（fw_caps bit0=1 且 MTU≥247）走 0x63 多包窗口；否则走 0x61 停等。
            t1Start = SystemClock.elapsedRealtime()
            // winMode is decided inside doBegin, so the transfer path can only be chosen after
            // START succeeds.
            if (winMode) transferWindows() else transferAll()
            logStage1Summary()
            phase("verify")
            doEnd()
            // Stage 1 = 仅「缓存+校验通过」，后续应用固件由设备自行完成。
            log("stage1 done (cached & verified), stage2 runs on device")
            // This final emit publishes the percentage for the confirmed byte count. start() then
            // returns while the collector keeps tracking stages 2 and 3.
            emitProgress()
        } catch (e: Exception) {
            // 已离开当页：静默结束。
            if (detached) return
            // 仅未完成且非用户中止时写错误 UI（避免覆盖已 complete 的成功页与 abort 的 idle 提示）。
            if (!completed && !aborted) {
                _ui.update { it.copy(phase = "error", message = e.message) }
            }
            // Rejects the remaining waiters and cancels the collector before rethrowing. On the
            // detached path, detach() has already run release, which is why the early return skips
            // it.
            release()
            throw e
        }
    }

    /**
     * 用户停止升级：置中止标志（后续 [checkAbort] 即抛）、释放等待者，
     * 并以 "idle"（而非 "error"）提示设备将自动恢复原固件。
     */
    fun abort(reason: String = "aborted") {
        // Idempotent: a second call, or a call after completion, does nothing.
        if (aborted || completed) return
        aborted = true
        log("aborted: $reason")
        // Rejecting the pending deferreds wakes the suspended start() with an exception, and
        // checkAbort stops any loop at its next step.
        release()
        _ui.update { it.copy(phase = "idle", message = "已停止升级，设备将自动恢复原固件") }
    }

    /**
     * 用户已离开当页时调用：置 [detached]，之后失败不再写错误 UI。
     */
    fun detach() {
        // aborted stays false here. The in-flight await fails when release rejects its waiter, and
        // start() then returns silently because detached is set.
        detached = true
        log("detached")
        release()   // 停 collector、释放等待者
        _ui.update { it.copy(detached = true) }
    }

    /** 文件缓存是否已完成（Stage≥1）。 */
    fun isStage2(): Boolean = stage >= 1

    /** 终态（done / error）时重置为 idle，回到干净的升级入口。 */
    fun backToIdle() {
        val p = _ui.value.phase
        // Any other phase is left as it is, so calling this mid-upgrade has no effect.
        if (p == "done" || p == "error") _ui.value = UiState()
    }

    // ==================== 阶段实现 ====================

    /**
     * 发送 START(0x60) 并等待 0x71 回复。若设备拒绝带 caps 的 12B 格式，回退 11B 原格式重试。
     */
    private suspend fun doBegin(
        size: Int,
        crc16: Int,
        targetMcu: Int,
        firmwareVersion: Int,
        force: Boolean,
    ) {
        // Both attempts use the same parameters; only the caps field differs.
        val ack = sendStart(size, crc16, targetMcu, firmwareVersion, force, withCaps = true)
        if (ack.result == 1) {
            applyWindowDecision(ack)
            log("BEGIN ok caps=1 result=1 fwCaps=${ack.fwCaps ?: 0} windowMode=$winMode")
            return
        }
        // 11B fallback：无 caps 字段 → 设备按旧格式解析。
        log("START(12B,caps=1) 被拒 result=${ack.result}，回退 11B 原格式重试")
        val ack11 = sendStart(size, crc16, targetMcu, firmwareVersion, force, withCaps = false)
        if (ack11.result == 1) {
            winMode = false   // 11B → 旧固件（无窗口能力），回退单包 0x61
            log("START(11B) ok → 旧固件（无窗口能力），回退 0x61 停等")
            return
        }
        // A result of 0 maps to code 2, and any other non-1 result maps to code 1. The code
        // appears only in the FAIL log, and the thrown message is the same either way.
        val code = if (ack11.result == 0) 2 else 1
        throw otaFail(code, "设备拒绝开始升级（未认证/大小超限/下载区忙）")
    }

    /** 发送一帧 START(0x60) 并等待对应 0x71；失败或超时时释放 waiter 后抛错。 */
    private suspend fun sendStart(
        size: Int, crc16: Int, targetMcu: Int, firmwareVersion: Int,
        force: Boolean, withCaps: Boolean,
    ): OtaProtocol.BlockAck {
        val payload = OtaProtocol.buildStartPayload(size, targetMcu, firmwareVersion, force, crc16, withCaps)
        val deferred = CompletableDeferred<OtaProtocol.BlockAck>()
        ackWaiter = PendingAck(0xFFFF, deferred)   // BEGIN 的 blockSeq 固定 0xFFFF
        try {
            sendOta(Cmd.OTA_START, payload)
            return withTimeout(BEGIN_TIMEOUT) { deferred.await() }
        } catch (e: Exception) {
            // The waiter is cleared on any failure, so a late reply is logged as unmatched instead
            // of completing a stale deferred.
            releaseAck(null)
            // A missing reply surfaces from withTimeout as TimeoutCancellationException and is
            // rewrapped here as IllegalStateException.
            if (e is TimeoutCancellationException) throw IllegalStateException("开始升级无响应（0x60 超时）", e)
            throw e
        }
    }

    /**
     * 按 BEGIN ACK 判定传输模式。窗口模式（[winMode]=true，0x63）须同时满足：
     *  - 固件宣告窗口能力（fw_caps bit0）；
     *  - 本端 MTU ≥ [WIN_MTU_GATE]（单窗 1856B = 8 包）。
     * 否则回退单包 0x61。
     */
    private fun applyWindowDecision(ack: OtaProtocol.BlockAck) {
        if (!OtaProtocol.supportsWindow(ack)) {
            winMode = false
            log("固件未声明窗口能力（fw_caps=${ack.fwCaps ?: 0}），走 0x61 停等")
            return
        }
        // The MTU is read once at decision time, so a later MTU change does not switch modes
        // mid-transfer.
        val mtu = link.mtu.value
        if (mtu < WIN_MTU_GATE) {
            winMode = false
            log("固件支持窗口化但 MTU=$mtu < $WIN_MTU_GATE，回退 0x61 停等")
            return
        }
        winMode = true
        log("窗口模式启用：fw_caps bit0=1，MTU=$mtu")
    }

    /**
     * 窗口模式传输：按 1856B 分窗 → 每窗切 232B 一包，逐包写 FF06（0x63，无逐包 ACK）
     * → 等 0x72 整窗反馈；缺包补发；完成后进入下一窗。
     */
    private suspend fun transferWindows() {
        val firmware = firmwareData
        // The window count is a ceiling division: 5000 bytes gives (5000 + 1855) / 1856 = 3
        // windows.
        log("窗口模式传输：total=${firmware.size}B winSize=1856B winCnt=${(firmware.size + OtaProtocol.WIN_SIZE - 1) / OtaProtocol.WIN_SIZE}")
        var offset = 0
        var win = 0
        while (offset < firmware.size) {
            checkAbort()
            val end = minOf(offset + OtaProtocol.WIN_SIZE, firmware.size)
            // Each window is split into 232-byte packets. A full 1856-byte window gives 8 packets,
            // and a last window of 1288 bytes gives five of 232 plus one of 128, so 6.
            val pkts = firmware.copyOfRange(offset, end).toList().chunked(OtaProtocol.WIN_DATA_MAX) { it.toByteArray() }
            // The window number is masked to 0..255, so window 256 goes out as 0. handleWinAck
            // compares replies against this masked value.
            sendWindow(win and 0xFF, pkts, winBytesLen = end - offset)
            offset = end
            // bytesDone jumps once per confirmed window, whereas in stop-and-wait ackBlock
            // advances it block by block.
            bytesDone = offset
            emitProgress()
            win++
        }
    }

    /**
     * 发送窗口 [win] 的包并等 0x72 整窗反馈：
     *  - status=1（完整）→ 成功；
     *  - status=2（缺包）→ 按 bitmap 补发缺的包；
     *  - ACK 超时 [WIN_ACK_TIMEOUT] → 重发整窗。
     * 整窗重发超过 [WIN_RETRY_MAX] 次抛错。
     */
    private suspend fun sendWindow(win: Int, pkts: List<ByteArray>, winBytesLen: Int) {
        // missing holds the packet indices still to send. It is reset to all indices on a timeout
        // and narrowed to the bitmap's zero bits on status 2.
        var missing = pkts.indices.toList()   // 第一轮全包
        try {
            var retrans = 0
            while (true) {
                checkAbort()
                val deferred = CompletableDeferred<OtaProtocol.WinAck>()
                // The waiter is installed before the first packet of the round, so a 0x72 that
                // arrives while packets are still going out is still matched.
                winAckWaiter = PendingWinAck(win, deferred)
                val t = SystemClock.elapsedRealtime()   // 每轮（首发/补发/超时重发）重新计时
                for (idx in missing) {
                    checkAbort()
                    sendWindowPacket(win, idx, pkts.size, pkts[idx])
                }
                val txMs = SystemClock.elapsedRealtime() - t
                // A timeout returns null instead of throwing, so it can be counted and retried.
                val ack = withTimeoutOrNull(WIN_ACK_TIMEOUT) { deferred.await() }
                val winMs = SystemClock.elapsedRealtime() - t
                if (ack == null) {
                    winAckWaiter = null
                    retrans++
                    winTimeoutRetrans++
                    trace("[OTA-WIN] win=$win ACK超时 ${WIN_ACK_TIMEOUT}ms → 重发整窗 (retrans=$retrans)")
                    // Only ACK timeouts count toward this limit. With WIN_RETRY_MAX at 5, the
                    // sixth timeout fails, so a window is sent whole at most six times; status-2
                    // rounds are not counted.
                    if (retrans > WIN_RETRY_MAX) throw otaFail(3, "窗口 $win 多次重发无应答")
                    missing = pkts.indices.toList()   // 超时重发整窗
                    continue
                }
                if (ack.status == OtaProtocol.WIN_ACK_OK) {
                    winAckWaiter = null
                    winDts.add(winMs)
                    trace("[OTA-WIN] win=$win OK winMs=$winMs txMs=$txMs txPkts=${missing.size} bytes=$winBytesLen mtu=${link.mtu.value} winNo=${winDts.size}")
                    return
                } else if (ack.status == OtaProtocol.WIN_ACK_MISSING) {
                    // 缺包 → 只补发 bitmap 中为 0 的包。
                    missing = (0 until pkts.size).filter { ((ack.bitmap shr it) and 1) == 0 }
                    if (missing.isEmpty()) {   // status=2 但位图全 1，按完整处理
                        winAckWaiter = null
                        winDts.add(winMs)
                        trace("[OTA-WIN] win=$win status=2 但位图全1，按完整处理 winMs=$winMs")
                        return
                    }
                    winResent += missing.size
                    trace("[OTA-WIN] win=$win MISSING winMs=$winMs bitmap=0x${"%02X".format(ack.bitmap)} 补发${missing.size}包[${missing.joinToString(",")}]")
                    continue   // 补发后等新的 0x72
                } else {
                    winAckWaiter = null
                    throw otaFail(3, "窗口 $win 状态错误 status=${ack.status}")
                }
            }
        } catch (e: Exception) { winAckWaiter = null; throw e }
    }

    /** 组 0x63 窗口帧并写 FF06（无逐包 ACK）。 */
    private suspend fun sendWindowPacket(win: Int, pktIdx: Int, pktCnt: Int, data: ByteArray) {
        val w = link.charOta ?: throw IllegalStateException("FF06 特征不存在")
        val payload = OtaProtocol.buildWindowPayload(win, pktIdx, pktCnt, data)
        val frame = FrameCodec.build(Cmd.OTA_WIN_DATA, payload, link.nextSeq())
        // Uses writeWindowPacket rather than writeRaw, and each packet still takes a fresh link
        // sequence number.
        link.writeWindowPacket(w, frame)
    }

    /** 处理 0x72 窗口反馈，交给等待中的 [sendWindow]（按 win 配对）。 */
    internal fun handleWinAck(w: OtaProtocol.WinAck) {
        if (aborted) return   // 中止后丢弃残响
        val waiter = winAckWaiter ?: run { trace("[OTA-WIN] 0x72 unmatched win=${w.win} status=${w.status}"); return }
        // A 0x72 for another window leaves the waiter in place, so the expected reply can still
        // complete it.
        if (w.win != waiter.expectWin) { trace("[OTA-WIN] 0x72 win 不符 expect=${waiter.expectWin} got=${w.win}"); return }
        winAckWaiter = null
        waiter.deferred.complete(w)
    }

    /** 逐块发 0x61 并等 0x71（停等）。每块最多重传 [BLOCK_RETRY_MAX] 次。 */
    private suspend fun transferAll() {
        // Blocks go out strictly in order with one in flight. Any failure propagates out of the
        // loop before nextSeq moves.
        while (nextSeq < blocks.size) {
            checkAbort()
            val seq = nextSeq
            sendBlock(seq)
            // ackBlock receives the seq that was just sent, and the post-increment then moves on
            // to the next block.
            ackBlock(nextSeq++)
        }
    }

    /**
     * 发送单块并等待与之配对的 0x71。重传复用同一 blockSeq；
     * 超时按 result=2 处理并重传，超过 [BLOCK_RETRY_MAX] 次则整次升级失败。
     */
    private suspend fun sendBlock(seq: Int) {
        // The payload is built once, so every retransmission carries identical bytes and the same
        // block seq.
        val payload = OtaProtocol.buildDataPayload(seq, blocks[seq])
        var attempt = 0
        while (true) {
            checkAbort()
            val deferred = CompletableDeferred<OtaProtocol.BlockAck>()
            ackWaiter = PendingAck(seq, deferred)
            val tSend = SystemClock.elapsedRealtime()
            // frameLen is the built frame size returned by sendOta and is used only for tracing.
            val frameLen = try {
                sendOta(Cmd.OTA_DATA, payload)
            } catch (e: Exception) {
                releaseAck(null)   // 释放 stale waiter，避免后续 0x71 配对到过期 seq
                throw e
            }
            val mtu = link.mtu.value
            trace("[OTA-PKT] block=$seq frameLen=$frameLen mtu=$mtu len=${blocks[seq].size}")
            val res: OtaProtocol.BlockAck = try {
                withTimeout(BLOCK_TIMEOUT) { deferred.await() }
            } catch (_: TimeoutCancellationException) {
                // A timeout becomes a synthetic result 2, which shares the retransmit path taken
                // by any result other than 0 or 1.
                OtaProtocol.BlockAck(seq, 2)
            }
            val dtNow = SystemClock.elapsedRealtime()
            when (res.result) {
                0 -> throw otaFail(1, "设备拒绝数据块，请重新认证后再试")
                1 -> {
                    blockDts.add(dtNow - tSend)   // 单块 RTT dt（ms）= 最后一次发送至成功 0x71 的经过时间
                    trace("[OTA-TIM] block=$seq len=${blocks[seq].size} dt=${dtNow - tSend}ms attempt=${attempt + 1}")
                    return
                }
                else -> {
                    attempt++
                    if (attempt > BLOCK_RETRY_MAX) throw otaFail(3, "数据块 $seq 多次重传无应答")
                    retransTotal++
                    log("retrans seq=$seq attempt=$attempt")
                    // A short pause before the same block is resent.
                    delay(20L)
                }
            }
        }
    }

    /** 阶段一传输结束后打印耗时汇总（mode=window|stopwait）。 */
    private fun logStage1Summary() {
        // Measured from t1Start, so the START exchange is excluded from the total.
        val p1Ms = SystemClock.elapsedRealtime() - t1Start
        if (winMode) {
            if (winDts.isEmpty()) { trace("[OTA-TIM] stage1-summary mode=window windows=0 totalMs=$p1Ms"); return }
            val sorted = winDts.sorted()
            val avg = winDts.average().toLong()
            // p50 is sorted[size / 2], the upper middle for even counts; with 4 samples it is the
            // third smallest.
            trace("[OTA-TIM] stage1-summary mode=window windows=${winDts.size} avgWin=${avg}ms min=${sorted.first()}ms max=${sorted.last()}ms p50=${sorted[sorted.size / 2]}ms resent=$winResent ackTimeoutRetrans=$winTimeoutRetrans totalMs=$p1Ms avgMs=${p1Ms / winDts.size}ms")
        } else {
            if (blockDts.isEmpty()) { trace("[OTA-TIM] stage1-summary mode=stopwait blocks=0 totalMs=$p1Ms"); return }
            val sorted = blockDts.sorted()
            val avg = blockDts.average().toLong()
            val p50 = sorted[sorted.size / 2]
            trace("[OTA-TIM] stage1-summary mode=stopwait blocks=${blockDts.size} avg=${avg}ms min=${sorted.first()}ms max=${sorted.last()}ms p50=${p50}ms retrans=$retransTotal totalMs=$p1Ms")
        }
    }

    /** 块 seq 得到 0x71：标记已完成，并按连续区间推进累计进度。 */
    private fun ackBlock(seq: Int) {
        // In stop-and-wait, blocks are acknowledged in order, so the loop normally advances
        // doneSeq by exactly one. It stops at the first unacknowledged block.
        acked[seq] = true
        while (doneSeq < blocks.size && acked[doneSeq]) {
            bytesDone += blockLens[doneSeq]
            doneSeq++
        }
        emitProgress()
    }

    /** 发送 END(0x62)，等到 Stage≥1（缓存+校验通过）。payload 为空。 */
    private suspend fun doEnd() {
        val payload = ByteArray(0)
        // END carries no payload, and the verification result arrives only through 0x70.
        sendOta(Cmd.OTA_END, payload)
        log("0x62 sent, waiting verify (Stage>=1)")
        // 若此前的 0x70 已报告 Stage≥1（由 handleProgress 记录），直接返回，无须等待。
        if (stage >= 1) return
        // The predicate uses stage when the device reports one. When stage is null it falls back
        // to a complete or error status, and the wait is bounded by VERIFY_TIMEOUT (12 s).
        val p = waitProgress({ it.stage?.let { s -> s >= 1 } ?: (it.status == "complete" || it.status == "error") }, VERIFY_TIMEOUT)
        // The device's error code is used when positive; otherwise code 4 is logged.
        if (p.status == "error") throw otaFail(if (p.errorCode > 0) p.errorCode else 4, "固件整包校验失败，请重试")
        // A final complete may already have moved the stage to 3, which stays.
        stage = maxOf(stage, 1)
    }

    // ==================== 0x70 进度 ====================
    internal fun handleProgress(prog: OtaProtocol.Progress) {
        log("0x70 recv=${prog.received}/${prog.total} status=${prog.status}(${prog.statusRaw}) ec=${prog.errorCode} stage=${prog.stage} [${prog.layout}]")
        // t=+<ms> 相对 start() 入口 t0。
        val t = SystemClock.elapsedRealtime() - t0
        trace("[OTA-BURN] t=+${t}ms recv=${prog.received}/${prog.total} stage=${prog.stage} status=${prog.status}")
        // stage 只前进：进入 2 起按烧写字节重新计数。
        prog.stage?.let { s ->
            if (s > stage) {
                // Only a higher stage replaces the current one. An equal or lower stage is
                // ignored, so the reported stage never moves backward.
                stage = s
                // Entering stage 2 resets burnReceived, so the 60 to 99% range counts burn bytes
                // from zero.
                if (s >= 2) burnReceived = 0
                phase(if (s >= 2) "burn" else "verified")
            }
        }
        // burnReceived only grows, so a smaller received value reported later cannot lower the
        // percentage.
        if (prog.stage != null && prog.stage >= 2 && prog.received > burnReceived) {
            burnReceived = prog.received
        }
        if (prog.status == "error") {
            if (detached) return   // 已离开当页：不写 error
            // 烧写阶段（stage≥2）ec=4：设备会自行重试，继续等待，不终止。
            if (stage >= 2 && prog.errorCode == 4) {
                log("stage2 burn attempt failed ec=4; waiting device retry")
                phase("stage2_retry")
                fulfillProgressWaiters(prog)
                return
            }
            // Any other error ends the run: release rejects all waiters and stops the collector,
            // so a pending doEnd fails.
            release()
            _ui.update { it.copy(phase = "error", message = "设备报告升级错误（ec=${prog.errorCode}）") }
            rejectProgressWaiters(IllegalStateException("设备报告升级错误"))
            return
        }
        emitProgress()
        // stage 未知或 ≥3 的 complete 视为最终完成。
        if (prog.status == "complete" && (prog.stage == null || prog.stage >= 3) && !completed) {
            completed = true; stage = 3; emitProgress(); phase("done")
            // A doEnd still waiting for verification gets this frame before release rejects the
            // waiters.
            fulfillProgressWaiters(prog)
            release()
        }
        // Waiters see every non-error frame, including the final one, after the stage and UI have
        // been updated.
        fulfillProgressWaiters(prog)
    }

    // ==================== 0x71 ACK 配对 ====================
    internal fun handleBlockAck(a: OtaProtocol.BlockAck) {
        if (aborted) return   // 中止后丢弃残响
        val w = ackWaiter
        if (w == null) { log("0x71 unmatched seq=${a.blockSeq} result=${a.result}"); return }
        // A reply for another seq, such as a late ACK for a retransmitted block, is logged and
        // dropped while the waiter keeps waiting.
        if (a.blockSeq != w.expectSeq) { log("0x71 seq mismatch expect=${w.expectSeq} got=${a.blockSeq}"); return }
        ackWaiter = null
        w.deferred.complete(a)
    }

    /**
     * Completes the pending ACK exceptionally, so an await in sendStart or sendBlock resumes with
     * an error. Does nothing when no ACK is pending.
     */
    private fun releaseAck(err: Exception?) {
        val w = ackWaiter ?: return
        ackWaiter = null
        if (err != null) w.deferred.completeExceptionally(err)
        else w.deferred.completeExceptionally(IllegalStateException("已中止"))
    }

    // ==================== 等待进度 ====================
    private suspend fun waitProgress(pred: (OtaProtocol.Progress) -> Boolean, timeoutMs: Long): OtaProtocol.Progress {
        // The waiter is registered before the await, so any matching frame handled after this
        // point completes it.
        val d = CompletableDeferred<OtaProtocol.Progress>()
        val pw = ProgressWaiter(pred, d)
        progressWaiters += pw
        return try {
            withTimeout(timeoutMs) { d.await() }
        } catch (e: TimeoutCancellationException) {
            throw IllegalStateException("等待 0x70 阶段通知超时", e)
        } finally {
            // finally removes the waiter on success, timeout or rejection; after a hit the removal
            // is a no-op.
            progressWaiters.remove(pw)
        }
    }

    /** 把进度快照喂给所有等待中的 waiter；谓词命中则移除并完成。 */
    private fun fulfillProgressWaiters(prog: OtaProtocol.Progress) {
        val iter = progressWaiters.iterator()
        while (iter.hasNext()) {
            val w = iter.next()
            // A throwing predicate counts as no match, so one bad waiter does not stop delivery to
            // the others.
            val hit = try { w.predicate(prog) } catch (e: Exception) { false }
            if (hit) { iter.remove(); w.deferred.complete(prog) }
        }
    }

    // ==================== UI 同步 ====================
    /**
     * 推导并 emit 进度 UI：阶段一按已确认字节映射 0→60%；烧写阶段（stage≥2）按 burnReceived/total
     * 映射 60→99%；完成 = 100。
     */
    private fun emitProgress() {
        val sent = bytesDone
        val pct = when {
            completed -> 100
            stage >= 2 -> run {
                // Example with total 10000: burnReceived 5000 gives 60 + 20 = 80%. A value of
                // 10000 would give 100 but is capped at 99 until completed.
                val r = if (total > 0) (burnReceived.toDouble() / total).coerceAtMost(1.0) else 0.0
                (STAGE1_PROGRESS + Math.round(r * 40).toInt()).coerceAtMost(99)
            }
            else -> {
                // Example: 5000 of 10000 confirmed bytes gives round(0.5 × 60) = 30%.
                val p = if (total > 0) (sent.toDouble() / total).coerceAtMost(1.0) else 0.0
                Math.round(p * STAGE1_PROGRESS).toInt()
            }
        }
        _ui.update { it.copy(percent = pct, stage = stage, sent = sent) }
    }

    /**
     * Changes only the phase and leaves percent and stage to emitProgress.
     */
    private fun phase(p: String) = _ui.update { it.copy(phase = p) }

    /** 中止点统一检查：已 abort 则抛。 */
    private fun checkAbort() {
        if (aborted) throw IllegalStateException("升级已中止")
    }

    // ==================== 外设写 ====================
    /** 组 OTA 帧写入 FF06，返回帧字节数。 */
    private suspend fun sendOta(cmd: Int, payload: ByteArray): Int {
        val w = link.charOta ?: throw IllegalStateException("FF06 特征不存在")
        // Each frame takes a fresh link sequence number, separate from the block or window number
        // inside the payload.
        val seq = link.nextSeq()
        val body = FrameCodec.build(cmd, payload, seq)
        link.writeRaw(w, body)
        return body.size
    }

    /** 统一释放：拒绝在途 ACK / 窗口 ACK / 进度等待者，停 collector。 */
    private fun release() {
        // Runs in order: pending ACK, window ACK, progress waiters, then the collector. Each step
        // is a no-op when nothing is pending, so release can safely run more than once.
        releaseAck(null)
        releaseWinAck()
        rejectProgressWaiters(IllegalStateException("已结束"))
        collector?.cancel(); collector = null
    }

    /** 拒绝在途 0x72 waiter，对称 [releaseAck]。 */
    private fun releaseWinAck() {
        val w = winAckWaiter ?: return
        winAckWaiter = null
        w.deferred.completeExceptionally(IllegalStateException("已结束"))
    }

    private fun rejectProgressWaiters(err: Exception) {
        // Completes from a copy after clearing, so the list is already empty when the rejected
        // waiters resume.
        val list = progressWaiters.toList()
        progressWaiters.clear()
        for (w in list) w.deferred.completeExceptionally(err)
    }

    /**
     * Example: 1000 bytes gives four 236-byte blocks and one of 56.
     */
    private fun chunkize(data: ByteArray): List<ByteArray> =
        data.asList().chunked(BLOCK_DATA_MAX) { it.toByteArray() }

    /** 构造致命错误并打 FAIL 日志。 */
    private fun otaFail(code: Int, msg: String): IllegalStateException {
        // Returns the exception instead of throwing it, so callers write throw otaFail(...). The
        // code appears only in the log.
        val e = IllegalStateException(msg)
        log("FAIL code=$code $msg")
        return e
    }

    /** 打日志并把最近一条写入 UI message。 */
    private fun log(msg: String) {
        // Every log line also replaces the UI message, so the page shows the latest diagnostic
        // until another update.
        Log.i("JLCG", "[OTA-CH] $msg")
        _ui.update { it.copy(message = "[OTA] $msg") }
    }

    /**
     * Writes only to Logcat and leaves the UI message untouched, which keeps per-block and
     * per-window lines off the page.
     */
    private fun trace(msg: String) {
        Log.i("JLCG", msg)
    }

    companion object {
        /** 每块数据字节上限（0x61 停等模式）。 */
        const val BLOCK_DATA_MAX = 236
        /**
         * Both timeouts are in milliseconds: one for the START reply and one for each block reply.
         */
        const val BEGIN_TIMEOUT = 3_000L
        const val BLOCK_TIMEOUT = 3_000L
        const val VERIFY_TIMEOUT = 12_000L   // END 后等待整包校验
        const val BLOCK_RETRY_MAX = 5

        /** 阶段一（上传）在总进度中所占百分比；烧写阶段映射为 60→99%，完成 = 100%。 */
        const val STAGE1_PROGRESS = 60

        // 窗口化 0x63（启用 = fw_caps bit0=1 且 MTU≥247）
        const val WIN_ACK_TIMEOUT = 1_000L  // 窗口单轮 ACK 超时(ms)
        /**
         * Counts only ACK-timeout resends of a whole window.
         */
        const val WIN_RETRY_MAX = 5

        /** 窗口模式 MTU 下限：单窗 1856B = 8 包。 */
        const val WIN_MTU_GATE = 247
    }
}
