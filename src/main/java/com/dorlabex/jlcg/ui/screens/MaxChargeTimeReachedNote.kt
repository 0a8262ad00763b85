/*
 * Draws one fixed line of small padded text inside a composition.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object MaxChargeTimeReachedNote : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The message says the longest charging time has been reached, so charging now stops at
        // full charge, and that unplugging and replugging restarts the timer.
        Text(
            text = "已达最长充电时间，按满充停止（拔电重插可重新计时）",
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF9A3412),
            fontSize = 12.sp,
        )
    }
}
