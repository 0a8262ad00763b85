/*
 * Shows completion text only when the state is exactly "success"; any other value, null included,
 * offers a retry.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.JlOtaPanelRetryLabel(state: String?) {
    Text(if (state == "success") "完成" else "重新升级")
}
