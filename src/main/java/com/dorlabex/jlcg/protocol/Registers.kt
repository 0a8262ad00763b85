/*
 * Maps device holding-register addresses to region and key names, and builds and parses the
 * payloads for reading and writing those registers. Every payload begins with a big-endian u16
 * start address and a u16 count. A write request then carries the N values. A response puts a
 * result byte at offset 4, followed by u16 values when the result is 0. A caller builds a request,
 * sends it over its own transport, and passes the reply payload to the matching parse method;
 * resultText turns a non-zero result into display text.
 */
package com.dorlabex.jlcg.protocol

import com.dorlabex.jlcg.ble.Codec

/**
 * 寄存器地址/数量/键值名映射表 + 读写 payload 构造/解析。
 *
 * 协议解析与 IO 分离 — 本对象不做 BLE / IO，可单测。
 */
object Registers {

    // ---- 地址段起点 ----
    const val USER_CONFIG_START = 700
    const val STATUS_CHARGE_TIME_SEC = 1228
    const val STATUS_U16_RES = 1255
    const val STATUS_CUR_MAX_CG_TIME = 1256
    /**
     * regionName treats the status area as 1200 until 1258, so this is its last address.
     */
    const val CHARGER_STATUS_END = 1257    // 状态区最后一个寄存器
    const val DERIVED_START = 1300
    const val TIMER_START = 1400
    /**
     * Reads begin at CurveCode (324), but writes begin at CellVolt (334), so the code, name and
     * BatType registers are never part of a curve write.
     */
    const val CURVE_READ_START = 324
    const val CURVE_WRITE_START = 334
    const val OPER_CMD_ADDR = 3000

    // ---- 批量读写上限 ----
    const val CURVE_READ_COUNT = 22
    const val USER_CONFIG_COUNT = 16
    /**
     * Five registers read 1400..1404 (flags, countdown, remain). The write count of 7 also reaches
     * TargetEpoch at 1405..1406.
     */
    const val TIMER_READ_COUNT = 5
    /**
     * 17 registers cover 1300..1316, ending at the OTA error code, so the diagnostic registers
     * from 1317 are left out.
     */
    const val DERIVED_COUNT = 17
    const val TIMER_WRITE_COUNT = 7

    // ---- TimerFlags (1400) 位定义 ----
    const val TIMER_FLAG_TIMER_ENABLE = 0x0001
    const val TIMER_FLAG_TIMER_FIRED = 0x0002
    const val TIMER_FLAG_CHARGE_PERMIT = 0x0004

    /**
     * These second values can exceed 65535 (86400, 259200), so they sit in Low/High register pairs
     * such as 1401/1402 and 714/715.
     */
    const val TIMER_MAX_COUNTDOWN_SEC = 86400L     // 24h
    const val CGTIME_MIN_SEC = 300L                 // 5min
    const val CGTIME_DEFAULT_SEC = 57600L           // 16h
    const val CGTIME_MAX_SEC = 259200L              // 72h

    // ---- OperCmd (3000) 取值 ----
    const val OPER_SAVE_ALL = 1
    /**
     * These values are written to OPER_CMD_ADDR.
     */
    const val OPER_CHARGER_ENTER_OTA = 0xAA
    const val OPER_REBOOT_CHARGER = 0xAB
    const val OPER_FACTORY_RESET = 0xCA
    const val OPER_SAVE_USER_CONFIG = 0xCC
    const val OPER_SAVE_NVM_PARAM = 0xCE
    const val OPER_ENTER_DEBUG = 222
    const val OPER_EXIT_DEBUG = 223

    // ---- 寄存器错误码 → 中文 ----
    fun resultText(result: Int): String = RESULT_TEXT[result] ?: "寄存器错误 $result"

    /** 从寄存器地址取键值名(仅关键地址, 未收录的返回 null)。 */
    fun regName(addr: Int): String? = NAMED[addr]

    /** 按地址段给区名(展示分区用)。 */
    fun regionName(addr: Int): String = when (addr) {
        in CURVE_READ_START until CURVE_READ_START + CURVE_READ_COUNT -> "曲线区"
        in USER_CONFIG_START until USER_CONFIG_START + 27 -> "用户配置区"
        in 1200 until 1200 + 58 -> "充电器状态"
        in DERIVED_START until DERIVED_START + 43 -> "派生区"
        in TIMER_START until TIMER_START + TIMER_WRITE_COUNT -> "定时控制"
        OPER_CMD_ADDR -> "操作命令"
        else -> "扩展区"
    }

    /** 构造 读保持寄存器 请求 payload (start+count, 4字节)。 */
    fun buildReadPayload(start: Int, count: Int): ByteArray {
        require(start in 0..0xFFFF) { "寄存器地址非法" }
        // A read allows up to 60 registers, but a write allows at most 56. For example, (700, 16)
        // gives the bytes 02 BC 00 10.
        require(count in 1..60) { "寄存器数量非法" }
        val p = ByteArray(4)
        Codec.writeU16BE(p, 0, start)
        Codec.writeU16BE(p, 2, count)
        return p
    }

    /** 解析 读保持寄存器 响应 payload; 成功但数据不足时返回 null。 */
    fun parseReadResponse(payload: ByteArray): RegResponse? {
        // Five bytes are the minimum needed for start, count and the result byte.
        if (payload.size < 5) return null
        val start = Codec.readU16BE(payload, 0)
        val count = Codec.readU16BE(payload, 2)
        // The mask reads the result byte as unsigned (0..255).
        val result = payload[4].toInt() and 0xFF
        val values = if (result == 0) {
            // For count 16 the payload needs 5 + 32 = 37 bytes. If it is shorter, the whole
            // response is dropped instead of returning partial values.
            if (payload.size < 5 + count * 2) return null
            ArrayList<Int>(count).apply {
                for (i in 0 until count) add(Codec.readU16BE(payload, 5 + i * 2))
            }
        } else null
        return RegResponse(start, count, result, values)
    }

    /** 构造 写保持寄存器 请求 payload (4+2N字节)。 */
    fun buildWritePayload(start: Int, values: List<Int>): ByteArray {
        require(start in 0..0xFFFF) { "寄存器地址非法" }
        require(values.isNotEmpty() && values.size <= 56) { "寄存器数量非法" }
        val p = ByteArray(4 + values.size * 2)
        Codec.writeU16BE(p, 0, start)
        Codec.writeU16BE(p, 2, values.size)
        // Only the low 16 bits are kept, so -1 is sent as 0xFFFF. A request has no result byte.
        for ((i, v) in values.withIndex()) Codec.writeU16BE(p, 4 + i * 2, v and 0xFFFF)
        return p
    }

    /** 解析 写保持寄存器 响应 payload (start+count+result, 可选回显值)。 */
    fun parseWriteResponse(payload: ByteArray): RegResponse? {
        if (payload.size < 5) return null
        val start = Codec.readU16BE(payload, 0)
        val count = Codec.readU16BE(payload, 2)
        val result = payload[4].toInt() and 0xFF
        // 数据不足时 values 为 null
        val values = if (result == 0 && payload.size >= 5 + count * 2) {
            ArrayList<Int>(count).apply {
                for (i in 0 until count) add(Codec.readU16BE(payload, 5 + i * 2))
            }
        } else null
        return RegResponse(start, count, result, values)
    }

    /**
     * start and count come from the response itself, not from the request. values is null whenever
     * the result is non-zero.
     */
    data class RegResponse(val start: Int, val count: Int, val result: Int, val values: List<Int>?) {
        val ok: Boolean get() = result == 0
    }

    // ---------------- 映射表 ----------------
    private val RESULT_TEXT = mapOf(
        1 to "Modbus 超时或充电器拒绝",
        2 to "寄存器地址/数量非法或只读",
        3 to "未认证",
        4 to "充电参数修改窗口关闭或设备锁定",
        5 to "数据未就绪",
    )

    /**
     * Lists only the key addresses. Values wider than 16 bits are split into Low then High
     * registers at consecutive addresses. regName returns null for any address not listed here.
     */
    private val NAMED: Map<Int, String> = buildMap {
        // 用户配置区
        put(700, "BtUserEnable(用户调参使能)")
        put(701, "BtUserCPModeEnable")
        put(702, "BtUserMaxPower")
        put(703, "BtUserVoltage")
        put(704, "BtUserCurrent")
        put(705, "BtUserActiveMode")
        put(706, "BtUserActiveTime")
        put(707, "BtUserPreChargeVolt")
        put(708, "BtUserCVChargeVolt")
        put(709, "BtUserPreCgCur")
        put(710, "BtUserCvCgCur")
        put(711, "BtUserCutoffCur")
        put(712, "BtUserRechargeVolt")
        put(713, "RampDownStep")
        put(714, "BtUserMaxCgTime(Low)")
        put(715, "BtUserMaxCgTime(High)")
        // 派生区
        put(1300, "生效电压(0.01V)")
        put(1301, "生效电流(0.01A)")
        put(1302, "生效最大功率(W)")
        put(1303, "参数来源(0内部/1自定义)")
        put(1304, "曲线号")
        put(1305, "电池串数")
        put(1306, "屏固件版本")
        put(1307, "型号上限电压(0.01V)")
        put(1308, "型号上限电流(0.01A)")
        put(1309, "型号上限功率(W)")
        put(1310, "OTA缓存包版本")
        put(1311, "充电器当前版本")
        put(1312, "最近升级结果")
        put(1313, "OTA进度%")
        put(1314, "OTA阶段")
        put(1315, "DeviceType")
        put(1316, "OTA错误码")
        // OTA 诊断寄存器
        put(1317, "阶段二BootStatus(引导器状态帧)")
        put(1318, "阶段二BootSeq")
        put(1319, "阶段二BootInfo")
        put(1320, "阶段二FrameRetry(数据帧重传数)")
        put(1321, "阶段二burn_retry(烧写重试数)")
        put(1322, "阶段二握手帧发送数")
        put(1323, "阶段二烧写模式接收字节数")
        put(1324, "阶段二结束帧发送数")
        put(1325, "阶段二END阶段CRC失败数")
        put(1326, "阶段二状态迁移次数")
        put(1327, "阶段二数据阶段CRC失败数")
        put(1328, "阶段二ACK超时次数")
        put(1329, "阶段二环形缓冲溢出次数")
        put(1330, "0x70推送次数")
        put(1331, "BLE TX丢弃数")
        put(1332, "帧间隙探测(bit0已回落/bit1已锁定)")
        put(1333, "阶段一已写Flash块数")
        put(1334, "阶段一块周期累加(10ms节拍)")
        put(1335, "阶段一单块最大周期(10ms节拍)")
        put(1336, "阶段一收齐→写完累加(10ms节拍)")
        put(1337, "阶段二成功应答的数据帧数")
        put(1338, "阶段二发帧阻塞累加(10ms节拍)")
        put(1339, "阶段二发完→ACK解析累加(10ms节拍)")
        put(1340, "阶段二相邻帧起点间隔累加(10ms节拍)")
        put(1341, "阶段二握手帧发送次数")
        put(1342, "阶段二握手帧发送累加(10ms节拍)")
        // 状态区
        put(1228, "ChargeTimeSec(Low)")
        put(1229, "ChargeTimeSec(High)")
        put(1255, "U16Res(DWORD对齐预留)")
        put(1256, "CurMaxCgTimeSec(Low)")
        put(1257, "CurMaxCgTimeSec(High)")
        // 定时控制
        put(1400, "TimerFlags(位域)")
        put(1401, "CountdownSec(Low)")
        put(1402, "CountdownSec(High)")
        put(1403, "RemainSec(Low)")
        put(1404, "RemainSec(High)")
        put(1405, "TargetEpoch(Low)")
        put(1406, "TargetEpoch(High)")
        // 曲线区 324
        put(324, "CurveCode")
        put(325, "CurveName[0]")
        put(326, "CurveName[1]")
        put(327, "CurveName[2]")
        put(328, "CurveName[3]")
        put(329, "CurveName[4]")
        put(330, "CurveName[5]")
        put(331, "CurveName[6]")
        put(332, "CurveName[7]")
        put(333, "BatType")
        put(334, "CellVolt")
        put(335, "PreVolt")
        put(336, "PreCur%")
        put(337, "PreTime")
        put(338, "CCTime")
        put(339, "CVVolt")
        put(340, "CVTime")
        put(341, "Cutoff%")
        put(342, "RechargeVolt")
        put(343, "padding")
        put(344, "MaxCgTime(Low)")
        put(345, "MaxCgTime(High)")
        // 操作命令
        put(3000, "OperCmd(操作命令)")
    }
}

/*
 * Turns raw 16-bit register lists and byte payloads into typed records, builds the register list
 * that starts a timer, and formats version numbers for display. Each parser returns null when its
 * input is too short instead of throwing. Any values past the required count are ignored. 32-bit
 * quantities always travel as the low word first and the high word second, both when read through
 * u32Of and when written by buildTimerWriteValues.
 */


/**
 * Maps the first 17 values to fields by position and yields null when fewer than 17 are given.
 */
fun parseDerivedRegisters(values: List<Int>): DerivedRegisters? {
    if (values.size < Registers.DERIVED_COUNT) return null
    return DerivedRegisters(
        values[0], values[1], values[2], values[3], values[4],
        values[5], values[6], values[7], values[8], values[9],
        values[10], values[11], values[12], values[13], values[14],
        values[15], values[16],
    )
}

/**
 * For example, values[14]=0x5678 and values[15]=0x1234 give 0x12345678 in the last field. Masking
 * each word first keeps sign bits of a negative value out of the other half.
 */
fun parseConfigRegisters(values: List<Int>): ConfigRegisters? {
    if (values.size < Registers.USER_CONFIG_COUNT) return null
    // 末项由 values[14]（低字）与 values[15]（高字）拼成 32 位
    return ConfigRegisters(
        values[0], values[1], values[2], values[3], values[4],
        values[5], values[6], values[7], values[8], values[9],
        values[10], values[11], values[12], values[13],
        ((values[14] and 0xFFFF) or ((values[15] and 0xFFFF) shl 16)),
    )
}

fun parseTimerRegisters(values: List<Int>): TimerRegisters? {
    if (values.size < Registers.TIMER_READ_COUNT) return null
    // Each word is masked to 16 bits. For example, values 3, 10, 1, 0, 0 give flags 3,
    // countdownSec 65546 and remainSec 0.
    return TimerRegisters(
        flags = values[0] and 0xFFFF,
        countdownSec = u32Of(values[1], values[2]),
        remainSec = u32Of(values[3], values[4]),
    )
}

/**
 * 组装"启动定时"写帧（7 个寄存器）：
 *  标志=1、countdownSec 拆 32 位低/高字、两个寄存器置 0、targetEpochSec 拆低/高字。
 */
fun buildTimerWriteValues(countdownSec: Long, targetEpochSec: Long): List<Int> {
    // Each Long is split into its low 16 bits, then the next 16 bits, in the same order u32Of
    // reads them. For example, countdownSec 70000 (0x11170) becomes 4464 and 1.
    val values = listOf(
        1,
        (countdownSec and 0xFFFFL).toInt(),
        ((countdownSec ushr 16) and 0xFFFFL).toInt(),
        0,
        0,
        (targetEpochSec and 0xFFFFL).toInt(),
        ((targetEpochSec ushr 16) and 0xFFFFL).toInt(),
    )
    // Throws IllegalStateException if the list length ever stops matching the seven registers
    // named in the message.
    check(values.size == Registers.TIMER_WRITE_COUNT) {
        "定时写帧长度 ${values.size} 与 TIMER_WRITE_COUNT=7 不一致"
    }
    return values
}

/**
 * 解析设备信息 payload（至少 37 字节）：
 * 前 16 字节为以 0 结尾的 ASCII 名称，其后为大端 U16 字段（偏移 26、28 两项按 /100.0 换算），
 * 第 36 字节为单字节无符号字段。
 */
fun parseDeviceInfo(payload: ByteArray): DeviceInfo? {
    if (payload.size < 37) return null
    val nameBytes = payload.copyOfRange(0, 16)
    // The name ends at the first zero byte. With no zero all 16 bytes are used, and a leading zero
    // gives an empty name.
    val nameLen = nameBytes.indexOfFirst { it == 0.toByte() }.let { if (it < 0) nameBytes.size else it }
    val name = String(nameBytes, 0, nameLen, Charsets.US_ASCII)
    // Fields are read at fixed even offsets 16 through 34. For example, bytes 0x09 0xC4 at offset
    // 26 read as 2500 and become 25.0.
    return DeviceInfo(
        name,
        Codec.readU16BE(payload, 16),
        Codec.readU16BE(payload, 18),
        Codec.readU16BE(payload, 20),
        Codec.readU16BE(payload, 22),
        Codec.readU16BE(payload, 24),
        Codec.readU16BE(payload, 26) / 100.0,
        Codec.readU16BE(payload, 28) / 100.0,
        Codec.readU16BE(payload, 30),
        Codec.readU16BE(payload, 32),
        Codec.readU16BE(payload, 34),
        payload[36].toInt() and 0xFF,
    )
}

/**
 * 充电器固件版本显示：`V{v}.{subVer}.{customId}.{customVer}`（十进制），
 * 某段为 null 或 0xFFFF 时省略该段及其后各段。
 * v = 0xFFFF → "--"。
 */
fun formatChargerVersion(v: Int, subVer: Int? = null, customId: Int? = null, customVer: Int? = null): String {
    // A segment is appended only if every earlier one was appended. So formatChargerVersion(2, 1,
    // 0xFFFF, 5) gives "V2.1".
    if (v == 0xFFFF) return "--"
    val sb = StringBuilder("V$v")
    if (subVer != null && subVer != 0xFFFF) {
        sb.append('.').append(subVer)
        if (customId != null && customId != 0xFFFF) {
            sb.append('.').append(customId)
            if (customVer != null && customVer != 0xFFFF) sb.append('.').append(customVer)
        }
    }
    return sb.toString()
}

/**
 * 模块版本显示：取 v 的 bit8-11、bit4-7、bit0-3 三个半字节，拼为 `Vx.y.z`。
 */
fun formatModuleVersion(v: Int): String = "V${(v shr 8) and 0xF}.${(v shr 4) and 0xF}.${v and 0xF}"

/**
 * Holds an unsigned 32-bit result in a Long. Masking makes -1 count as 0xFFFF, so u32Of(-1, -1) is
 * 4294967295.
 */
fun u32Of(lo: Int, hi: Int): Long =
    ((hi.toLong() and 0xFFFF) shl 16) or (lo.toLong() and 0xFFFF)
