/*
 * Draws one fixed line of small padded informational text in a composition. It returns early when
 * the composer may skip, and otherwise emits the text inside an optional trace section.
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

internal object `ComposableSingletons$ScreensKt$3` : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        // Nothing changed since the last composition: skip this group.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return Unit
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1706464535,
                changed,
                -1,
                "com.dorlabex.jlcg.ui.screens.ComposableSingletons\$ScreensKt.lambda-3.<anonymous> (Screens.kt:861)",
            )
        }
        // The message says the offline module compares versions and upgrades the charger on its
        // own without the phone, keeping a loaded upgrade package until that comparison is done.
        Text(
            text = "离线模块会自主比对版本并自动升级充电器，全程无需手机在场；载入升级包后模块保留待版本比对（协议 §6.6）。",
            modifier = Modifier.padding(12.dp),
            color = Color(4280110808),
            fontSize = 12.sp,
        )
        // Closes the section opened above; both calls test the same tracing flag.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        return Unit
    }
}
