/*
 * Shows a fixed warning line in a composition. It skips all work when the composer reports no
 * change, and otherwise draws the padded text, wrapped in a trace section while tracing is on.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$ScreensKt$2` : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        // Nothing changed since the last composition: skip this group.
        if ((changed and 3) == 2 && composer.skipping) {
            // Skipping needs both the low two change bits to equal 2 and the composer to be in
            // skipping mode; a value of 3 or 0 draws the text again.
            composer.skipToGroupEnd()
            return Unit
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1622939944,
                changed,
                -1,
                "com.dorlabex.jlcg.ui.screens.ComposableSingletons\$ScreensKt.lambda-2.<anonymous> (Screens.kt:825)",
            )
        }
        // The message tells the user that charging parameters are locked once uptime passes five
        // minutes, until the charger restarts, while password changes and firmware upgrades still
        // work.
        Text(
            text = "当前启动时间已超5分钟，不允许修改充电参数，如要修改，请重启充电器再试（修改密码与固件升级不受影响）",
            modifier = Modifier.padding(12.dp),
            color = Color(4288295954),
            fontSize = 12.sp,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        return Unit
    }
}
