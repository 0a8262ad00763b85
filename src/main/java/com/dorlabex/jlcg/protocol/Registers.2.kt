/*
 * Turns raw 16-bit register lists and byte payloads into typed records, builds the register list
 * that starts a timer, and formats version numbers for display. Each parser returns null when its
 * input is too short instead of throwing. Any values past the required count are ignored. 32-bit
 * quantities always travel as the low word first and the high word second, both when read through
 * u32Of and when written by buildTimerWriteValues.
 */
package com.dorlabex.jlcg.protocol

import com.dorlabex.jlcg.ble.Codec
import kotlin.text.Charsets

/**
 * Maps the first 17 values to fields by position and yields null when fewer than 17 are given.
 */
fun parseDerivedRegisters(values: List<Int>): DerivedRegisters? {
    if (values.size < 17) return null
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
    if (values.size < 16) return null
    // 末项由 values[14]（低字）与 values[15]（高字）拼成 32 位
    return ConfigRegisters(
        values[0], values[1], values[2], values[3], values[4],
        values[5], values[6], values[7], values[8], values[9],
        values[10], values[11], values[12], values[13],
        ((values[14] and 0xFFFF) or ((values[15] and 0xFFFF) shl 16)),
    )
}

fun parseTimerRegisters(values: List<Int>): TimerRegisters? {
    if (values.size < 5) return null
    // Each word is masked to 16 bits. For example, values 3, 10, 1, 0, 0 give flags 3,
    // countdownSec 65546 and remainSec 0.
    return TimerRegisters(
        flags = (values[0].toInt() and 0xFFFF).toInt(),
        countdownSec = u32Of(values[1], values[2]).toLong(),
        remainSec = u32Of(values[3], values[4]).toLong(),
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
    check(values.size == 7) {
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
