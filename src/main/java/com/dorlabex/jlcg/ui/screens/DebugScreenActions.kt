/*
 * Renders a titled panel of three buttons that each read one data block from the BLE link and
 * format it into a single summary line stored in resultText. Each click passes its read-and-format
 * block to runDebug, along with scope, busy and resultText. All three buttons are disabled while
 * busy.value is true. Because busy is a MutableState read during composition, a change to it
 * recomposes the buttons and re-enables them.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ui.theme.Design

import kotlinx.coroutines.CoroutineScope

/** 动作区：3 个快捷按钮（派生区 / 配置区 / 设备信息） */
@Composable
internal fun ColumnScope.DebugScreenActions(
    scope: CoroutineScope, link: BleLink, busy: MutableState<Boolean>, resultText: MutableState<String>,
) {
    // The 16dp padding surrounds the whole panel, and spacedBy puts an 8dp gap between the title
    // and the button row.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "快捷操作", color = Design.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Each button below uses weight(1f), so the three split the row width equally, and
        // maxLines = 1 keeps each label on one line.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // 读派生数据：当前电压/电流、型号上限、参数来源与设备类型
            OutlinedButton(
                onClick = {
                    runDebug(scope, busy, resultText) {
                        // The read happens inside the block handed to runDebug, not directly in
                        // onClick. Voltage and current are in 0.01 V/A, so a raw 1250 is shown
                        // as 12.5V. modelMaxPower is appended without scaling.
                        val d = link.readDerived()
                        resultText.value = buildString {
                            append("派生区: ")
                            append("电压").append(d.effectiveVoltage / 100.0).append("V ")
                            append("电流").append(d.effectiveCurrent / 100.0).append("A ")
                            append("上限").append(d.modelMaxVolt / 100.0).append("V/")
                            append(d.modelMaxCurrent / 100.0).append("A/")
                            append(d.modelMaxPower).append("W ")
                            append("来源").append(d.paramSource).append(" ")
                            append("类型").append(d.deviceType)
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) { Text("派生区", maxLines = 1) }
            // 读配置寄存器
            OutlinedButton(
                onClick = {
                    runDebug(scope, busy, resultText) {
                        // Voltage and current are hundredths here too. btUserEnable is printed twice:
                        // first as its raw value, then as the result of comparing it with 1, so a
                        // raw 2 shows as 2 and then false.
                        val c = link.readConfig()
                        resultText.value = buildString {
                            append("配置: ")
                            append("使能").append(c.btUserEnable).append(" ")
                            append("电压").append(c.btUserVoltage / 100.0).append("V ")
                            append("电流").append(c.btUserCurrent / 100.0).append("A ")
                            append("模式").append(c.btUserCPModeEnable).append(" ")
                            append("窗口使能=").append(c.btUserEnable == 1)
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) { Text("配置区", maxLines = 1) }
            // Unlike the derived block, this device-info block appends its voltage, current and
            // power limits without any division.
            OutlinedButton(
                onClick = {
                    runDebug(scope, busy, resultText) {
                        val d = link.readDeviceInfo()
                        resultText.value = buildString {
                            append("设备: ")
                            append(d.modelName).append(" ")
                            // Firmware is built as fwVersion, a dot, then subVer, so values 3 and
                            // 12 produce "FW=3.12".
                            append("FW=").append(d.fwVersion).append(".").append(d.subVer).append(" ")
                            append("上限").append(d.modelMaxVolt).append("V/")
                            append(d.modelMaxCur).append("A/")
                            append(d.maxPowerW).append("W ")
                            append("串数").append(d.cellNum)
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) { Text("设备信息", maxLines = 1) }
        }
    }
}
