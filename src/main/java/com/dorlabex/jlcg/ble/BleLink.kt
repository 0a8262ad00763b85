/*
 * Keeps one BLE GATT link to a charger and runs all traffic over it. connect() launches
 * connectInternal, and gattCallback then chains MTU request, service discovery and
 * startSubscription, which caches characteristics, enables notifications and finally sets READY.
 * Outgoing frames go through writeFrame, which holds writeMutex, chunks by MTU on the main thread
 * and waits for each write callback. request/requestRaw park a CompletableDeferred in pending,
 * keyed by response characteristic, cmd and seq. Notifications flow onNotify → per-characteristic
 * FrameReassembler → dispatchFrame, which feeds the status/OTA flows or completes a pending
 * request; link loss funnels into handleLinkLost, which may schedule reconnects.
 */
package com.dorlabex.jlcg.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.protocol.ConfigRegisters
import com.dorlabex.jlcg.protocol.DerivedRegisters
import com.dorlabex.jlcg.protocol.DeviceInfo
import com.dorlabex.jlcg.protocol.Registers
import com.dorlabex.jlcg.protocol.TimerRegisters
import com.dorlabex.jlcg.protocol.parseConfigRegisters
import com.dorlabex.jlcg.protocol.parseDerivedRegisters
import com.dorlabex.jlcg.protocol.parseDeviceInfo
import com.dorlabex.jlcg.protocol.parseTimerRegisters
import com.dorlabex.jlcg.protocol.u32Of

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 充电器 BLE 链路：连接、特征订阅、帧收发与寄存器读写 */
class BleLink(
    private val appContext: Context,
    /** 默认单并发调度，链路任务串行执行 */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
) {
    /**
     * DISCONNECTED becomes CONNECTING in connect(), becomes READY only at the end of
     * startSubscription, and returns to DISCONNECTED through failConnect, disconnectAndWait or
     * handleLinkLost.
     */
    enum class State { DISCONNECTED, CONNECTING, READY }

    /** 寄存器读写应答返回非成功结果码 */
    class RegisterException(val result: Int) : IllegalStateException(Registers.resultText(result))

    companion object {
        /**
         * Upper bound on back-to-back connect() attempts made by scheduleReconnect after an
         * unexpected drop.
         */
        const val MAX_AUTO_RECONNECT = 3
        /**
         * Chunk cap used by writeFrame and writeWindowPacket: TARGET_MTU 247 minus the 3 bytes
         * subtracted in writeFrame.
         */
        const val MAX_CHUNK = 244
        /**
         * Size of the rolling buffer kept by addLog.
         */
        private const val MAX_LOG = 100
        /**
         * Floor of bytes per chunk used in writeFrame: the default MTU 23 minus 3.
         */
        const val MIN_CHUNK = 20
        /**
         * Default await time in request/requestRaw; the read and write callback timers use their
         * own 3000 ms literals.
         */
        const val RESPONSE_TIMEOUT_MS = 3000L
        /**
         * Requested once per connection in onConnectionStateChange; the stack may grant a smaller
         * value, which onMtuChanged stores.
         */
        const val TARGET_MTU = 247
    }

    // region 对外可观察状态
    internal val _state = MutableStateFlow(State.DISCONNECTED)
    /**
     * connect() suspends on this flow until it reaches READY or DISCONNECTED.
     */
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Starts at 23, so chunks are 20 bytes until a successful onMtuChanged. Only that callback
     * writes it, so a value from an earlier link stays until the next successful negotiation.
     */
    internal val _mtu = MutableStateFlow(23)
    val mtu: StateFlow<Int> = _mtu.asStateFlow()

    /**
     * Filled in connectInternal from the device name, or empty when the name is null or reading it
     * throws SecurityException.
     */
    private val _deviceName = MutableStateFlow("")
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    /**
     * With no replay, frames emitted while nobody collects are dropped. extraBufferCapacity lets
     * dispatchFrame emit without suspending until 16 frames are waiting for a slow collector.
     */
    private val _statusPush = MutableSharedFlow<Frame>(extraBufferCapacity = 16)
    val statusPush: SharedFlow<Frame> = _statusPush.asSharedFlow()

    /**
     * Last successfully parsed 0x01 push. An unparsable payload leaves the previous value in
     * place; link loss and disconnect reset it to null.
     */
    private val _status = MutableStateFlow<ChargerStatus?>(null)
    val status: StateFlow<ChargerStatus?> = _status.asStateFlow()

    /**
     * Carries OTA frames 0x70–0x72 unparsed, with a larger buffer than statusPush so bursts don't
     * stall dispatchFrame.
     */
    private val _otaPush = MutableSharedFlow<Frame>(extraBufferCapacity = 64)
    val otaPush: SharedFlow<Frame> = _otaPush.asSharedFlow()

    /**
     * Newest-last list; addLog trims it to MAX_LOG entries.
     */
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()
    // endregion

    private val btManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * connect() and disconnect() set it to true; reaching READY and dropStaleLink set it to false. The
     * STATE_DISCONNECTED callback reads it and passes it to handleLinkLost, which skips
     * reconnecting when it is true.
     */
    internal val userInitiated = AtomicBoolean(false)
    /**
     * Last address given to connect(). It lets a repeat connect to the same READY device return
     * early and is the target handleLinkLost hands to scheduleReconnect.
     */
    private var targetAddress: String? = null
    // 关闭后链路意外断开不再自动重连
    @Volatile
    var autoReconnectEnabled = true

    /**
     * Set by connectInternal and nulled by cleanupGatt and disconnectAndWait. writeFrame and
     * readValueRaw capture it once and fail with error() when it is null.
     */
    private var gatt: BluetoothGatt? = null
    var remoteDevice: BluetoothDevice? = null
        private set

    // 特征缓存
    var charStatus: BluetoothGattCharacteristic? = null
        private set
    /**
     * These characteristic references are filled only in startSubscription and nulled by
     * clearCharCache. Each helper that needs one throws IllegalStateException via error() when its
     * slot is null.
     */
    var charDeviceInfo: BluetoothGattCharacteristic? = null
        private set
    var charUserConfig: BluetoothGattCharacteristic? = null
        private set
    var charAuthChallenge: BluetoothGattCharacteristic? = null
        private set
    var charAuthResult: BluetoothGattCharacteristic? = null
        private set
    var charOta: BluetoothGattCharacteristic? = null
        private set

    // 杰理 RCSP 通道（AE00 服务）：按属性选出第一个可写特征与第一个 notify/indicate 特征
    var jlWriteChar: BluetoothGattCharacteristic? = null
        private set
    /**
     * onNotify compares incoming UUIDs against this one, so its data skips reassembly and goes raw
     * to rcspDataListener.
     */
    var jlNotifyChar: BluetoothGattCharacteristic? = null
        private set

    // GATT 对象只读暴露
    val gattObject: BluetoothGatt? get() = gatt

    // 杰理 notify 特征收到的原始数据交给它处理
    var rcspDataListener: ((ByteArray) -> Unit)? = null
    /** RCSP 连接状态（0 断开 / 1 就绪），仅在变化时回调 */
    var rcspStateListener: ((Int) -> Unit)? = null
    /**
     * MIN_VALUE matches neither 0 nor 1, so the first state fed after connectInternal resets it is
     * always reported.
     */
    private var lastRcspState: Int = Int.MIN_VALUE
    /**
     * Deduplicates reports: for example, failConnect followed by handleLinkLost feeds 0 twice, but
     * the listener is invoked once.
     */
    private fun feedRcspState(status: Int) {
        if (status == lastRcspState) return
        lastRcspState = status
        rcspStateListener?.invoke(status)
    }
    /** MTU 变化回调 */
    var rcspMtuListener: ((Int, Int) -> Unit)? = null

    /**
     * Written on every notification and when READY is reached; read by isLinkStale. A value of 0
     * means no notification has been seen yet, so the link is not judged stale.
     */
    @Volatile
    private var lastNotifyMs = 0L

    // 命令序列号
    private val seqCounter = AtomicInteger(0)

    // 待应答请求: key = "短UUID:cmd:seq"
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Frame>>()
    // 按特征分包重组
    internal val reassemblers = ConcurrentHashMap<String, FrameReassembler>()

    // 写入串行化：同一时刻只允许一个帧在写
    private val writeMutex = Mutex()

    /**
     * Set only by readDeviceInfo and cleared only by disconnectAndWait.
     */
    private val _deviceInfo = MutableStateFlow<DeviceInfo?>(null)
    val deviceInfo: StateFlow<DeviceInfo?> = _deviceInfo.asStateFlow()

    /**
     * Posts the 3 s fallback timers that fail read and write continuations when no GATT callback
     * arrives.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set from the auth result in authenticateWith; reset to false on disconnect and link loss.
     * changePassword does not touch it.
     */
    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    // region 连接流程 — 异步回调挂起点
    private var readContinuation: CancellableContinuation<ByteArray>? = null
    /**
     * A single slot is enough because writeFrame holds writeMutex, so at most one chunk waits for
     * onCharacteristicWrite at a time.
     */
    internal var writeContinuation: CancellableContinuation<Unit>? = null
    /**
     * startSubscription enables CCCDs one after another, each awaited, so only one descriptor
     * write is outstanding.
     */
    internal var descriptorContinuation: CancellableContinuation<Unit>? = null
    /**
     * Cancelled by disconnectAndWait; it covers only connectInternal, which returns right after
     * connectGatt, while the rest of the setup runs from callbacks.
     */
    private var connectingJob: Job? = null
    // endregion

    private val gattCallback = object : BluetoothGattCallback() {
        // The status argument is ignored; only newState decides the branch.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // If the MTU request can't be started, discovery begins immediately; otherwise
                    // onMtuChanged starts it, so exactly one path calls discoverServices.
                    if (!g.requestMtu(TARGET_MTU)) g.discoverServices()
                }
                // Runs on scope so it is serialized with the other link work; the user-initiated
                // flag is read when this callback fires.
                BluetoothProfile.STATE_DISCONNECTED -> scope.launch { handleLinkLost(userInitiated.get()) }
            }
        }

        // The MTU is stored only on success, but the listener receives the raw mtu and status in
        // every case, and discovery proceeds regardless of status.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) _mtu.value = mtu
            rcspMtuListener?.invoke(mtu, status)
            g.discoverServices()
        }

        // Success continues the setup on scope; failure goes to failConnect, which closes the GATT
        // and makes connect() throw.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                scope.launch { startSubscription(g) }
            } else {
                scope.launch { failConnect("服务发现失败 status=$status") }
            }
        }

        // The write status is not inspected; any callback counts as confirmation of the chunk.
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onWriteConfirmed()
        }

        // Legacy read callback, which reads the value from the characteristic object.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // On API 33+ only the value-carrying overload below handles reads, so a read is never
            // resolved from both callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            @Suppress("DEPRECATION")
            onReadResult(characteristic, characteristic.value ?: ByteArray(0), status)
        }

        // API 33+ read callback, which receives the value directly.
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            onReadResult(characteristic, value, status)
        }

        // Clears the slot before resuming so a late duplicate callback finds nothing to resume; a
        // failed status makes enableNotify throw, and startSubscription logs and skips that
        // characteristic.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val c = descriptorContinuation
            descriptorContinuation = null
            if (c != null && c.isActive) {
                if (status == BluetoothGatt.GATT_SUCCESS) c.resume(Unit)
                else c.resumeWithException(IllegalStateException("writeDescriptor status=$status"))
            }
        }

        // Legacy notification callback; on API 33+ it returns early and the overload below takes
        // over.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            @Suppress("DEPRECATION")
            onNotify(characteristic, characteristic.value ?: ByteArray(0))
        }

        // API 33+ notification callback with the value passed in.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            onNotify(characteristic, value)
        }
    }

    /** READY 且 FF01 已订阅时，notify 超过 [thresholdMs] 没来即视为链路假死 */
    fun isLinkStale(thresholdMs: Long = 3000L): Boolean =
        _state.value == State.READY && charStatus != null && lastNotifyMs > 0 &&
                System.currentTimeMillis() - lastNotifyMs > thresholdMs

    /** 链路假死时按意外断开处理（可触发自动重连） */
    fun dropStaleLink(reason: String) {
        // Acts only while READY; once state has left READY, repeated stale detections do nothing.
        if (_state.value != State.READY) return
        addLog("链路假死复位：$reason")
        // Clears the flag to match the false passed to handleLinkLost below, so this drop counts
        // as unexpected and may trigger auto-reconnect.
        userInitiated.set(false)
        scope.launch { handleLinkLost(false) }
    }

    /**
     * Seq 在 1..0xFF 内循环递增；
     * 包内 byte[1]=Seq 与回包 Seq 匹配。
     */
    fun nextSeq(): Int {
        // Yields 1..255 in a cycle and never 0: a counter at 254 returns 255, and the next call
        // swaps 255 back to 0 and returns 1.
        while (true) {
            seqCounter.compareAndSet(0xFF, 0)
            val seq = seqCounter.incrementAndGet()
            if (seq in 1..0xFF) return seq
        }
    }

    // region 连接流程
    /** 手动连接：挂起直到 READY 或抛错 */
    suspend fun connect(address: String) {
        // check() throws IllegalStateException when there is no adapter or Bluetooth is off.
        val adapter = btManager.adapter
        check(adapter?.isEnabled == true) { "蓝牙未开启" }
        // Connecting again to the same READY device is a no-op; any other live or in-progress link
        // is torn down first.
        if (_state.value == State.READY && targetAddress == address) return
        if (_state.value != State.DISCONNECTED) disconnectAndWait()

        // Marks the link as user-driven, so a disconnect callback during this attempt does not
        // schedule a reconnect.
        userInitiated.set(true)
        targetAddress = address
        // Drops partial frames and outstanding requests left from the previous link; cancelled
        // deferreds make their awaiting callers throw.
        reassemblers.clear()
        pending.values.forEach { it.cancel() }
        pending.clear()
        _state.value = State.CONNECTING
        addLog("连接 $address …")

        // Runs on scope; the actual result arrives later through gattCallback, so connect() waits
        // on state below.
        connectingJob = scope.launch { connectInternal(address, 0) }
        // 等终态
        val final = state.first { it == State.READY || it == State.DISCONNECTED }
        // DISCONNECTED here means failConnect or handleLinkLost ended the attempt, and the reason
        // is in the log.
        check(final == State.READY) { "连接失败（详见连接日志）" }
    }

    internal suspend fun connectInternal(address: String, retry: Int) {
        // Resets the RCSP state dedupe so the new link reports 0/1 from scratch.
        lastRcspState = Int.MIN_VALUE  // 新连接从头上报
        // Clears characteristics from any earlier GATT before a new one is opened.
        clearCharCache()
        // getRemoteDevice throws IllegalArgumentException for a malformed address; that case is
        // turned into null and a failed connect.
        val device = try {
            btManager.adapter?.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) { null }
        if (device == null) {
            failConnect("无效设备地址")
            return
        }
        // Reading the name can throw SecurityException when permission is missing; an empty name
        // is used instead.
        _deviceName.value = try { device.name ?: "" } catch (_: SecurityException) { "" }
        remoteDevice = device
        // 显式 TRANSPORT_LE
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Setting DISCONNECTED releases a waiting connect() with an exception. Unlike handleLinkLost,
     * it neither cancels pending requests nor schedules a reconnect.
     */
    internal fun failConnect(reason: String) {
        addLog("连接失败：$reason")
        _state.value = State.DISCONNECTED
        feedRcspState(0)
        cleanupGatt()
    }

    /**
     * Called on each new attempt and on teardown, so helpers fail with error() rather than using
     * characteristics from a closed GATT.
     */
    private fun clearCharCache() {
        charStatus = null
        charDeviceInfo = null
        charUserConfig = null
        charAuthChallenge = null
        charAuthResult = null
        charOta = null
        jlWriteChar = null
        jlNotifyChar = null
    }

    /**
     * Non-suspending: sets the flag first, so a disconnect callback arriving meanwhile is treated
     * as user-initiated.
     */
    fun disconnect() {
        userInitiated.set(true)
        scope.launch { disconnectAndWait() }
    }

    /**
     * Moves state to DISCONNECTED before closing, so a later handleLinkLost finds neither READY
     * nor CONNECTING and neither logs nor reconnects.
     */
    suspend fun disconnectAndWait() {
        connectingJob?.cancel()
        val g = gatt
        gatt = null
        _state.value = State.DISCONNECTED
        feedRcspState(0)
        _status.value = null
        _authenticated.value = false
        remoteDevice = null
        // Errors while disconnecting or closing are swallowed so the rest of the reset always
        // runs.
        try {
            g?.disconnect()
            g?.close()
        } catch (_: Exception) {
        }
        // Cancelled deferreds make callers suspended in requestRaw throw CancellationException.
        pending.values.forEach { it.cancel() }
        pending.clear()
        reassemblers.clear()
        _deviceInfo.value = null
        clearCharCache()
    }
    // endregion

    // region 发帧 + 请求/响应
    suspend fun send(cmd: Int, payload: ByteArray, characteristic: BluetoothGattCharacteristic) {
        // Fire-and-forget: it uses a fresh seq and the default with-response write type, and waits
        // for no reply frame.
        writeFrame(characteristic, FrameCodec.build(cmd, payload, nextSeq()))
    }

    /** 请求设备并等待应答，按 (respCmd, Seq) 匹配取回帧。超时抛 TimeoutCancellationException。 */
    suspend fun request(
        reqChar: BluetoothGattCharacteristic,
        respCmd: Int,
        cmd: Int,
        payload: ByteArray,
        respChar: BluetoothGattCharacteristic = reqChar,
        timeoutMs: Long = RESPONSE_TIMEOUT_MS
    ): Frame {
        // Each call takes a new seq, which becomes part of the pending key built in requestRaw.
        val frame = FrameCodec.build(cmd, payload, nextSeq())
        return requestRaw(reqChar, respChar, respCmd, frame, timeoutMs)
    }

    /**
     * 已构造好的帧版本。
     * respChar 用于按响应特征路由，与 reqChar 独立。
     */
    suspend fun requestRaw(
        reqChar: BluetoothGattCharacteristic,
        respChar: BluetoothGattCharacteristic,
        respCmd: Int,
        frame: ByteArray,
        timeoutMs: Long = RESPONSE_TIMEOUT_MS
    ): Frame {
        // Fails fast with IllegalStateException unless the link is READY.
        check(_state.value == State.READY) { "未连接" }
        // Seq is read from byte 1 of the built frame and cmd from byte 3; the TX log treats size
        // minus FrameCodec.OVERHEAD as the payload length.
        val seq = frame[1].toInt() and 0xFF
        // 同响应特征 + 同 cmd + 同 seq 的并发冲突检测
        val key = "${GattUuids.shortOf(respChar.uuid)}:$respCmd:$seq"
        // Two identical requests in flight would be indistinguishable when the reply arrives, so
        // the second is refused before anything is written.
        check(!pending.containsKey(key)) { "存在相同 Seq 的未完成请求" }

        val deferred = CompletableDeferred<Frame>()
        // Registered before the write, so a reply that arrives before the write returns can still
        // be matched by dispatchFrame.
        pending[key] = deferred

        // Formats the request cmd as two hex digits for the TX log line.
        val cmdHex = "%02X".format(frame[3].toInt() and 0xFF)
        addLog("TX 0x$cmdHex seq=$seq len=${frame.size - FrameCodec.OVERHEAD}")
        try {
            // Uses with-response writes; a write failure or timeout propagates from here and the
            // finally block still runs.
            writeFrame(reqChar, frame, noResponse = false)
            // On expiry withTimeout throws TimeoutCancellationException, which authenticateWith
            // catches to retry once.
            return withTimeout(timeoutMs) { deferred.await() }
        } finally {
            // Runs on success, timeout, failure and cancellation, so the key is always freed for
            // reuse.
            pending.remove(key)
        }
    }
    // endregion

    // region 认证
    /**
     * 密码认证（FF11→FF12）：
     *   写 FF11 = buildAuthFrame(password) → FF12 返回 cmd=0x51 → authResult 1=成功，其它=失败。
     * 返回是否认证成功；认证特征不存在时抛 IllegalStateException。
     */
    suspend fun authenticate(password: String): Boolean = authenticateWith("认证") {
        // The builder is called lazily, so a retry gets a freshly built frame with a new seq.
        Auth.buildAuthFrame(password, nextSeq())
    }

    /** 厂家密码认证 */
    suspend fun authenticateVendor(): Boolean = authenticateWith("厂家密码认证") {
        // Same flow as authenticate, with a frame that takes no password argument.
        Auth.buildVendorAuthFrame(nextSeq())
    }

    /** 发认证帧；首次超时则重建帧重试一次 */
    private suspend fun authenticateWith(label: String, frameBuilder: () -> ByteArray): Boolean {
        // error() throws IllegalStateException when the auth service or its characteristics were
        // not found at subscription time.
        val challenge = charAuthChallenge ?: error("FF11 特征不存在")
        val result = charAuthResult ?: error("FF12 特征不存在")
        // Only a timeout is retried, and only once; a second timeout or any other failure
        // propagates to the caller.
        val frame = try {
            sendAuthRequest(challenge, result, frameBuilder())
        } catch (e: TimeoutCancellationException) {
            addLog("$label 无响应，重试一次")
            sendAuthRequest(challenge, result, frameBuilder())
        }
        // A null parse result becomes IllegalStateException, and _authenticated is left unchanged
        // in that case.
        val authResult = Auth.parseAuthResponse(frame.payload) ?: error("$label 响应解析失败")
        // Only result 1 counts as success; for example, 0 or 2 sets authenticated to false and
        // returns false.
        val ok = authResult == 1
        _authenticated.value = ok
        addLog("$label ${if (ok) "成功" else "失败(authResult=$authResult)"}")
        return ok
    }

    /**
     * Writes to FF11 and waits on FF12 for response cmd 0x51, which is why requestRaw takes
     * reqChar and respChar separately.
     */
    private suspend fun sendAuthRequest(
        challenge: BluetoothGattCharacteristic,
        result: BluetoothGattCharacteristic,
        frame: ByteArray
    ): Frame = requestRaw(challenge, result, Cmd.AUTH_RESP, frame)

    /** 修改密码，返回设备结果码（0=成功） */
    suspend fun changePassword(oldPwd: String, newPwd: String): Int {
        // The device result code is returned, not thrown, and a non-zero code is not logged here;
        // the caller must check it.
        val challenge = charAuthChallenge ?: error("FF11 特征不存在")
        val result = charAuthResult ?: error("FF12 特征不存在")
        val frame = requestRaw(challenge, result, Cmd.CHANGE_PWD_RESP, Auth.buildChangePwdFrame(oldPwd, newPwd, nextSeq()))
        val code = Auth.parseChangePwdResponse(frame.payload) ?: error("修改密码响应解析失败")
        if (code == 0) addLog("修改密码成功")
        return code
    }
    // endregion

    // region 寄存器
    suspend fun writeUserConfigRaw(regs: List<Int>) {
        // The 700 block must be written whole: 700..715 is 16 registers, so for example 15 values
        // throws IllegalArgumentException before any write.
        require(regs.size == Registers.USER_CONFIG_COUNT) { "700 区必须写满 16 个寄存器" }
        writeRegisters(Registers.USER_CONFIG_START, regs)
    }

    /** 写 700 区后最多回读 4 次（每次先等 400ms）确认落盘；确认成功返回回读值，否则返回 null。
     *  [verify] 为可选的回读校验；默认校验使能=1 且电压、电流均大于 0。
     */
    suspend fun writeUserConfigAndConfirm(
        regs: List<Int>,
        verify: ((ConfigRegisters) -> Boolean)? = null
    ): ConfigRegisters? {
        // A failed write propagates directly; only the read-back below is retried.
        writeUserConfigRaw(regs)
        // Up to 4 rounds of 400 ms wait plus a read, so null comes back after at least 1.6 s.
        for (attempt in 0 until 4) {
            delay(400L)
            try {
                val cfg = readConfig()
                // A caller-supplied verify replaces the default check entirely instead of adding
                // to it.
                val ok = verify?.invoke(cfg)
                    ?: (cfg.btUserEnable == 1 && cfg.btUserVoltage > 0 && cfg.btUserCurrent > 0)
                if (ok) return cfg
            } catch (_: Exception) {
            }
        }
        // Null means no read-back passed verification; every read exception was swallowed.
        return null
    }

    /**
     * Read request cmd 0x80 on FF03, with the response expected as cmd 0x81 on the same
     * characteristic.
     */
    suspend fun readRegisters(start: Int, count: Int): Registers.RegResponse {
        val char = charUserConfig ?: error("FF03 特征不存在")
        val frame = request(char, Cmd.MB_READ_RSP, Cmd.MB_READ_REQ, Registers.buildReadPayload(start, count))
        val resp = Registers.parseReadResponse(frame.payload) ?: error("读取寄存器应答解析失败")
        // A device result code other than success surfaces as RegisterException carrying that
        // code.
        if (!resp.ok) throw RegisterException(resp.result)
        // The echoed start and count must match the request, and values must be present, which
        // lets the callers below use !! safely.
        check(resp.start == start && resp.count == count && resp.values != null) { "读取寄存器应答与请求不匹配" }
        return resp
    }

    /**
     * Write request cmd 0x82 with response 0x83 on FF03; the echoed count is compared with
     * values.size.
     */
    suspend fun writeRegisters(start: Int, values: List<Int>): Registers.RegResponse {
        val char = charUserConfig ?: error("FF03 特征不存在")
        val frame = request(char, Cmd.MB_WRITE_RSP, Cmd.MB_WRITE_REQ, Registers.buildWritePayload(start, values))
        val resp = Registers.parseWriteResponse(frame.payload) ?: error("写入寄存器应答解析失败")
        if (!resp.ok) throw RegisterException(resp.result)
        check(resp.start == start && resp.count == values.size) { "写入寄存器应答与请求不匹配" }
        return resp
    }

    /** 写操作码寄存器 3000 */
    suspend fun writeOperation(code: Int): Registers.RegResponse =
        writeRegisters(Registers.OPER_CMD_ADDR, listOf(code and 0xFFFF))

    /** 读派生区 1300–1316 */
    suspend fun readDerived(): DerivedRegisters {
        // 1300..1316 inclusive is 17 registers.
        val values = readRegisters(Registers.DERIVED_START, Registers.DERIVED_COUNT).values!!
        return parseDerivedRegisters(values) ?: error("派生区数据不足")
    }

    /** 读用户配置区 700–715 */
    suspend fun readConfig(): ConfigRegisters {
        // 700..715 inclusive is 16 registers, the same block writeUserConfigRaw requires.
        val values = readRegisters(Registers.USER_CONFIG_START, Registers.USER_CONFIG_COUNT).values!!
        return parseConfigRegisters(values) ?: error("用户配置数据不足")
    }

    /** 读定时控制块 1400–1404 */
    suspend fun readTimer(): TimerRegisters {
        // 1400..1404 inclusive is 5 registers.
        val values = readRegisters(Registers.TIMER_START, Registers.TIMER_READ_COUNT).values!!
        return parseTimerRegisters(values) ?: error("定时控制块数据不足")
    }

    /**
     * No length check here; the write targets the block starting at 1400 with however many values
     * are given.
     */
    suspend fun writeTimer(values: List<Int>): Registers.RegResponse = writeRegisters(Registers.TIMER_START, values)

    /** 读 1228–1229 组成的 32 位充电时长（秒） */
    suspend fun readChargeTimeSec(): Long {
        // Two consecutive registers passed to u32Of in address order, first 1228 then 1229.
        val regs = readRegisters(Registers.STATUS_CHARGE_TIME_SEC, 2).values!!
        return u32Of(regs[0], regs[1])
    }

    /** 读 1256–1257 组成的 32 位最大充电时长（秒） */
    suspend fun readCurMaxCgTimeSec(): Long {
        // Same pattern as readChargeTimeSec, for registers 1256 and 1257.
        val regs = readRegisters(Registers.STATUS_CUR_MAX_CG_TIME, 2).values!!
        return u32Of(regs[0], regs[1])
    }
    // endregion

    /** 读 FF02 的 0x10 设备信息帧 */
    suspend fun readDeviceInfo(): DeviceInfo {
        // Uses a plain GATT read of FF02 rather than the request/notify path.
        val char = charDeviceInfo ?: error("FF02 特征不存在")
        val raw = readValueRaw(char)
        // parseAt returns a pair whose second element is the decoded frame; null means the bytes
        // did not hold a frame at offset 0.
        val frame = FrameCodec.parseAt(raw, 0)?.second ?: error("设备信息帧解析失败")
        check(frame.cmd == Cmd.DEVICE_INFO) { "设备信息帧 Cmd 异常: 0x%02X".format(frame.cmd) }
        val info = parseDeviceInfo(frame.payload) ?: error("设备信息长度不足（V3.0 应为 37 字节）")
        // Publishes the result on deviceInfo as well as returning it.
        _deviceInfo.value = info
        addLog("0x10 设备信息: ${info.modelName} FW${info.fwVersion} type=${info.deviceType}")
        return info
    }

    /** readCharacteristic 异步化（onCharacteristicRead 回调），3s 无回调即超时 */
    private suspend fun readValueRaw(characteristic: BluetoothGattCharacteristic): ByteArray {
        // Uses the single readContinuation slot, which onReadResult resolves.
        val g = gatt ?: error("GATT 未连接")
        return suspendCancellableCoroutine { c ->
            readContinuation = c
            // If the stack refuses to start the read, the call fails immediately instead of
            // waiting for the timer.
            if (!g.readCharacteristic(characteristic)) {
                readContinuation = null
                if (c.isActive) c.resumeWithException(IllegalStateException("readCharacteristic 返回失败"))
            }
            // The identity check ensures a stale timer only fails the read it was posted for,
            // never a later one.
            mainHandler.postDelayed({
                if (readContinuation === c && c.isActive) {
                    readContinuation = null
                    c.resumeWithException(IllegalStateException("读取超时"))
                }
            }, 3000L)
        }
    }

    /**
     * With-response write of a pre-built frame, chunked by writeFrame and waiting for no reply
     * frame.
     */
    suspend fun writeRaw(characteristic: BluetoothGattCharacteristic, frame: ByteArray) {
        writeFrame(characteristic, frame, noResponse = false)
    }

    /** 以 write-without-response 写入类型写入 */
    suspend fun writeRawNoResponse(characteristic: BluetoothGattCharacteristic, frame: ByteArray) {
        // Same chunking path as writeRaw, but each chunk uses WRITE_TYPE_NO_RESPONSE.
        writeFrame(characteristic, frame, noResponse = true)
    }

    /** 窗口帧写入：单包不超过 244 字节，以 write-without-response 写入。 */
    suspend fun writeWindowPacket(characteristic: BluetoothGattCharacteristic, frame: ByteArray) {
        // Fitting here does not guarantee a single packet: at MTU 23, writeFrame still splits a
        // 100-byte frame into 20-byte chunks.
        require(frame.size <= MAX_CHUNK) { "窗口帧超单包上限 ${frame.size}>$MAX_CHUNK" }
        writeFrame(characteristic, frame, noResponse = true)
    }

    // ================= 写入 =================

    /** 按 MTU-3（限定在 20..244）切包，持 writeMutex 在主线程逐包写入。 */
    private suspend fun writeFrame(
        characteristic: BluetoothGattCharacteristic,
        frame: ByteArray,
        noResponse: Boolean = false
    ) {
        // The GATT is captured before taking the lock; a disconnect during the wait leaves this
        // reference pointing at the closed GATT.
        val g = gatt ?: error("GATT 未连接")
        // Chunk size is MTU minus 3, clamped to 20..244: MTU 247 gives 244, MTU 100 gives 97, MTU
        // 23 gives 20, and MTU 512 is capped at 244.
        val chunkSize = minOf(MAX_CHUNK, maxOf(MIN_CHUNK, _mtu.value - 3))
        // Mutex 串行化：同一时刻只允许一次 writeFrame 在写
        writeMutex.withLock {
            // GATT write calls and the timeout timers both run on the main thread.
            withContext(Dispatchers.Main.immediate) {
                var offset = 0
                // A 50-byte frame with 20-byte chunks is written as bytes 0..20, 20..40 and
                // 40..50.
                while (offset < frame.size) {
                    val end = minOf(offset + chunkSize, frame.size)
                    // Each chunk waits for its callback before the next is sent; any chunk failure
                    // aborts the rest of the frame.
                    writeChunk(g, characteristic, frame.copyOfRange(offset, end), noResponse)
                    offset = end
                }
            }
        }
    }

    /** 写单包并等待 onCharacteristicWrite 回调；noResponse 仅决定写入类型（WRITE_TYPE_NO_RESPONSE）。
     *  3s 无回调按写入超时失败。 */
    internal suspend fun writeChunk(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        chunk: ByteArray,
        noResponse: Boolean = false
    ): Unit = suspendCancellableCoroutine { c ->
        writeContinuation = c
        // This choice sets only the write type; writeChunk still waits for onCharacteristicWrite
        // in both modes.
        val writeType = if (noResponse)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // API 33+ returns a status code that must equal GATT_SUCCESS; older APIs set the value and
        // type on the characteristic and return a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(characteristic, chunk, writeType) ==
                    BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            characteristic.value = chunk
            @Suppress("DEPRECATION")
            g.writeCharacteristic(characteristic)
        }
        // When the stack refuses the write, the slot is cleared and the caller fails at once.
        if (!started) {
            writeContinuation = null
            if (c.isActive) c.resumeWithException(IllegalStateException("writeCharacteristic 返回失败"))
            // 写入被拒且心跳也已超时，判定链路假死
            if (isLinkStale()) dropStaleLink("writeCharacteristic 被协议栈拒绝且心跳超时")
        }
        // 无写回调时的超时兜底，避免协程永久挂起
        mainHandler.postDelayed({
            // The timer is posted even after a failed start; the identity check then finds the
            // slot cleared or reused and does nothing.
            if (writeContinuation === c && c.isActive) {
                writeContinuation = null
                c.resumeWithException(IllegalStateException("写入超时（无 onCharacteristicWrite 回调）"))
                // 仅在心跳同时超时时才判定链路假死
                if (isLinkStale()) dropStaleLink("写入无回调超时且心跳超时")
            }
        }, 3000L)
    }

    /** onCharacteristicWrite 确认后置零 writeContinuation。status 不辨。 */
    internal fun onWriteConfirmed() {
        // Clears the slot before resuming, so an extra callback with no write waiting is ignored.
        val c = writeContinuation
        writeContinuation = null
        if (c != null && c.isActive) c.resume(Unit)
    }

    /** 链路丢失统一清理：关闭 GATT，READY/CONNECTING 时切到 DISCONNECTED 并取消待应答请求；
     *  非用户主动断开时安排自动重连。 */
    internal fun handleLinkLost(wasUserInitiated: Boolean) {
        // Captures the address up front so the reconnect target is known.
        val address = targetAddress
        feedRcspState(0)
        // The GATT is always closed and the characteristics cleared, whatever the current state.
        cleanupGatt()
        // Guarding on READY/CONNECTING makes repeated calls, such as dropStaleLink followed by the
        // disconnect callback, produce only one log line and one reconnect schedule.
        if (_state.value == State.READY || _state.value == State.CONNECTING) {
            _state.value = State.DISCONNECTED
            _status.value = null
            _authenticated.value = false
            pending.values.forEach { it.cancel() }
            pending.clear()
            addLog("连接断开")
            // A reconnect is scheduled only for unexpected drops and only when an address was ever
            // targeted.
            if (!wasUserInitiated && address != null) scheduleReconnect(address)
        }
    }

    // read 回调：复位 readContinuation
    internal fun onReadResult(characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        // The characteristic is not checked; whatever read is waiting in the slot receives the
        // result.
        val c = readContinuation
        readContinuation = null
        if (c != null && c.isActive) {
            if (status == BluetoothGatt.GATT_SUCCESS) c.resume(value)
            else c.resumeWithException(IllegalStateException("read 失败 status=$status"))
        }
    }

    // ================= notify 订阅 =================

    /** 服务发现后缓存特征并逐个订阅，再订阅杰理 AE00 notify；最后切到 READY。 */
    internal suspend fun startSubscription(g: BluetoothGatt) {
        // Without the charger service, charger characteristics stay null, but the AE00 channel is
        // still probed below.
        val service = g.getService(GattUuids.SERVICE_CHARGER)
        if (service == null) {
            addLog("无 FF00 主服务（OTA loader 模式），跳过充电器特征订阅")
        } else {
            charStatus = service.getCharacteristic(GattUuids.CHAR_STATUS)
            charDeviceInfo = service.getCharacteristic(GattUuids.CHAR_DEVICE_INFO)
            charUserConfig = service.getCharacteristic(GattUuids.CHAR_USER_CONFIG)
            charOta = service.getCharacteristic(GattUuids.CHAR_OTA)
            // The auth characteristics live in a separate service; if it is missing they stay null
            // and the auth helpers throw.
            val authService = g.getService(GattUuids.SERVICE_AUTH)
            charAuthChallenge = authService?.getCharacteristic(GattUuids.CHAR_AUTH_CHALLENGE)
            charAuthResult = authService?.getCharacteristic(GattUuids.CHAR_AUTH_RESULT)
            if (authService == null) addLog("未发现 FF10 认证服务（认证功能不可用）")

            // Subscribes one characteristic at a time, each awaiting its descriptor callback. A
            // missing or failing characteristic is logged and skipped, so setup continues.
            for (uuid in GattUuids.NOTIFY_CHARS) {
                // FF12 位于认证服务下
                val ch = if (uuid == GattUuids.CHAR_AUTH_RESULT) charAuthResult else service.getCharacteristic(uuid)
                if (ch == null) {
                    addLog("订阅缺失 ${GattUuids.shortOf(uuid)}（固件未启用，跳过）")
                    continue
                }
                try {
                    enableNotify(g, ch)
                    addLog("订阅 OK ${GattUuids.shortOf(uuid)}")
                } catch (e: Exception) {
                    addLog("订阅失败 ${GattUuids.shortOf(uuid)}: ${e.message}")
                }
            }
        }

        // The AE00 service is optional; without it the RCSP fields stay null and the link still
        // becomes READY.
        val jlSvc = g.getService(GattUuids.SERVICE_JL_OTA)
        if (jlSvc == null) {
            addLog("未发现 AE00 服务（M5 RCSP 通道暂不可用，不影响 M1）")
        } else {
            val chars = jlSvc.characteristics
            // Takes the first characteristic, in service order, that has either write property.
            jlWriteChar = chars.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            }
            // Takes the first characteristic that can notify or indicate; onNotify routes its data
            // to rcspDataListener.
            jlNotifyChar = chars.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            }
            val notifyChar = jlNotifyChar
            if (notifyChar == null) {
                addLog("未发现杰理 AE00 notify 特征（固件未启用 RCSP）")
            } else {
                try {
                    enableNotify(g, notifyChar)
                    // Logs that the RCSP channel is ready, with the short UUID of the notify
                    // characteristic.
                    addLog("杰理 RCSP 通道就绪（notify=${GattUuids.shortOf(notifyChar.uuid)}）")
                } catch (e: Exception) {
                    addLog("杰理 AE02 订阅失败：${e.message}")
                }
            }
        }

        // READY is set even if some subscriptions failed, and this is what releases the waiting
        // connect().
        _state.value = State.READY
        // The connect attempt is over: a drop from here on is unexpected and may reconnect.
        userInitiated.set(false)
        // Seeds the heartbeat so isLinkStale measures silence from the moment the link is ready,
        // not from 0.
        lastNotifyMs = System.currentTimeMillis()
        // Reports RCSP ready (1) through the dedupe, once per link.
        feedRcspState(1)
        addLog("就绪（${_deviceName.value}）")
    }

    /** 订阅。只有 indicate 属性时写 ENABLE_INDICATION_VALUE，否则写 ENABLE_NOTIFICATION_VALUE；
     *  无 CCCD → IllegalStateException。描述符写用 writeDescriptor(desc, value) 的新签名(API 33+)
     *  或就地 set+write(旧签名)，等待 onDescriptorWrite 回调。 */
    private suspend fun enableNotify(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // error-free lookup; a characteristic without a CCCD makes the caller log it as a failed
        // subscription.
        val cccd = characteristic.getDescriptor(GattUuids.CCCD)
            ?: throw IllegalStateException("特征缺少 CCCD ${GattUuids.shortOf(characteristic.uuid)}")
        // The return value of the local enable is ignored; the remote CCCD write below decides
        // success.
        g.setCharacteristicNotification(characteristic, true)
        val props = characteristic.properties
        // Indication is used only when notify is absent: with NOTIFY|INDICATE the notification
        // value is written, and with INDICATE alone the indication value.
        val isIndicate = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        val enableValue = if (isIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                          else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        addLog("订阅 ${GattUuids.shortOf(characteristic.uuid)}（${if (isIndicate) "indicate" else "notify"}）")
        // Suspends until onDescriptorWrite resumes descriptorContinuation or the start fails
        // below.
        suspendCancellableCoroutine<Unit> { c ->
            descriptorContinuation = c
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, enableValue) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.value = enableValue
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
            // If the stack refuses to start the descriptor write, the subscription fails at once
            // instead of waiting for a callback.
            if (!started) {
                descriptorContinuation = null
                if (c.isActive) c.resumeWithException(IllegalStateException("writeDescriptor 返回失败"))
            }
        }
    }

    /** notify 入口：记录心跳时间；杰理 notify 数据交给 rcspDataListener，其余按特征重组后分发。 */
    internal fun onNotify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // The timestamp is taken on the callback thread before launching, so the heartbeat stays
        // current even when scope is busy.
        lastNotifyMs = System.currentTimeMillis()
        // Processing happens on scope; with the default single-parallelism scope, reassembly for
        // different notifications never overlaps.
        scope.launch {
            // RCSP data bypasses reassembly and is handed to the listener exactly as received.
            if (characteristic.uuid == jlNotifyChar?.uuid) {
                rcspDataListener?.invoke(value)
                return@launch
            }
            val charKey = GattUuids.shortOf(characteristic.uuid)
            // One reassembler per short UUID, created on first use and cleared on connect and
            // disconnect so partial frames never cross links.
            val reassembler = reassemblers.getOrPut(charKey) { FrameReassembler() }
            // Frames are collected first because feed's callback cannot suspend, while
            // dispatchFrame emits to flows and may suspend.
            val frames = mutableListOf<Frame>()
            reassembler.feed(value) { frames.add(it) }
            frames.forEach { dispatchFrame(charKey, it) }
        }
    }

    /** 帧分发：0x01 状态推送；0x70–0x72 OTA 推送；其余按 "特征:cmd:seq" 匹配待应答请求，
     *  精确键未命中时退而按同特征同 cmd 匹配。 */
    internal suspend fun dispatchFrame(charKey: String, frame: Frame) {
        // cmd selects the route: status push, OTA push, or a reply to a pending request.
        when (frame.cmd) {
            Cmd.STATUS_PUSH -> {
                // A payload that fails to parse keeps the previous status, but the raw frame is
                // still emitted.
                parseStatusPush(frame.payload)?.let { _status.value = it }
                _statusPush.emit(frame)
            }
            Cmd.OTA_PROGRESS, Cmd.OTA_RETRANSMIT, Cmd.OTA_WIN_ACK -> {
                addLog("RX OTA 0x${"%02X".format(frame.cmd)} len=${frame.payload.size}")
                // OTA frames are never matched against pending requests.
                _otaPush.emit(frame)
            }
            else -> {
                addLog("RX 0x${"%02X".format(frame.cmd)} seq=${frame.seq} len=${frame.payload.size}")
                // The key format matches requestRaw: short UUID, cmd in decimal, seq.
                var deferred = pending.remove("$charKey:${frame.cmd}:${frame.seq}")
                // Fallback ignores seq and takes the first pending entry with the same
                // characteristic and cmd; for example, a key ending ":129:7" (0x81 written in
                // decimal) receives a 0x81 reply carrying seq 9.
                if (deferred == null) {
                    for ((key, value) in pending) {
                        val parts = key.split(':')
                        if (parts.getOrNull(0) == charKey && parts.getOrNull(1)?.toIntOrNull() == frame.cmd) {
                            pending.remove(key)
                            deferred = value
                            break
                        }
                    }
                }
                // Completing the deferred resumes the caller awaiting in requestRaw.
                if (deferred != null) {
                    deferred.complete(frame)
                } else if (frame.cmd != Cmd.DEVICE_INFO) {
                    addLog("未匹配帧 cmd=0x${"%02X".format(frame.cmd)} seq=${frame.seq}，pending=${pending.size}")
                }
            }
        }
    }

    /** 意外断开后最多自动重连 MAX_AUTO_RECONNECT 次 */
    private fun scheduleReconnect(address: String) {
        // Checked up front as well as inside the loop, so turning the flag off stops both new
        // schedules and remaining attempts.
        if (!autoReconnectEnabled) return
        // attempt lives outside the coroutine but is only touched inside it.
        var attempt = 0
        scope.launch {
            // Each connect() either reaches READY, which ends the loop, or throws, which
            // runCatching swallows; at most 3 attempts run back to back with no delay.
            while (attempt < MAX_AUTO_RECONNECT && autoReconnectEnabled && _state.value == State.DISCONNECTED) {
                attempt++
                runCatching { connect(address) }
            }
        }
    }

    /**
     * Closes and forgets the GATT and clears characteristics without touching state, which is left
     * to callers such as failConnect and handleLinkLost.
     */
    private fun cleanupGatt() {
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
        clearCharCache()
    }

    /** 带时间戳写 Logcat，并只保留最近 MAX_LOG 条 */
    internal fun addLog(msg: String) {
        // A new formatter per call avoids sharing a SimpleDateFormat across threads; Locale.US
        // keeps the digits ASCII.
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + msg
        Log.i("JLCG", line)
        // update applies atomically, and takeLast keeps the newest 100 lines, so the 101st line
        // pushes out the oldest.
        _log.update { (it + line).takeLast(MAX_LOG) }
    }
}
