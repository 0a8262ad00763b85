/*
 * Retries a dropped connection up to three times with growing delays. The attempt counter is kept
 * in a Ref.IntRef, so the count carries over across calls that share the same ref. Each round
 * gives up as soon as the state leaves DISCONNECTED.
 */
package com.dorlabex.jlcg.ble

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlin.jvm.internal.Ref

/**
 * 自动重连 ≤3 次，间隔 = attempt × 1000ms。每次重连 connectInternal 前先等满延时；
 * 成功（READY）或延时后 _state 已非 DISCONNECTED 即退出。
 */
internal suspend fun BleLink.scheduleReconnect(attempt: Ref.IntRef, address: String) {
    while (attempt.element < BleLink.MAX_AUTO_RECONNECT
        && _state.value == BleLink.State.DISCONNECTED
    ) {
        attempt.element += 1
        // The delays grow linearly: attempts 1, 2 and 3 wait 1000, 2000 and 3000 ms, about 6
        // seconds in total.
        val delayMs = attempt.element * 1000L
        addLog("自动重连 ${attempt.element}/3（${delayMs}ms 后）")
        delay(delayMs)
        // 延时后复核：状态被改则不再连
        if (_state.value != BleLink.State.DISCONNECTED) return
        _state.value = BleLink.State.CONNECTING
        connectInternal(address, attempt.element)
        // 等 READY 或 DISCONNECTED 落定，再决定是否继续下一轮
        val settled = state.firstOrNull {
            it == BleLink.State.READY || it == BleLink.State.DISCONNECTED
        }
        if (settled != null && _state.value == BleLink.State.READY) {
            addLog("重连成功")
            return
        }
        // 否则回到循环条件复核 attempt 与状态
    }
    if (_state.value == BleLink.State.DISCONNECTED) addLog("自动重连放弃")
}
