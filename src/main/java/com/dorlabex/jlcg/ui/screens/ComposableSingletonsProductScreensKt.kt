/*
 * Keeps two composable lambdas over a ColumnScope, each built once; the Compose compiler wraps each
 * lambda literal below in its own keyed composable lambda instance. ProductScreens passes them to
 * AppCard.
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

// Composable lambdas shared by the product screens, created once.
internal object `ComposableSingletons$ProductScreensKt` {
    internal val lambda_1: @Composable ColumnScope.() -> Unit = `ComposableSingletons$ProductScreensKt$1`
    /**
     * A lambda separate from lambda_1 keeps the two groups distinct.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = `ComposableSingletons$ProductScreensKt$2`
}

/** ProductListScreen 无机型时的卡片内容。 */
internal val `ComposableSingletons$ProductScreensKt$1`: @Composable ColumnScope.() -> Unit = {
    Text("暂无机型", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}

/** ProductDetailScreen 无详情时的卡片内容。 */
internal val `ComposableSingletons$ProductScreensKt$2`: @Composable ColumnScope.() -> Unit = {
    Text("暂无该型号详情", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}
