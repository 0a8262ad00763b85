/*
 * Renders a centred, semibold disconnect label spanning the full width with 16 dp padding,
 * coloured from Design.accentRed. It skips rebuilding the label when the composer reports no
 * change, and traces the draw only while tracing is active.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

/**
 * Holds no state, so one instance serves every composition that uses it.
 */
internal object `ComposableSingletons$ScreensKt$4` : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        // Nothing changed since the last composition: skip this group.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return Unit
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1863073477,
                changed,
                -1,
                "com.dorlabex.jlcg.ui.screens.ComposableSingletons\$ScreensKt.lambda-4.<anonymous> (Screens.kt:940)",
            )
        }
        Text(
            text = "断开连接",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Design.accentRed,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        return Unit
    }
}
