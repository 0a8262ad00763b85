/*
 * Runs an RCSP firmware upgrade through the jl_bt_ota BluetoothOTAManager base class, reusing the
 * GATT connection BleLink already holds. BleLink's data, state and MTU callbacks are forwarded
 * into the SDK, and the SDK's outgoing packets go back out through sendDataToDevice as writes on
 * BleLink's jlWriteChar. startUpgrade must be called while BleLink is READY: it turns off BleLink
 * auto-reconnect, records the original address, and lets the upgrade callbacks move one UiState
 * flow through its phases. When the SDK asks for a reconnect, a coroutine scans for the loader and
 * hands the found address to BleLink. After the upgrade stops, another coroutine reconnects to the
 * original address and reads back the version, and release detaches every listener.
 */
package com.dorlabex.jlcg.ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import android.util.Log

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.ble.BleConnectParam
import com.jieli.jl_bt_ota.util.BluetoothUtil
import com.jieli.jl_bt_ota.util.CHexConver
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.protocol.formatModuleVersion

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 基于杰理 `jl_bt_ota` SDK 的 RCSP-over-BLE OTA。
 *
 *  1. **复用现有连接**：不另开 GATT。SDK 使用的设备就是 [BleLink] 已连好的设备，
 *     SDK 发送经 [sendDataToDevice] 写 `AE01`，RCSP 数据 / 状态 / MTU 由 BleLink 回调转给 SDK。
 *  2. **单备份回连**：升级开始时停 BleLink 自动重连；SDK 触发
 *     [IUpgradeCallback.onNeedReconnect] → [reconnectDevice]：旧 MAC 末字节 +1 作为 loader 地址，
 *     `setReconnectAddress`，断开旧连接，扫描等待 loader 广播后直连。
 *  3. **升级完成后连回原地址**：断开 → 等 4s → 连旧 MAC（最多 4 次）→
 *     `BleLink.autoReconnectEnabled = true` → 读设备信息，界面显示新版本号。
 */
class JlRcspOtaManager(
    context: Context,
    private val link: BleLink,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) : BluetoothOTAManager(context) {

    /**
     * Immutable snapshot published through ui. Every change goes through _ui.update with copy, so
     * fields not named in a copy keep their old values; for example, progressType from the last
     * onProgress survives into the done phase.
     */
    data class UiState(
        val phase: String = "idle",   // idle / starting / working / reconnect / done / error
        val progressType: Int = -1,
        val percent: Int = 0,
        val message: String? = null,
    )
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Null when the system service is missing or is not a BluetoothManager; scanForReconnectTarget
     * then returns null immediately on every pass.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** 升级前的设备地址，升级完成后连回此地址。 */
    private var origAddress: String? = null

    /** 回连扫描任务，或升级完成后连回原地址的任务；release 时取消。 */
    private var reconnectJob: Job? = null
    /**
     * Registered by the first startUpgrade only and kept across later upgrades until release
     * unregisters it.
     */
    private var btCallback: BtEventCallback? = null

    /**
     * Each forwarded call is wrapped in runCatching so an SDK exception never propagates into
     * BleLink's callback. Data and state are dropped while BleLink has no remoteDevice, and MTU
     * changes are dropped while getConnectedBluetoothGatt returns null.
     */
    init {
        // BleLink 数据/状态/MTU 回调全交给 SDK 处理
        link.rcspDataListener = { data ->
            link.remoteDevice?.let { dev ->
                runCatching { onReceiveDeviceData(dev, data) }
                    .onFailure { log("onReceiveDeviceData 异常: ${it.message}") }
            }
        }
        link.rcspStateListener = { state -> link.remoteDevice?.let { runCatching { onBtDeviceConnection(it, state) } } }
        link.rcspMtuListener = { mtu, status ->
            connectedBluetoothGatt?.let { runCatching { onMtuChanged(it, mtu, status) } }
        }

        // This initial configuration carries no firmware data; prepare reconfigures with the file
        // right before each upgrade.
        configure(defaultConfig())

        // 已是 READY 时不会再触发 state→READY，主动告知 SDK 已连接（状态 1）
        if (link.state.value == BleLink.State.READY) {
            link.remoteDevice?.let { dev ->
                runCatching { onBtDeviceConnection(dev, 1) }
            }
        }
    }

    /**
     * Built fresh on every call, so mtu is BleLink's negotiated value at the moment of configure,
     * not the value at construction.
     */
    private fun defaultConfig(): BluetoothOTAConfigure {
        return BluetoothOTAConfigure.createDefault().apply {
            priority = 0
            useAuthDevice = true
            // 禁用 SDK 内置 changeMtu，MTU 取自 BleLink
            needChangeMtu = false
            mtu = link.mtu.value
            useReconnect = true   // 启用回连（SDK 内部走 onNeedReconnect 回调）
            bleConnectParam = BleConnectParam()
        }
    }

    private fun prepare(ufw: ByteArray) {
        val opts = defaultConfig().apply { firmwareFileData = ufw }
        configure(opts)
    }

    /** 启动 OTA。`ufw` 为固件文件数据。 */
    fun startUpgrade(ufw: ByteArray) {
        // Both checks throw IllegalStateException through error() before anything is changed, so a
        // refused call leaves auto-reconnect, origAddress and the UI untouched.
        if (link.state.value != BleLink.State.READY) error("蓝牙未连接")
        if (isOTA()) error("OTA 流程进行中")
        // OTA 中不让侧边重连抢占
        link.autoReconnectEnabled = false
        // Read later by finalizeAfterStop to reconnect; it stays null if BleLink has no
        // remoteDevice.
        origAddress = link.remoteDevice?.address
        prepare(ufw)
        // 注册 BT 事件回调（仅记录 onConnection）
        if (btCallback == null) {
            btCallback = object : BtEventCallback() {
                override fun onConnection(device: BluetoothDevice?, status: Int) {
                    log("onConnection status=$status")
                }
            }
            registerBluetoothCallback(btCallback)
        }
        _ui.update { it.copy(phase = "starting") }
        // Every terminal callback cancels reconnectJob so a pending loader scan cannot connect
        // after the upgrade has ended. Cancel and error restore auto-reconnect at once, whereas
        // stop leaves it off until finalizeAfterStop has reconnected.
        startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                log("OTA 开始")
                _ui.update { it.copy(phase = "working", percent = 0) }
            }

            override fun onNeedReconnect(addr: String?, isNewReconnectWay: Boolean) {
                log("单备份回连，目标=$addr newWay=$isNewReconnectWay")
                _ui.update { it.copy(phase = "reconnect", percent = 0) }
                reconnectDevice(addr)
            }

            override fun onProgress(type: Int, progress: Float) {
                // toInt truncates, so a progress of 99.7 shows as 99.
                _ui.update { it.copy(phase = "working", progressType = type, percent = progress.toInt()) }
            }

            override fun onStopOTA() {
                log("OTA 完成")
                reconnectJob?.cancel()
                _ui.update {
                    it.copy(phase = "done", percent = 100,
                        message = "升级完成，模块将自动重启")
                }
                finalizeAfterStop()
            }

            override fun onCancelOTA() {
                reconnectJob?.cancel()
                link.autoReconnectEnabled = true
                _ui.update { it.copy(phase = "idle", message = "已取消") }
            }

            override fun onError(error: BaseError?) {
                // With a null error, both message and code are null, so msg ends in the text null.
                val msg = error?.message ?: "OTA 错误 ${error?.code}"
                log("OTA 错误 code=${error?.code} sub=${error?.subCode} $msg")
                reconnectJob?.cancel()
                link.autoReconnectEnabled = true
                _ui.update { it.copy(phase = "error", message = msg) }
            }
        })
    }

    /** OTA 完成后断开、等模块重启，再连回原地址并读回设备信息刷新界面版本号。 */
    private fun finalizeAfterStop() {
        // Copied up front so that a later startUpgrade overwriting origAddress cannot change which
        // device this run reconnects to.
        val oldAddr = origAddress
        link.autoReconnectEnabled = false
        reconnectJob = scope.launch {
            // Disconnect failures are ignored; the 4 s delay then gives the module time to reboot
            // before any connect attempt.
            runCatching { link.disconnectAndWait() }
            delay(4_000)
            if (oldAddr == null) {
                _ui.update { it.copy(message = "升级完成，模块将自动重启；重新连接后可查看新版本") }
                return@launch
            }
            var reconnected = false
            // Up to four connect attempts with a 1.5 s wait after each failure, so the worst case
            // after the initial delay is four connect timeouts plus 6 s of waiting.
            for (attempt in 1..4) {
                val ok = runCatching { link.connect(oldAddr); true }.getOrDefault(false)
                if (ok) { reconnected = true; break }
                delay(1_500)
            }
            if (!reconnected) {
                _ui.update { it.copy(message = "升级完成，模块将自动重启；重新连接后可查看新版本") }
                return@launch
            }
            // Auto-reconnect is re-enabled only on this success path; after a failed reconnect or
            // a missing address it stays off.
            link.autoReconnectEnabled = true
            // A failed info read leaves the previous message in place.
            runCatching { link.readDeviceInfo() }
                .onSuccess { info ->
                    _ui.update { it.copy(message = "升级完成，新版本 ${formatModuleVersion(info.dispFwVer)}") }
                }
        }
    }

    /**
     * Ignored while starting, working or reconnect, so it cannot hide an upgrade that is still
     * running. In the allowed phases only phase and message are reset; percent and progressType
     * keep their last values.
     */
    fun backToIdle() {
        val p = _ui.value.phase
        if (p == "done" || p == "idle" || p == "error") {
            _ui.update { it.copy(phase = "idle", message = null) }
        }
    }

    /**
     * SDK 回调：升级时单备份模式触发。
     * 旧 MAC 末字节 +1 作为 loader 地址，断旧连接，扫描等 loader 广播后直连。
     */
    private fun reconnectDevice(addr: String?) {
        // The address the SDK supplies takes priority, and BleLink's current device is only the
        // fallback.
        val lastAddr = addr ?: link.remoteDevice?.address
        // Worked example: an address ending in :3A becomes one ending in :3B, with the first five
        // bytes unchanged.
        val newAddrStr = BluetoothUtil.addressCovertToByteArray(lastAddr).let { addrBytes ->
            if (addrBytes.isEmpty()) {
                _ui.update { it.copy(phase = "error", message = "回连失败：无法解析设备地址") }
                // This return leaves reconnectDevice entirely, so no reconnect address is set, the
                // link stays connected and no scan starts.
                return
            }
            val newLast = CHexConver.byteToInt(addrBytes[addrBytes.size - 1]) + 1
            addrBytes[addrBytes.size - 1] = CHexConver.intToByte(newLast)
            BluetoothUtil.hexDataCovetToAddress(addrBytes)
        }

        // 写入 SDK 回连地址
        setReconnectAddress(newAddrStr)
        log("回连地址: $lastAddr → $newAddrStr（扫描等待 loader 广播）")

        // 断开旧连接
        if (link.state.value != BleLink.State.DISCONNECTED) {
            link.disconnect()
        }

        // 后台扫描等待 loader 广播，找到后交给 BleLink 连接
        reconnectJob?.cancel()
        // Cancelling the previous job first keeps a single scan loop running. Each pass scans for
        // up to SCAN_WINDOW_MS, so the 60 s budget allows about six full windows, and a failed
        // connect simply starts another scan. The deadline is checked only between passes, so the
        // loop can overrun it by one window plus one connect.
        reconnectJob = scope.launch {
            delay(700) // 等旧连接彻底断开
            val deadline = System.currentTimeMillis() + RECONNECT_BUDGET_MS
            var lastError: String? = null
            while (System.currentTimeMillis() < deadline) {
                val passStart = System.currentTimeMillis()
                val found = scanForReconnectTarget(lastAddr, newAddrStr, SCAN_WINDOW_MS)
                if (found != null) {
                    try {
                        link.connect(found)
                        log("回连成功：$found")
                        return@launch
                    } catch (e: Exception) {
                        lastError = e.message
                        log("回连失败：${e.message}，继续扫描重试")
                    }
                } else {
                    // A scan with no scanner (Bluetooth off) or one that failed returns at once; the
                    // rest of its window is waited out, so the loop does not spin on the main thread.
                    delay(passStart + SCAN_WINDOW_MS - System.currentTimeMillis())
                }
            }
            log("回连超时（60s 内未能连上 loader）")
            // Reached only once the budget is spent; lastError holds the message from the most
            // recent failed connect, if there was one.
            _ui.update {
                it.copy(
                    phase = "error",
                    message = "回连失败：${lastError ?: "未发现 loader 广播"}",
                )
            }
        }
    }

    /**
     * 扫描回连目标（loader），命中任一条件即返回其地址：
     *  1. 地址等于 [targetAddr]；
     *  2. 地址前 14 个字符与旧 MAC 相同，但不是旧地址本身；
     *  3. 扫描记录含 [JLOTA_ADV_MARKER]。
     *
     * [timeoutMs] 内未命中、无扫描器或扫描启动/运行失败时返回 null。
     */
    private suspend fun scanForReconnectTarget(oldAddr: String?, targetAddr: String, timeoutMs: Long): String? =
        suspendCancellableCoroutine { cont ->
            val oldPrefix = oldAddr?.take(14)?.uppercase()
            // Every exit resumes cont at most once. It resumes immediately when there is no
            // scanner or startScan throws, from the callback on a hit or a failure, or from the
            // timer. The isActive guards stop a second resume.
            val scanner = bluetoothAdapter?.bluetoothLeScanner
            if (scanner == null) { cont.resume(null); return@suspendCancellableCoroutine }
            val cb = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val dev = result.device ?: return
                    val hitExact = dev.address.equals(targetAddr, true)
                    // The prefix is the first 14 characters, so AA:BB:CC:DD:EE:3A yields
                    // AA:BB:CC:DD:EE. Any address that differs only in its last byte matches,
                    // except oldAddr itself.
                    val prefix = if (oldPrefix != null && oldPrefix.length >= 14) oldPrefix else null
                    val hitPrefix = prefix?.let {
                        dev.address.uppercase().startsWith(it) &&
                            !dev.address.equals(oldAddr, true)
                    } ?: false
                    val hitJlota = containsJlotaMarker(result.scanRecord?.bytes)
                    if (hitExact || hitPrefix || hitJlota) {
                        log("扫到回连目标：${dev.address}（addr=$hitExact shift=$hitPrefix jlota=$hitJlota）")
                        // Stopping here halts further results; any result that still arrives is
                        // ignored because cont is no longer active.
                        runCatching { scanner.stopScan(this) }
                        if (cont.isActive) cont.resume(dev.address)
                    }
                }
                override fun onScanFailed(errorCode: Int) {
                    log("回连扫描失败 errorCode=$errorCode")
                    if (cont.isActive) cont.resume(null)
                }
            }
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // No filters are passed, so every advertisement reaches the callback and is checked
            // there.
            val started = runCatching { scanner.startScan(null, settings, cb); true }
                .getOrDefault(false)
            if (!started) { cont.resume(null); return@suspendCancellableCoroutine }
            // This timer runs in the class scope rather than the suspended caller, so it still
            // fires after an early hit. By then cont is inactive, and runCatching absorbs stopScan
            // on the already stopped callback.
            scope.launch {
                delay(timeoutMs)
                runCatching { scanner.stopScan(cb) }
                if (cont.isActive) cont.resume(null)
            }
            // Cancelling reconnectJob while it waits stops the scan here.
            cont.invokeOnCancellation {
                runCatching { scanner.stopScan(cb) }
            }
        }

    /** 扫描记录中是否含 [JLOTA_ADV_MARKER]。 */
    private fun containsJlotaMarker(bytes: ByteArray?): Boolean {
        // Sliding-window search that compares every start offset from zero to size minus marker
        // length byte by byte. For example, a 31-byte record with the 7-byte marker checks offsets
        // 0 through 24.
        if (bytes == null || bytes.size < JLOTA_ADV_MARKER.size) return false
        var i = 0
        while (i <= bytes.size - JLOTA_ADV_MARKER.size) {
            var match = true
            for (j in JLOTA_ADV_MARKER.indices) {
                if (bytes[i + j] != JLOTA_ADV_MARKER[j]) { match = false; break }
            }
            if (match) return true
            i++
        }
        return false
    }

    /** 取消 OTA，异常忽略；结果由 onCancelOTA / onError 回调处理。 */
    fun cancel() {
        runCatching {
            cancelOTA()
        }
    }

    override fun release() {
        // The released flag makes a second call a no-op. BleLink's listeners are cleared so
        // nothing is forwarded into the released SDK, and super.release runs last with any
        // exception dropped.
        if (released) return
        released = true
        reconnectJob?.cancel()
        btCallback?.let { runCatching { unregisterBluetoothCallback(it) } }
        btCallback = null
        link.rcspDataListener = null
        link.rcspStateListener = null
        link.rcspMtuListener = null
        runCatching { super.release() }
    }

    private var released = false


    // ① GATT 通道：直接返回 BleLink 已连好的设备 / gatt 对象
    override fun getConnectedDevice(): BluetoothDevice? {
        // Returns null unless BleLink is READY, so the SDK sees a link that is connected but not
        // yet ready as having no device.
        val dev = link.remoteDevice ?: return null
        return if (link.state.value == BleLink.State.READY) dev else null
    }
    override fun getConnectedBluetoothGatt(): BluetoothGatt? = link.gattObject

    // ① GATT 通道：写 AE01 直传
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        if (data == null) return false
        val ch = link.jlWriteChar ?: run {
            log("sendDataToDevice 失败：AE01 特征不存在")
            return false
        }
        // On the main thread the write is queued on scope and true is returned before it
        // completes, so a failed write is only logged. On other threads runBlocking waits for the
        // write, and a failure returns false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 主线程上不阻塞，启动协程异步写
            scope.launch {
                runCatching { link.writeRawNoResponse(ch, data) }
                    .onFailure { log("AE01 写入失败：${it.message}") }
            }
            return true
        } else {
            // 其他线程上同步写
            return try {
                runBlocking { link.writeRawNoResponse(ch, data) }
                true
            } catch (e: Exception) {
                log("AE01 写入失败：${e.message}")
                false
            }
        }
    }

    // ② 连接管理：断开交给 BleLink
    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        // The device argument is ignored; BleLink's single connection is always the one that is
        // closed.
        link.disconnect()
    }
    /**
     * Only logs. The real connects come from reconnectDevice and finalizeAfterStop through
     * link.connect.
     */
    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        // 连接由 reconnectDevice 的扫描流程处理，这里只记录日志
        log("connectBluetoothDevice: $device（由自定义回连处理）")
    }

    /**
     * Every log line also overwrites UiState.message, so the most recent log replaces any status
     * text shown earlier.
     */
    private fun log(msg: String) {
        Log.i("JLCG", "[JL-OTA] $msg")
        _ui.update { it.copy(message = "[JL] $msg") }
    }

    companion object {
        /**
         * One scan pass lasts at most SCAN_WINDOW_MS, and RECONNECT_BUDGET_MS bounds the whole
         * loader search in reconnectDevice.
         */
        private const val SCAN_WINDOW_MS = 10_000L
        private const val RECONNECT_BUDGET_MS = 60_000L
        /** loader 广播中的签名：`D6 05` 后接 ASCII "ATOLJ"。 */
        private val JLOTA_ADV_MARKER = byteArrayOf(
            0xD6.toByte(),
            0x05,
            0x41, 0x54, 0x4F, 0x4C, 0x4A, // A T O L J
        )
    }
}
