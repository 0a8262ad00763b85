/*
 * Runs a low-latency BLE scan and publishes the matching devices as a StateFlow list keyed by
 * address. start registers a callback whose results pass through handleResult. handleResult
 * filters by name prefix, parses the manufacturer data into an advert status, throttles repeat
 * updates and upserts the device into the list. stop unregisters that same callback, and destroy
 * stops the scan and then cancels the scope.
 */
package com.dorlabex.jlcg.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import android.util.SparseArray

/**
 * BLE 扫描：按广播名前缀（JLCG / JLOT）过滤 → ScanDevice(address,name,rssi,lastSeenMs,advStatus)。
 */
class BleScanner(context: Context) {

    data class ScanDevice(
        val address: String,
        val name: String,
        val rssi: Int,
        val lastSeenMs: Long,
        val advStatus: ChargerAdvStatus?,
    )

    companion object {
        private val NAME_PREFIXES = arrayOf(
            "JLCG",
            "JLOT",
        )
        private const val EMIT_INTERVAL_MS = 500L
    }

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    val adapter: BluetoothAdapter? get() = bluetoothManager.adapter

    private val _devices = MutableStateFlow<List<ScanDevice>>(emptyList())
    val devices: StateFlow<List<ScanDevice>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    private var callback: ScanCallback? = null
    /**
     * This timestamp is shared across all addresses, so a refresh of one known device is dropped
     * if it comes within 500 ms of any emission, even one for a new device.
     */
    private var lastEmitMs = 0L

    @SuppressLint("MissingPermission")
    fun start() {
        val a = adapter ?: return
        // Does nothing when a scan is already running or Bluetooth is off; in that case the
        // current list is left as it is.
        if (_scanning.value || !a.isEnabled) return
        val le = a.bluetoothLeScanner ?: return
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = handleResult(result)
            // A failed scan only clears the scanning flag, which lets start be called again.
            override fun onScanFailed(errorCode: Int) { _scanning.value = false }
        }
        callback = cb
        // Each new scan starts from an empty list.
        _devices.value = emptyList()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        le.startScan(null, settings, cb)
        _scanning.value = true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        if (!_scanning.value) return
        val a = adapter ?: return
        try { a.bluetoothLeScanner?.stopScan(callback) } catch (_: Exception) {}
        callback = null
        _scanning.value = false
    }

    @SuppressLint("MissingPermission")
    private fun handleResult(result: ScanResult) {
        val record = result.scanRecord
        // 广播名优先取 scanRecord.deviceName，取不到才兜底 device.name
        val name = record?.deviceName ?: result.device?.name ?: ""
        // The prefix match ignores case, so a name such as "jlcg-01" passes, while an empty name
        // never does.
        if (NAME_PREFIXES.none { name.uppercase().startsWith(it) }) return
        val status = parseChargerAdv(record?.manufacturerSpecificData)
        val dev = ScanDevice(result.device.address, name, result.rssi, System.currentTimeMillis(), status)
        val now = System.currentTimeMillis()
        // 已知设备的更新按 EMIT_INTERVAL_MS 节流，新设备立即发出
        if (_devices.value.any { it.address == dev.address } && now - lastEmitMs < EMIT_INTERVAL_MS) return
        lastEmitMs = now
        // 去重 upsert
        _devices.update { list ->
            val i = list.indexOfFirst { it.address == dev.address }
            // Replacing an entry in place keeps each device at the position where it was first
            // seen, and new devices are appended at the end.
            if (i >= 0) list.toMutableList().also { it[i] = dev } else list + dev
        }
    }

    /**
     * Stops any running scan before cancelling the scope.
     */
    fun destroy() { stop(); scope.cancel() }
}

/*
 * Turns the manufacturer data of a BLE advertisement into a ChargerAdvStatus. It returns null at
 * the first failed check: no entry under AdvConsts.COMPANY_ID, a payload shorter than 4 bytes, a type byte
 * other than 0x01, too few bytes, or a failed CRC.
 */


fun parseChargerAdv(mfgData: SparseArray<ByteArray>?): ChargerAdvStatus? {
    if (mfgData == null) return null
    val payload = mfgData.get(AdvConsts.COMPANY_ID) ?: return null
    if (payload.size < 4) return null

    val ver = payload[2].toInt() and 0xFF
    val type = payload[3].toInt() and 0xFF
    if (type != AdvConsts.PKT_STATUS_BROADCAST) return null

    // Bytes 0 and 1 are skipped. The data from byte 4 on must hold 19 status bytes plus a 2-byte
    // CRC, so the whole payload needs at least 25 bytes.
    val encAdv = payload.copyOfRange(4, payload.size)
    if (encAdv.size < AdvConsts.STATUS_MIN_LENGTH) return null
    if (!Codec.verifyCrc16Le(encAdv)) return null

    val plain = encAdv.copyOfRange(0, encAdv.size - 2)
    if (plain.size < 19) return null

    val deviceId = Codec.readU32LE(plain, 0)
    val seq = plain[4].toInt() and 0xFF
    // Fields in tenths are divided by 10, so little-endian bytes F4 01 give 500, which becomes
    // 50.0.
    val outVolt0_1v = Codec.readU16LE(plain, 5)
    val outCur0_1a = Codec.readU16LE(plain, 7)
    val outPow = Codec.readU16LE(plain, 9)
    val inVolt0_1v = Codec.readU16LE(plain, 11)
    val inCur0_1a = Codec.readU16LE(plain, 13)
    val inPow = Codec.readU16LE(plain, 15)
    // Unlike the other single bytes, this one is not masked, so it keeps its sign and 0xF6 reads
    // as -10.
    val temp = plain[17].toInt()
    val chargeStage = plain[18].toInt() and 0xFF

    return ChargerAdvStatus(
        ver = ver,
        deviceId = deviceId,
        seq = seq,
        outVolt = outVolt0_1v / 10.0,
        outCur = outCur0_1a / 10.0,
        outPower = outPow,
        inVolt = inVolt0_1v / 10.0,
        inCur = inCur0_1a / 10.0,
        inPower = inPow,
        temp = temp,
        chargeStage = chargeStage
    )
}
