/*
 * Lays out four tappable setting rows in the caller's column, showing values read from derived
 * registers and charge-mode state, and opens editor dialogs by setting caller-owned MutableState
 * flags. Each row's tap goes through monitorPanelOpenWithAuth with a row key, and the dialog flag
 * is set only inside the callback passed to it. derived, chargeModeEnabled and limitPower are only
 * read here, never written.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorlabex.jlcg.ble.ChargerStatus
import com.dorlabex.jlcg.protocol.DerivedRegisters
import com.dorlabex.jlcg.ui.theme.Design

@Composable
fun ColumnScope.MonitorPanelColumn(
    settingsEnabled: Boolean,
    status: State<ChargerStatus>,
    context: Context,
    authenticated: State<Boolean>,
    derived: MutableState<DerivedRegisters?>,
    showVoltage: MutableState<Boolean>,
    showAuth: MutableState<String?>,
    showCurrent: MutableState<Boolean>,
    chargeModeEnabled: MutableState<Boolean?>,
    showMode: MutableState<Boolean>,
    limitPower: MutableState<Int>,
) {
    // The 16 dp horizontal padding insets both the rows and the dividers between them.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Registers hold hundredths of a volt, so 5480 shows as "54.8 V"; while derived is still
        // null the row shows "-- V".
        SettingRow(
            icon = Icons.Default.Power,
            iconBg = Design.iconBgGreen,
            iconColor = Design.primary,
            label = "最高电压",
            value = derived.value?.let { "%.1f V".format(it.effectiveVoltage / 100.0) } ?: "-- V",
            enabled = settingsEnabled,
        ) {
            // The voltage dialog opens only if the helper calls this trailing lambda.
            monitorPanelOpenWithAuth(context, status, authenticated, showAuth, "voltage") {
                showVoltage.value = true
            }
        }
        HorizontalDivider(color = Design.border)
        // Same hundredths scaling as voltage: 1250 shows as "12.5 A".
        SettingRow(
            icon = Icons.Default.ElectricBolt,
            iconBg = Design.iconBgOrange,
            iconColor = Design.accentOrange,
            label = "最大电流",
            value = derived.value?.let { "%.1f A".format(it.effectiveCurrent / 100.0) } ?: "-- A",
            enabled = settingsEnabled,
        ) {
            monitorPanelOpenWithAuth(context, status, authenticated, showAuth, "current") {
                showCurrent.value = true
            }
        }
        HorizontalDivider(color = Design.border)
        // A null mode means it is not yet known and shows "--"; true and false pick the
        // limited-power and automatic full-power labels.
        SettingRow(
            icon = Icons.Default.Bolt,
            iconBg = Design.iconBgBlue,
            iconColor = Design.accentBlue,
            label = "充电模式",
            value = when (chargeModeEnabled.value) {
                null -> "--"
                true -> "小区限功率"
                false -> "自动全功率"
            },
            enabled = settingsEnabled,
        ) {
            monitorPanelOpenWithAuth(context, status, authenticated, showAuth, "mode") {
                showMode.value = true
            }
        }
        HorizontalDivider(color = Design.border)
        // Tappable only when settings are enabled and the mode is exactly true; when the mode is
        // false the limit value is still shown, tagged as not enabled.
        SettingRow(
            icon = Icons.Default.Bolt,
            iconBg = Design.iconBgGray,
            iconColor = Design.accentGray,
            label = "限制功率",
            value = when (chargeModeEnabled.value) {
                null -> "-- W"
                true -> "${limitPower.value} W"
                false -> "${limitPower.value} W（未启用）"
            },
            enabled = settingsEnabled && (chargeModeEnabled.value == true),
        ) {
            // The power limit is edited through the charge mode dialog
            monitorPanelOpenWithAuth(context, status, authenticated, showAuth, "mode") {
                // Shares the mode key and showMode flag with the row above, so both rows open one
                // dialog.
                showMode.value = true
            }
        }
    }
}
