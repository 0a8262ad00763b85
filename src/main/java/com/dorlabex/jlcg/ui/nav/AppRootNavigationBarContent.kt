/*
 * Draws one navigation bar item per tab in TABS. A tab is selected when the current destination or
 * any of its parents has that tab's route. Tapping a tab navigates to its route and keeps a
 * separate back stack for each tab.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class AppRootNavigationBarContent(
    private val currentDestination: NavDestination?,
    private val navController: NavHostController,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        TABS.forEach { tab ->
            val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
            // Keyed on navController and tab, so the click lambda is rebuilt only when one of them
            // changes.
            val onClickTab = remember(navController, tab) {
                {
                    navController.navigate(tab.route) {
                        // Popping to the start destination stops repeated tab switches from piling
                        // up screens, and saveState lets restoreState bring back the tab's earlier
                        // stack.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            rowScope.NavigationBarItem(
                selected = selected,
                onClick = onClickTab,
                icon = { AppRootTabIcon(tab = tab) },
                label = { AppRootTabLabel(tab = tab) },
            )
        }
    }
}
