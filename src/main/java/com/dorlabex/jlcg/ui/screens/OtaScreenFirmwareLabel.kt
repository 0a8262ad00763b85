/*
 * Button label: a firmware pick prompt while no firmware bytes are loaded, and a reselect prompt
 * once they are.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OtaScreenFirmwareLabel(firmware: MutableState<ByteArray?>) {
    Text(if (firmware.value == null) "选择固件文件" else "重新选择")
}
