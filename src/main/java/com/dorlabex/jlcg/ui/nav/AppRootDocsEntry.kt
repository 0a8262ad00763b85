/*
 * Supplies the docs destination's content. It reads docId and an optional anchor from the entry's
 * arguments, then passes them to DocsScreen along with a back action that pops the navigation
 * stack.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.ui.screens.DocsScreen

internal class AppRootDocsEntry(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the arguments bundle or the docId key is missing, an empty string is used instead of
        // null.
        val docId = backStackEntry.arguments?.getString("docId") ?: ""
        // A blank anchor is treated as no anchor
        val anchor = backStackEntry.arguments?.getString("anchor")?.ifBlank { null }
        // Keyed on navController, so DocsScreen gets the same back lambda across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DocsScreen(docId = docId, anchor = anchor, onBack = onBack)
    }
}
