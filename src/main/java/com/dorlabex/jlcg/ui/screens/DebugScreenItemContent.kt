/*
 * Renders one debug log line from the list as small, secondary-colored, monospace text inside a
 * lazy list item.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

@Composable
fun DebugScreenItemContent(items: List<String>, scope: LazyItemScope, index: Int) {
    // The index comes from the lazy list and must lie within items.
    val line: String = items[index]
    Text(
        line,
        color = Design.textSecondary,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
    )
}
