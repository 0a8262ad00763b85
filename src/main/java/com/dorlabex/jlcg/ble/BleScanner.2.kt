/*
 * Turns the manufacturer data of a BLE advertisement into a ChargerAdvStatus. It returns null at
 * the first failed check: no entry under key 44252, a payload shorter than 4 bytes, a type byte
 * other than 0x01, too few bytes, or a failed CRC.
 */
package com.dorlabex.jlcg.ble

import android.util.SparseArray

fun parseChargerAdv(mfgData: SparseArray<ByteArray>?): ChargerAdvStatus? {
    if (mfgData == null) return null
    val payload = mfgData.get(44252) ?: return null
    if (payload.size < 4) return null

    val ver = payload[2].toInt() and 0xFF
    val type = payload[3].toInt() and 0xFF
    if (type != 0x01) return null

    // Bytes 0 and 1 are skipped. The data from byte 4 on must hold 19 status bytes plus a 2-byte
    // CRC, so the whole payload needs at least 25 bytes.
    val encAdv = payload.copyOfRange(4, payload.size)
    if (encAdv.size < 19 + 2) return null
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
