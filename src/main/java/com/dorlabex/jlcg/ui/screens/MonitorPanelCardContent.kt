/*
 * Shows over-the-air update status as a column of read-only rows, plus one tappable row that
 * refreshes that status over the BLE link. Each display row reads derived.value while composing,
 * so assigning a new value in the refresh handler recomposes every row. While the state is null,
 * every row shows "--". The caller supplies the shared state, the coroutine scope that runs the
 * read, and the context used for toasts.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.protocol.DerivedRegisters
import com.dorlabex.jlcg.ui.theme.Design
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.MonitorPanelCardContent(
    link: BleLink,
    derived: MutableState<DerivedRegisters?>,
    scope: CoroutineScope,
    ctx: Context,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SettingRow(
            Icons.Filled.Power, Design.iconBgBlue, Design.accentBlue,
            label = "缓存升级包版本",
            value = derived.value?.otaPackageVersion?.toString() ?: "--",
        )
        HorizontalDivider(color = Design.border)
        SettingRow(
            Icons.Filled.Power, Design.iconBgBlue, Design.accentBlue,
            label = "充电器当前版本",
            value = derived.value?.chargerFwVersion?.toString() ?: "--",
        )
        HorizontalDivider(color = Design.border)
        SettingRow(
            Icons.Filled.Bolt, Design.iconBgGreen, Design.primary,
            label = "最近升级结果",
            value = derived.value?.let {
                // A result code of 0 shows a fixed label; any other code is shown raw, so 3
                // becomes "Result 3".
                if (it.otaResult == 0) "未升级" else "Result ${it.otaResult}"
            } ?: "--",
        )
        HorizontalDivider(color = Design.border)
        // Stage and progress share one row, so stage 2 at 40 progress renders the stage label
        // followed by "2 · 40%".
        SettingRow(
            Icons.Filled.Bolt, Design.iconBgOrange, Design.accentOrange,
            label = "升级阶段 / 进度",
            value = derived.value?.let { "阶段${it.otaStage} · ${it.otaProgress}%" } ?: "--",
        )
        HorizontalDivider(color = Design.border)
        SettingRow(
            Icons.Filled.Power, Design.iconBgGreen, Design.primary,
            label = "刷新升级状态",
            value = "›",
            underline = true,
            // Re-reads the derived registers from the device; failures are shown as a toast
            onClick = { scope.launch {
                // runCatching keeps a failed read from replacing the state, so the previous values
                // stay on screen and only the toast reports the error.
                runCatching { derived.value = link.readDerived() }.exceptionOrNull()?.let {
                    // A cancelled scope is passed on, not shown as a failure.
                    ensureActive()
                    Toast.makeText(ctx, "读取失败：${it.message}", Toast.LENGTH_SHORT).show()
                }
            } },
        )
    }
}
