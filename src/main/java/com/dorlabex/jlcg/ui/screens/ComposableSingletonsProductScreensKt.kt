/*
 * Keeps two composable lambdas over a ColumnScope, each built once by composableLambdaInstance
 * from its own key with tracking off, then cast to the composable ColumnScope content type that
 * ProductScreens passes to AppCard.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

// Composable lambdas shared by the product screens, created once.
internal object `ComposableSingletons$ProductScreensKt` {
    internal val lambda_1: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        983367449,
        false,
        `ComposableSingletons$ProductScreensKt$1`,
    ) as @Composable ColumnScope.() -> Unit
    /**
     * A key separate from lambda_1 keeps the two groups distinct.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        994664186,
        false,
        `ComposableSingletons$ProductScreensKt$2`,
    ) as @Composable ColumnScope.() -> Unit
}

/** ProductListScreen 无机型时的卡片内容。 */
internal object `ComposableSingletons$ProductScreensKt$1` : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("暂无机型", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
    }
}

/** ProductDetailScreen 无详情时的卡片内容。 */
internal object `ComposableSingletons$ProductScreensKt$2` : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("暂无该型号详情", color = Design.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
    }
}
