/*
 * Keeps two composable lambdas over a ColumnScope, each built once by composableLambdaInstance
 * from its own key with tracking off, then cast to the plain three-argument function type that
 * callers invoke.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas shared by the product screens, created once.
internal object `ComposableSingletons$ProductScreensKt` {
    internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        983367449,
        false,
        `ComposableSingletons$ProductScreensKt$1`,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * A key separate from lambda_1 keeps the two groups distinct.
     */
    internal val lambda_2: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        994664186,
        false,
        `ComposableSingletons$ProductScreensKt$2`,
    ) as Function3<ColumnScope, Composer, Int, Unit>
}
