package com.dorlabex.jlcg.protocol

/**
 * 配置区寄存器值。
 */
data class ConfigRegisters(
    val btUserEnable: Int,
    val btUserCPModeEnable: Int,
    val btUserMaxPower: Int,
    val btUserVoltage: Int,
    val btUserCurrent: Int,
    val btUserActiveMode: Int,
    val btUserActiveTime: Int,
    val btUserPreChargeVolt: Int,
    val btUserCVChargeVolt: Int,
    val btUserPreCgCur: Int,
    val btUserCvCgCur: Int,
    val btUserCutoffCur: Int,
    val btUserRechargeVolt: Int,
    val rampDownStep: Int,
    val btUserMaxCgTime: Int,
)
