/*
 * Supplies the discover destination's content. It hands the NavHostController to DiscoverScreen
 * and uses nothing from the back stack entry or the animated content scope.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.DiscoverScreen

internal class AppRootDiscoverEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        DiscoverScreen(navController = navController)
    }
}
