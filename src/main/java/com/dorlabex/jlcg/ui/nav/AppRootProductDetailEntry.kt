/*
 * Supplies the product detail destination's content. It reads the model argument from its back
 * stack entry and passes it to ProductDetailScreen together with a back action that pops the
 * stack.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.ProductDetailScreen

internal class AppRootProductDetailEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or the model key is absent, the value falls back to an empty
        // string, so the screen always gets a non-null model.
        val model = backStackEntry.arguments?.getString("model") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ProductDetailScreen(
            model = model,
            onBack = onBack,
        )
    }
}
