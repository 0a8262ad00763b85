/*
 * Button label keyed on whether firmware bytes are loaded: a .ufw pick prompt while null,
 * otherwise a reselect prompt.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.JlOtaPanelReselectLabel(ufw: MutableState<ByteArray?>) {
    Text(if (ufw.value == null) "选择 .ufw 文件" else "重新选择")
}
