/*
 * Names the charge-stage codes 0 to 3. isActive returns false for null and for every code except 1
 * and 2.
 */
package com.dorlabex.jlcg.ble

/**
 * 充电阶段(广播byte18/推送at11)统一判定为“在充电”的阶段值。
 */
object ChargeStage {
    const val NONE = 0
    const val ACTIVE_ON = 1   // 激活(带电)
    const val CHARGING = 2    // 充电中
    const val FULL = 3        // 充满

    /** 是否处于"充电进行中/带电"状态(激活或充电中)，其它(未知/待机/充满)视为未充 */
    fun isActive(stage: Int?): Boolean = stage == ACTIVE_ON || stage == CHARGING
}
