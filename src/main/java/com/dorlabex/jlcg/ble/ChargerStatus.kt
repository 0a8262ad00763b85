/*
 * Decodes the big-endian status push into a ChargerStatus and derives display text from it. Stage
 * codes map through CHARGE_STAGE_TEXT, and any code missing from that map falls back to "未知".
 */
package com.dorlabex.jlcg.ble

val CHARGE_STAGE_TEXT = mapOf(
    0 to "待机",
    1 to "激活",
    2 to "充电中",
    3 to "充满"
)

data class ChargerStatus(
    val isChargerConnected: Int,
    val batVoltV: Double,
    val outCurA: Double,
    val outVoltV: Double,
    val outPowerW: Int,
    val tempC: Double,
    val tempMC: Double,
    val chargeStage: Int,
    val stageIndex: Int,
    val soc: Int,
    val errorStatus: Int,
    val alarmStatus: Int,
    val configLocked: Int,
    val fsMode: Int,
    val sysState: Int,
    val statusFlags: Int,
    val cfgVersion: Int,
    val configWindowOpen: Boolean // statusFlags 的 bit1
) {
    val stageText: String
        get() = CHARGE_STAGE_TEXT[chargeStage] ?: "未知"

    // Null when errorStatus is 0. Otherwise the code is shown as four uppercase hex digits, so 258
    // renders as 0x0102.
    val errorText: String?
        get() = if (errorStatus != 0) "错误码: 0x${"%04X".format(errorStatus)}" else null
}

/**
 * Returns null below 33 bytes because cfgVersion reads index 32.
 */
fun parseStatusPush(payload: ByteArray): ChargerStatus? {
    // 最小长度: 33字节
    if (payload.size < 33) return null

    // Read before building the object, because configWindowOpen is derived from it.
    val statusFlags = payload[31].toInt() and 0xFF

    // Values in hundredths are divided by 100. outPowerW multiplies the raw voltage and current
    // words as Long, then divides by 10000 and truncates: 1200 × 500 / 10000 = 60 W. tempC treats
    // its word as signed, so 0xFF9C gives -100, which becomes -10.0. tempMC stays unsigned.
    return ChargerStatus(
        isChargerConnected = payload[0].toInt() and 0xFF,
        batVoltV = Codec.readU16BE(payload, 1) / 100.0,
        outCurA = Codec.readU16BE(payload, 3) / 100.0,
        outVoltV = Codec.readU16BE(payload, 5) / 100.0,
        outPowerW = (Codec.readU16BE(payload, 5).toLong() * Codec.readU16BE(payload, 3).toLong() / 10000L).toInt(),
        tempC = (Codec.readU16BE(payload, 7).let { if (it >= 0x8000) it - 65536 else it }) / 10.0,
        tempMC = Codec.readU16BE(payload, 9) / 10.0,
        chargeStage = payload[11].toInt() and 0xFF,
        stageIndex = payload[12].toInt() and 0xFF,
        soc = payload[13].toInt() and 0xFF,
        errorStatus = Codec.readU16BE(payload, 14),
        alarmStatus = Codec.readU16BE(payload, 16),
        configLocked = payload[18].toInt() and 0xFF,
        fsMode = payload[19].toInt() and 0xFF,
        sysState = payload[20].toInt() and 0xFF,
        statusFlags = statusFlags,
        cfgVersion = payload[32].toInt() and 0xFF,
        configWindowOpen = (statusFlags and 0x02) != 0
    )
}
