/*
 * Row label showing the selected file name, falling back to a prompt to pick a .ufw file.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.JlOtaPanelFileLabel(fileName: MutableState<String?>) {
    Text(fileName.value ?: "选择 .ufw 文件")
}
