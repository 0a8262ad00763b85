/*
 * Shows a fixed warning line in a composition as padded text.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ConfigWindowClosedNote : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The message tells the user that charging parameters are locked once uptime passes five
        // minutes, until the charger restarts, while password changes and firmware upgrades still
        // work.
        Text(
            text = "当前启动时间已超5分钟，不允许修改充电参数，如要修改，请重启充电器再试（修改密码与固件升级不受影响）",
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF9A3412),
            fontSize = 12.sp,
        )
    }
}
