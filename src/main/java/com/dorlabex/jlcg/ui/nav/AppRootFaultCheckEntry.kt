/*
 * Supplies the fault check destination's content. It shows FaultCheckScreen with a back action
 * that pops the navigation back stack, and ignores the entry and animation scope.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.FaultCheckScreen

internal class AppRootFaultCheckEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Remembered per navController, so the screen receives the same lambda across
        // recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        FaultCheckScreen(onBack = onBack)
    }
}
