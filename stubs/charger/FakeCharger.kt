/*
 * Stand-in for the charger (a BLE device), for tests and AppRun under Robolectric's Bluetooth
 * shadows. install() switches the shadow adapter on, puts the charger's advertisement (name
 * JLCG-..., manufacturer data 0xACDC as parseChargerAdv reads it) into the LE scanner, and hooks
 * connectGatt to its address. On each new GATT it takes the app's callback, stands between it and
 * the shadow GATT (ShadowBluetoothGatt calls back synchronously with success: MTU, discovery, CCCD
 * and characteristic writes, reads) and answers the written frames with notifications, so BleLink
 * runs unmodified. Frames are built and parsed with the app's own FrameCodec, Auth, Registers and
 * OtaProtocol rules.
 *
 * State: the password (Auth frame: XOR with Auth.PUBLIC_KEY, CRC16/MODBUS BE; the vendor password
 * resets it to the default), a register map (700-715 config, 1200-1257 status, 1300-1342
 * derived/diag, 1400-1406 timer, 3000 operations) that refuses writes before authentication
 * (result 3) and writes to read-only or unknown addresses (result 2), a battery that charges toward
 * the effective voltage, status pushes (0x01 on FF01 once a second) and device info (0x10 on FF02).
 * FF06 frames go to ChargerOtaSide.
 *
 * Start (tests and AppRun):  val charger = FakeCharger.install(context)
 *   password defaults to Auth.DEFAULT_PASSWORD ("123456"); vendor password Auth.VENDOR_PASSWORD
 *   ("82767285"). Pushes and advert refreshes run on the main looper, every 1000 ms of its clock.
 */
package com.dorlabex.jlcg.stubs.charger

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dorlabex.jlcg.ble.AdvConsts
import com.dorlabex.jlcg.ble.Codec
import com.dorlabex.jlcg.ble.Frame
import com.dorlabex.jlcg.ble.FrameCodec
import com.dorlabex.jlcg.ble.FrameReassembler
import com.dorlabex.jlcg.ble.GattUuids
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.protocol.Registers
import com.dorlabex.jlcg.protocol.u32Of
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * 充电器替身：广播、GATT 应答、密码与寄存器状态。
 *
 * Start with one call, from a Robolectric test or AppRun (main thread):
 * `val charger = FakeCharger.install(context)` - then BleManager.scanner lists it as "JLCG-7230"
 * and BleLink.connect(charger.address) reaches READY. Default password [Auth.DEFAULT_PASSWORD]
 * ("123456", or pass `password = ...`); the vendor password [Auth.VENDOR_PASSWORD] ("82767285")
 * authenticates and resets the password to the default. [dropLink] simulates an unexpected drop.
 */
class FakeCharger private constructor(
    val address: String,
    val name: String,
    password: String,
    private val adapter: BluetoothAdapter,
) {
    /** 当前用户密码；改密成功或厂家认证后变化。 */
    var password: String = password
        private set
    /** 本次连接是否已通过认证（断开即清除）。 */
    var authenticated = false
        private set
    /** Bytes written to the RCSP (AE00) write characteristic, in arrival order. */
    val rcspReceived = ByteArrayOutputStream()
    val otaSide = ChargerOtaSide(this)

    private val regs = sortedMapOf<Int, Int>()
    private val main = Handler(Looper.getMainLooper())
    private var connection: Connection? = null
    private var batteryCentiVolt = 7200
    private var chargeTimeMs = 0L
    private var lastTickMs = SystemClock.elapsedRealtime()
    private var timerStartMs = 0L
    private var pushSeq = 0
    private var advSeq = 0

    init {
        resetConfig()
        for (a in 1200..1257) regs[a] = 0
        for (a in 1300..1342) regs[a] = 0
        for (a in 1400..1406) regs[a] = 0
        regs[3000] = 0
        regs[1306] = DISP_FW_VER
        regs[1311] = FW_VERSION
        refresh()
    }

    /** 读寄存器当前值（未知地址为 null）；供 OTA 侧与测试查看状态。 */
    @Synchronized
    fun register(addr: Int): Int? { refresh(); return regs[addr] }

    /** 设备内部改寄存器（不受认证限制），如 OTA 侧更新 1310-1342。 */
    @Synchronized
    fun setRegister(addr: Int, value: Int) { regs[addr] = value and 0xFFFF }

    /** 模拟链路意外断开（设备掉电/走出范围）。 */
    fun dropLink() {
        val c = connection ?: return
        shadowOf(c.gatt).notifyDisconnection(address)
    }

    // region 状态计算
    private fun resetConfig() {
        val defaults = intArrayOf(0, 0, MODEL_MAX_POWER, 8400, MODEL_MAX_CUR, 0, 0, 6000, 8400, 300, 3000, 150,
            8000, 1, (Registers.CGTIME_DEFAULT_SEC and 0xFFFF).toInt(), (Registers.CGTIME_DEFAULT_SEC shr 16).toInt())
        for (i in defaults.indices) regs[700 + i] = defaults[i]
    }

    private fun userEnabled() = regs[700] == 1
    private fun effVolt() = if (userEnabled()) regs[703]!! else 8400
    private fun effCur() = if (userEnabled()) regs[704]!! else MODEL_MAX_CUR
    private fun effPower() = if (userEnabled() && regs[702]!! > 0) regs[702]!! else MODEL_MAX_POWER

    /** Advances the battery and the timer to now, then recomputes status (1200-) and derived (1300-1309). */
    private fun refresh() {
        val now = SystemClock.elapsedRealtime()
        val dtMs = now - lastTickMs
        lastTickMs = now
        // 定时关机：倒计时到 0 置 fired、清 enable，充电停止
        val flags = regs[1400]!!
        if (flags and Registers.TIMER_FLAG_TIMER_ENABLE != 0) {
            val countdown = u32Of(regs[1401]!!, regs[1402]!!)
            val remain = maxOf(0L, countdown - (now - timerStartMs) / 1000)
            putU32(1403, remain)
            if (remain == 0L) regs[1400] = (flags and Registers.TIMER_FLAG_TIMER_ENABLE.inv()) or Registers.TIMER_FLAG_TIMER_FIRED
        }
        val permitted = regs[1400]!! and Registers.TIMER_FLAG_TIMER_FIRED == 0
        val target = effVolt()
        val stage = when {
            !permitted -> 0
            batteryCentiVolt >= target -> 3
            else -> 2
        }
        // 充电中：电流受功率限制；电池电压每秒上升 0.05V
        val current = if (stage == 2) minOf(effCur(), (effPower() * 10000L / maxOf(1, batteryCentiVolt)).toInt()) else 0
        if (stage == 2) {
            chargeTimeMs += dtMs
            batteryCentiVolt = minOf(target, batteryCentiVolt + (dtMs / 1000 * 5).toInt())
        }
        val empty = target * 3 / 4
        val soc = ((batteryCentiVolt - empty) * 100 / maxOf(1, target - empty)).coerceIn(0, 100)
        val status = intArrayOf(1, batteryCentiVolt, current, batteryCentiVolt, 250, 300, stage, if (stage == 2) 1 else 0,
            soc, 0, 0, 0, 0, 1, 0x02, regs[1215] ?: 0)
        for (i in 0 until 15) regs[1200 + i] = status[i]
        putU32(1228, chargeTimeMs / 1000)
        putU32(1256, if (userEnabled()) u32Of(regs[714]!!, regs[715]!!) else Registers.CGTIME_DEFAULT_SEC)
        val derived = intArrayOf(effVolt(), effCur(), effPower(), regs[700]!!, 1, CELLS, DISP_FW_VER,
            MODEL_MAX_VOLT, MODEL_MAX_CUR, MODEL_MAX_POWER)
        for (i in derived.indices) regs[1300 + i] = derived[i]
    }

    private fun putU32(addr: Int, v: Long) {
        regs[addr] = (v and 0xFFFF).toInt()
        regs[addr + 1] = ((v shr 16) and 0xFFFF).toInt()
    }

    /** 0x01 状态推送 payload（33 字节，大端，布局同 parseStatusPush），取自状态寄存器。 */
    private fun statusPayload(): ByteArray {
        val p = ByteArray(33)
        p[0] = regs[1200]!!.toByte()
        Codec.writeU16BE(p, 1, regs[1201]!!)
        Codec.writeU16BE(p, 3, regs[1202]!!)
        Codec.writeU16BE(p, 5, regs[1203]!!)
        Codec.writeU16BE(p, 7, regs[1204]!!)
        Codec.writeU16BE(p, 9, regs[1205]!!)
        p[11] = regs[1206]!!.toByte()
        p[12] = regs[1207]!!.toByte()
        p[13] = regs[1208]!!.toByte()
        Codec.writeU16BE(p, 14, regs[1209]!!)
        Codec.writeU16BE(p, 16, regs[1210]!!)
        p[18] = regs[1211]!!.toByte()
        p[19] = regs[1212]!!.toByte()
        p[20] = regs[1213]!!.toByte()
        p[31] = regs[1214]!!.toByte()
        p[32] = regs[1215]!!.toByte()
        return p
    }

    /** 0x10 设备信息 payload（37 字节，布局同 parseDeviceInfo）。 */
    private fun deviceInfoPayload(): ByteArray {
        val p = ByteArray(37)
        MODEL.toByteArray(Charsets.US_ASCII).copyInto(p)
        val words = intArrayOf(HW_TYPE, regs[1311]!!, FW_SUB_VER, CELLS, MODEL_MAX_POWER, MODEL_MAX_VOLT, MODEL_MAX_CUR,
            DISP_FW_VER, SERIAL and 0xFFFF, SERIAL ushr 16)
        for (i in words.indices) Codec.writeU16BE(p, 16 + i * 2, words[i])
        p[36] = 0 // deviceType 0：在线充电器
        return p
    }

    /** 厂商数据（键 0xACDC）：2 字节保留 + ver + type 0x01 + 19 字节状态 + CRC16 LE。 */
    private fun advertPayload(): ByteArray {
        val plain = ByteArray(19)
        fun le16(off: Int, v: Int) { plain[off] = v.toByte(); plain[off + 1] = (v shr 8).toByte() }
        le16(0, SERIAL and 0xFFFF); le16(2, SERIAL ushr 16)
        plain[4] = (advSeq++).toByte()
        le16(5, regs[1203]!! / 10)
        le16(7, regs[1202]!! / 10)
        le16(9, (regs[1203]!!.toLong() * regs[1202]!! / 10000).toInt())
        le16(11, 2200); le16(13, (regs[1203]!!.toLong() * regs[1202]!! / 10000 / 22).toInt())
        le16(15, (regs[1203]!!.toLong() * regs[1202]!! / 10000 * 100 / 93).toInt())
        plain[17] = (regs[1204]!! / 10).toByte()
        plain[18] = regs[1206]!!.toByte()
        val crc = Codec.crc16Modbus(plain)
        return byteArrayOf(0, 0, 1, AdvConsts.PKT_STATUS_BROADCAST.toByte()) + plain + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    @Synchronized
    private fun scanResult(): ScanResult {
        refresh()
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        val mfg = advertPayload()
        val raw = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((mfg.size + 3).toByte(), 0xFF.toByte(), (AdvConsts.COMPANY_ID and 0xFF).toByte(),
                (AdvConsts.COMPANY_ID shr 8).toByte()) + mfg
        // RSSI is fixed at -52 for every scan result here, whereas a real advertiser's RSSI varies
        // from packet to packet with distance and interference.
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(raw), -52, SystemClock.elapsedRealtimeNanos())
    }
    // endregion

    // region 帧处理
    @Synchronized
    private fun onFrame(uuid: UUID, frame: Frame, conn: Connection) {
        fun reply(char: UUID, cmd: Int, payload: ByteArray) = conn.notify(char, FrameCodec.build(cmd, payload, frame.seq))
        when {
            uuid == GattUuids.CHAR_AUTH_CHALLENGE && frame.cmd == 0x50 ->
                reply(GattUuids.CHAR_AUTH_RESULT, 0x51, authenticate(frame.payload))
            uuid == GattUuids.CHAR_AUTH_CHALLENGE && frame.cmd == 0x52 ->
                reply(GattUuids.CHAR_AUTH_RESULT, 0x53, byteArrayOf(changePassword(frame.payload).toByte()))
            uuid == GattUuids.CHAR_USER_CONFIG && frame.cmd == 0x80 ->
                reply(GattUuids.CHAR_USER_CONFIG, 0x81, readRegs(frame.payload))
            uuid == GattUuids.CHAR_USER_CONFIG && frame.cmd == 0x82 ->
                reply(GattUuids.CHAR_USER_CONFIG, 0x83, writeRegs(frame.payload))
            uuid == GattUuids.CHAR_OTA ->
                otaSide.onFrame(frame) { cmd, payload -> reply(GattUuids.CHAR_OTA, cmd, payload) }
        }
    }

    /** 解 XOR，校验 [密码 + CRC16 BE]；返回明文密码，CRC 不符返回 null。 */
    private fun decryptPwd(payload: ByteArray): String? {
        val body = Codec.xorCipher(payload, Auth.PUBLIC_KEY)
        if (body.size < 3) return null
        val n = body.size - 2
        if (Codec.crc16Modbus(body, 0, n) != Codec.readU16BE(body, n)) return null
        return String(body, 0, n, Charsets.US_ASCII)
    }

    /** 认证应答 payload：result(1 成功/0 失败) + 级别(1 用户/2 厂家/0 无)。 */
    private fun authenticate(payload: ByteArray): ByteArray {
        val pwd = decryptPwd(payload)
        val level = when {
            pwd == Auth.VENDOR_PASSWORD -> 2
            pwd != null && pwd.length == 6 && pwd == password -> 1
            else -> 0
        }
        // 厂家密码通过：用户密码恢复默认
        if (level == 2) password = Auth.DEFAULT_PASSWORD
        authenticated = level != 0
        return byteArrayOf(if (level != 0) 1 else 0, level.toByte())
    }

    /** 改密结果码：0 成功 / 1 旧密码错 / 2 格式错。 */
    private fun changePassword(payload: ByteArray): Int {
        val text = decryptPwd(payload) ?: return 2
        if (text.length != 12) return 2
        val old = text.substring(0, 6)
        val new = text.substring(6)
        if (!new.all { it in '0'..'9' }) return 2
        if (old != password) return 1
        password = new
        return 0
    }

    private fun readable(addr: Int) = regs.containsKey(addr)
    private fun writable(addr: Int) = addr in 700..715 || addr in 1400..1406 || addr == 3000

    private fun regHeader(start: Int, count: Int, result: Int, extra: Int = 0): ByteArray {
        val p = ByteArray(5 + extra)
        Codec.writeU16BE(p, 0, start)
        Codec.writeU16BE(p, 2, count)
        p[4] = result.toByte()
        return p
    }

    private fun readRegs(payload: ByteArray): ByteArray {
        if (payload.size < 4) return regHeader(0, 0, 2)
        val start = Codec.readU16BE(payload, 0)
        val count = Codec.readU16BE(payload, 2)
        if (count !in 1..60 || (start until start + count).any { !readable(it) }) return regHeader(start, count, 2)
        refresh()
        val p = regHeader(start, count, 0, count * 2)
        for (i in 0 until count) Codec.writeU16BE(p, 5 + i * 2, regs[start + i]!!)
        return p
    }

    private fun writeRegs(payload: ByteArray): ByteArray {
        if (payload.size < 4) return regHeader(0, 0, 2)
        val start = Codec.readU16BE(payload, 0)
        val count = Codec.readU16BE(payload, 2)
        if (!authenticated) return regHeader(start, count, 3)
        if (count !in 1..56 || payload.size < 4 + count * 2 || (start until start + count).any { !writable(it) }) {
            return regHeader(start, count, 2)
        }
        refresh()
        val p = regHeader(start, count, 0, count * 2)
        for (i in 0 until count) {
            val v = Codec.readU16BE(payload, 4 + i * 2)
            regs[start + i] = v
            Codec.writeU16BE(p, 5 + i * 2, v)
        }
        val range = start until start + count
        // 配置区变化：cfgVersion + 1
        if (range.any { it in 700..715 }) regs[1215] = (regs[1215]!! + 1) and 0xFF
        // 定时块写入：重新开始倒计时，剩余 = 倒计时
        if (1400 in range) {
            timerStartMs = SystemClock.elapsedRealtime()
            putU32(1403, if (regs[1400]!! and Registers.TIMER_FLAG_TIMER_ENABLE != 0) u32Of(regs[1401]!!, regs[1402]!!) else 0L)
        }
        if (3000 in range && regs[3000] == Registers.OPER_FACTORY_RESET) resetConfig()
        return p
    }
    // endregion

    // region GATT
    private fun services(): List<BluetoothGattService> {
        fun char(uuid: UUID, props: Int) = BluetoothGattCharacteristic(uuid, props,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(GattUuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        val primary = BluetoothGattService.SERVICE_TYPE_PRIMARY
        val charger = BluetoothGattService(GattUuids.SERVICE_CHARGER, primary).apply {
            addCharacteristic(char(GattUuids.CHAR_STATUS, notify))
            // 读特征需有初值，shadow 才会发起读；回调时换成当前设备信息
            addCharacteristic(char(GattUuids.CHAR_DEVICE_INFO, BluetoothGattCharacteristic.PROPERTY_READ).apply { value = ByteArray(0) })
            addCharacteristic(char(GattUuids.CHAR_USER_CONFIG, write or notify))
            addCharacteristic(char(GattUuids.CHAR_OTA, write or notify))
        }
        val auth = BluetoothGattService(GattUuids.SERVICE_AUTH, primary).apply {
            addCharacteristic(char(GattUuids.CHAR_AUTH_CHALLENGE, write))
            addCharacteristic(char(GattUuids.CHAR_AUTH_RESULT, notify))
        }
        val jl = BluetoothGattService(GattUuids.SERVICE_JL_OTA, primary).apply {
            addCharacteristic(char(RCSP_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
            addCharacteristic(char(RCSP_NOTIFY, notify))
        }
        return listOf(charger, auth, jl)
    }

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val conn = Connection(gatt, shadow.gattCallback, services())
        synchronized(this) {
            connection = conn
            authenticated = false
        }
        shadow.setGattCallback(conn)
        conn.services.forEach { shadow.addDiscoverableService(it) }
        // 设备在范围内：连接立即建立（回调链与真机同序：连接 → MTU → 发现服务 → CCCD）
        shadow.notifyConnection(address)
    }

    private val tick = object : Runnable {
        override fun run() {
            val conn = connection
            if (conn != null) {
                val frame = synchronized(this@FakeCharger) {
                    refresh()
                    pushSeq = pushSeq % 0xFF + 1
                    FrameCodec.build(0x01, statusPayload(), pushSeq)
                }
                conn.notify(GattUuids.CHAR_STATUS, frame)
            } else {
                // 未连接时持续广播：把最新广播交给正在扫描的回调
                val scanner = adapter.bluetoothLeScanner
                val callbacks: Set<ScanCallback> = if (scanner != null) shadowOf(scanner).scanCallbacks else emptySet()
                if (callbacks.isNotEmpty()) {
                    val result = scanResult()
                    callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                }
            }
            main.postDelayed(this, 1000L)
        }
    }

    /**
     * One GATT connection: stands between the shadow GATT and the app's callback, passing every
     * callback on and acting on CCCD writes, characteristic writes and the device-info read.
     */
    private inner class Connection(
        val gatt: BluetoothGatt,
        val app: BluetoothGattCallback,
        val services: List<BluetoothGattService>,
    ) : BluetoothGattCallback() {
        private val subscribed = mutableSetOf<UUID>()
        private val reassemblers = HashMap<UUID, FrameReassembler>()

        fun notify(uuid: UUID, bytes: ByteArray) {
            if (connection !== this || uuid !in subscribed) return
            val ch = services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
            @Suppress("DEPRECATION")
            ch.value = bytes
            // The app's onCharacteristicChanged runs synchronously on the caller's thread, so an
            // answer reaches the app inside the same call chain that delivered its write. Android
            // instead delivers GATT callbacks asynchronously on a binder thread.
            app.onCharacteristicChanged(gatt, ch, bytes)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) synchronized(this@FakeCharger) {
                if (connection === this) { connection = null; authenticated = false }
            }
            app.onConnectionStateChange(g, status, newState)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val v = descriptor.value
            if (descriptor.uuid == GattUuids.CCCD) synchronized(this@FakeCharger) {
                if (v != null && v.isNotEmpty() && v[0].toInt() != 0) subscribed.add(descriptor.characteristic.uuid)
                else subscribed.remove(descriptor.characteristic.uuid)
            }
            app.onDescriptorWrite(g, descriptor, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
            // 先确认写入，再按帧处理（应答走 notify）
            app.onCharacteristicWrite(g, characteristic, status)
            val uuid = characteristic.uuid
            if (uuid == RCSP_WRITE) {
                synchronized(this@FakeCharger) { rcspReceived.write(bytes) }
                return
            }
            val frames = synchronized(this@FakeCharger) { reassemblers.getOrPut(uuid) { FrameReassembler() }.feed(bytes) }
            frames.forEach { onFrame(uuid, it, this) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val fresh = if (characteristic.uuid == GattUuids.CHAR_DEVICE_INFO) synchronized(this@FakeCharger) { FrameCodec.build(0x10, deviceInfoPayload(), 0) } else value
            @Suppress("DEPRECATION")
            characteristic.value = fresh
            app.onCharacteristicRead(g, characteristic, fresh, status)
        }
    }

    companion object {
        const val MODEL = "LX-7230"
        const val MODEL_MAX_VOLT = 9000    // 0.01V
        const val MODEL_MAX_CUR = 3000     // 0.01A
        const val MODEL_MAX_POWER = 2700   // W
        const val CELLS = 20
        const val HW_TYPE = 1
        const val FW_VERSION = 2
        const val FW_SUB_VER = 3
        const val DISP_FW_VER = 0x0105
        const val SERIAL = 0x00237230
        val RCSP_WRITE: UUID = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB")
        val RCSP_NOTIFY: UUID = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB")

        /**
         * Puts a charger in range: Bluetooth on, advertising as [name], answering connectGatt to
         * [address]. Call on the main thread of a Robolectric test or AppRun.
         */
        fun install(
            context: Context,
            password: String = Auth.DEFAULT_PASSWORD,
            name: String = "JLCG-7230",
            address: String = "C0:DE:72:30:00:01",
        ): FakeCharger {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val charger = FakeCharger(address, name, password, adapter)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setGattConnectionInterceptor { charger.onNewGatt(it) }
            shadowOf(adapter.bluetoothLeScanner).addScanResult(charger.scanResult())
            charger.main.postDelayed(charger.tick, 1000L)
            return charger
        }
    }
}
