/*
 * Row label showing the selected file name, or a prompt to pick a .bin firmware file when none is
 * set.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OtaScreenFileLabel(fileName: MutableState<String?>) {
    Text(fileName.value ?: "选择固件文件（.bin）")
}
