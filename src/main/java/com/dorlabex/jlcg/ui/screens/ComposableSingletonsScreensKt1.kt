/*
 * Draws one fixed line of small padded text inside a composition. It returns at once when the
 * composer may skip this group, and otherwise emits the text between optional trace start and end
 * calls.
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

internal object `ComposableSingletons$ScreensKt$1` : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        // Nothing changed since the last composition: skip this group.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return Unit
        }
        // The trace event starts only under the same check that later ends it, so start and end
        // stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                657377127,
                changed,
                -1,
                "com.dorlabex.jlcg.ui.screens.ComposableSingletons\$ScreensKt.lambda-1.<anonymous> (Screens.kt:812)",
            )
        }
        // The message says the longest charging time has been reached, so charging now stops at
        // full charge, and that unplugging and replugging restarts the timer.
        Text(
            text = "已达最长充电时间，按满充停止（拔电重插可重新计时）",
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
