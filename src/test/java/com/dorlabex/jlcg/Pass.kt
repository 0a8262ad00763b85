/*
 * Lets time pass under Robolectric: real threads (BLE replies, HTTP) sleep [realStepMs] while the
 * main looper's clock moves on 50 ms, until [ms] of the looper's clock have gone by.
 */
package com.dorlabex.jlcg

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

fun ComposeTestRule.pass(ms: Long, realStepMs: Long = 20) {
    var left = ms
    while (left > 0) {
        Thread.sleep(realStepMs)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        left -= 50
    }
    shadowOf(Looper.getMainLooper()).idle()
    waitForIdle()
}
