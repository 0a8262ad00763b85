/*
 * Start-button label that adds a note that authentication is required while the authenticated
 * state is false.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.OtaScreenAuthLabel(authenticated: State<Boolean>) {
    Text(
        when {
            !authenticated.value -> "开始升级（需认证）"
            else -> "开始升级"
        }
    )
}
