/*
 * Supplies the product list destination's content. ProductListScreen gets a back action that pops
 * the stack and a click action that navigates to the detail route for the tapped model.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.ProductListScreen

internal class AppRootProductListEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The model string goes to Routes.productDetail as given. Because navigate uses default
        // options here, each click pushes a new detail entry onto the stack.
        val onProductClick = remember(navController) {
            { model: String -> navController.navigate(Routes.productDetail(model)) }
        }
        ProductListScreen(
            onBack = onBack,
            onOpen = onProductClick,
        )
    }
}
