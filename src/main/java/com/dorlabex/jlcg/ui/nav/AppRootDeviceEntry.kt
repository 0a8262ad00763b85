/*
 * Acts as the content of the device destination: invoking this composable lambda shows
 * DeviceScreen with the shared NavHostController. It ignores both the animation scope and the back
 * stack entry.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.DeviceScreen

internal class AppRootDeviceEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        DeviceScreen(navController = navController)
    }
}
