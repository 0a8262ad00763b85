/*
 * Stop-button label read from the ota isStage2 flag: stop tracking in stage two, otherwise stop
 * upgrading.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorlabex.jlcg.ota.OtaCharger

@Composable
internal fun RowScope.OtaScreenStopLabel(ota: OtaCharger) {
    Text(if (ota.isStage2()) "停止跟踪" else "停止升级")
}
