/*
 * Draws one fixed line of small padded informational text in a composition.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object OfflineModuleNote : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The message says the offline module compares versions and upgrades the charger on its
        // own without the phone, keeping a loaded upgrade package until that comparison is done.
        Text(
            text = "离线模块会自主比对版本并自动升级充电器，全程无需手机在场；载入升级包后模块保留待版本比对（协议 §6.6）。",
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF1D4ED8),
            fontSize = 12.sp,
        )
    }
}
