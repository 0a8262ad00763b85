/*
 * Groups integer register values (effective and model limits, firmware versions, update progress)
 * into an immutable data class whose one derived flag is computed from deviceType.
 */
package com.dorlabex.jlcg.protocol

data class DerivedRegisters(
    val effectiveVoltage: Int,
    val effectiveCurrent: Int,
    val effectiveMaxPower: Int,
    val paramSource: Int,
    val curveNumber: Int,
    val cellNumber: Int,
    val dispFwVer: Int,
    val modelMaxVolt: Int,
    val modelMaxCurrent: Int,
    val modelMaxPower: Int,
    val otaPackageVersion: Int,
    val chargerFwVersion: Int,
    val otaResult: Int,
    val otaProgress: Int,
    val otaStage: Int,
    val deviceType: Int,
    val otaErrorCode: Int
) {
    /**
     * True only when deviceType equals 1; the value is computed from the field on every read.
     */
    val isOfflineModule: Boolean get() = deviceType == 1
}
