/*
 * Holds timer readback values, exposing flag bits 0, 1 and 2 as booleans. It treats the all-ones
 * pattern in both flags and remainSec as legacy firmware.
 */
package com.dorlabex.jlcg.protocol

/** 定时寄存器回读值。 */
data class TimerRegisters(
    val flags: Int,          // 位掩码
    val countdownSec: Long,  // 32 位
    val remainSec: Long,     // 32 位；0xFFFFFFFF 见 isLegacyFirmware
) {
    val timerEnable: Boolean get() = (flags and Registers.TIMER_FLAG_TIMER_ENABLE) != 0
    val timerFired: Boolean get() = (flags and Registers.TIMER_FLAG_TIMER_FIRED) != 0
    val chargePermit: Boolean get() = (flags and Registers.TIMER_FLAG_CHARGE_PERMIT) != 0

    /** flags 为 0xFFFF 且 remainSec 为 0xFFFFFFFF 时视为旧固件。 */
    val isLegacyFirmware: Boolean get() = flags == 0xFFFF && remainSec == 0xFFFFFFFFL
}
