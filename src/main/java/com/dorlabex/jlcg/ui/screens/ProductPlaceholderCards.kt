/*
 * Keeps two composable lambdas over a ColumnScope, the placeholder card contents that
 * ProductScreens passes to AppCard when there is no model or no detail to show.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

internal object ProductPlaceholderCards {
    internal val noModels: @Composable ColumnScope.() -> Unit = NoModelsCardContent
    internal val noDetail: @Composable ColumnScope.() -> Unit = NoDetailCardContent
}

/** ProductListScreen 无机型时的卡片内容。 */
internal val NoModelsCardContent: @Composable ColumnScope.() -> Unit = {
    Text("暂无机型", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}

/** ProductDetailScreen 无详情时的卡片内容。 */
internal val NoDetailCardContent: @Composable ColumnScope.() -> Unit = {
    Text("暂无该型号详情", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}
