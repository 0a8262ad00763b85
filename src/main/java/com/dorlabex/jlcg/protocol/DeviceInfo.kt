/*
 * Holds immutable device identity and limits; only the voltage and current limits are Doubles.
 */
package com.dorlabex.jlcg.protocol

data class DeviceInfo(
    val modelName: String,
    val hwType: Int,
    val fwVersion: Int,
    val subVer: Int,
    val cellNum: Int,
    val maxPowerW: Int,
    val modelMaxVolt: Double,
    val modelMaxCur: Double,
    val dispFwVer: Int,
    val snLow: Int,
    val snHigh: Int,
    val deviceType: Int
) {
    /**
     * True only when deviceType is 1, the same test as in DerivedRegisters.
     */
    val isOfflineModule: Boolean get() = deviceType == 1
}
