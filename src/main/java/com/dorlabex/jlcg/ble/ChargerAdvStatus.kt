/*
 * Holds the decoded advertisement from parseChargerAdv, with voltages and currents already in
 * volts and amps.
 */
package com.dorlabex.jlcg.ble

data class ChargerAdvStatus(
    val ver: Int,
    val deviceId: Int,
    val seq: Int,
    val outVolt: Double,
    val outCur: Double,
    val outPower: Int,
    val inVolt: Double,
    val inCur: Double,
    val inPower: Int,
    val temp: Int,
    val chargeStage: Int
)
