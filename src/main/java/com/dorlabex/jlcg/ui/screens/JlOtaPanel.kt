/*
 * The module (RCSP) upgrade card on the OTA page: picks a .ufw file, starts startJlUpgrade on
 * BleManager.jlOta, shows phase, percent and the latest message from JlRcspOtaManager.ui, offers
 * cancel while the upgrade runs and a done/retry button that returns the manager to idle.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.ui.theme.Design
import kotlinx.coroutines.launch

/** JlRcspOtaManager.UiState.phase 的界面文案。 */
private fun jlPhaseText(phase: String): String = when (phase) {
    "starting" -> "正在启动"
    "working" -> "升级中"
    "reconnect" -> "等待模块回连"
    "done" -> "升级完成"
    "error" -> "升级失败"
    else -> "待命"
}

/** 模块（杰理 RCSP）升级卡片；[ready] 为链路已就绪。 */
@Composable
internal fun JlOtaPanel(ready: Boolean) {
    // The manager comes from BleManager, so upgrade progress outlives this panel. The picked bytes
    // and file name live only in this composition's remember and are lost when it leaves.
    val jl = BleManager.jlOta
    val ui by jl.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val ufw = remember { mutableStateOf<ByteArray?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }

    // A cancelled pick gives a null uri, and a failed read also yields null; in both cases the
    // previous file and name are kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPickedFile(context, it) }?.let { (name, bytes) ->
            fileName.value = name
            ufw.value = bytes
        }
    }
    // These three phases count as an upgrade in progress. While it runs, picking a file is
    // disabled and only the cancel button is offered.
    val running = ui.phase == "starting" || ui.phase == "working" || ui.phase == "reconnect"

    AppCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("模块固件（RCSP）", color = Design.textPrimary, fontSize = 15.sp)
            // 点文件名一行同样打开选择器
            Row(Modifier.clickable(enabled = !running) { picker.launch("*/*") },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                JlOtaPanelFileLabel(fileName)
                OutlinedButton(enabled = !running, onClick = { picker.launch("*/*") }) {
                    JlOtaPanelReselectLabel(ufw)
                }
            }
            // The progress block is hidden only when the phase is idle and there is no message. An
            // idle state that still carries a message shows the idle text with its percent.
            if (ui.phase != "idle" || ui.message != null) {
                Text("${jlPhaseText(ui.phase)} · ${ui.percent}%", color = Design.textPrimary)
                // Percent is scaled into the indicator's 0 to 1 range, so 45 becomes 0.45.
                LinearProgressIndicator(progress = { ui.percent / 100f },
                    modifier = Modifier.fillMaxWidth())
                ui.message?.let { Text(it, color = Design.textSecondary, fontSize = 12.sp) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one button is shown: cancel while running, back-to-idle after done or
                // error, and otherwise start. Start needs both a ready link and picked bytes, and
                // it passes the manager, the bytes and the context to startJlUpgrade in this
                // panel's scope.
                when {
                    running -> OutlinedButton(onClick = { jl.cancel() }) { Text("取消模块升级") }
                    ui.phase == "done" || ui.phase == "error" -> Button(onClick = { jl.backToIdle() }) {
                        // The label receives "success" for the done phase and the raw phase name
                        // otherwise.
                        JlOtaPanelRetryLabel(if (ui.phase == "done") "success" else ui.phase)
                    }
                    else -> Button(
                        enabled = ready && ufw.value != null,
                        onClick = {
                            val f = ufw.value ?: return@Button
                            scope.launch { startJlUpgrade(jl, f, context) }
                        },
                    ) { Text("开始模块升级") }
                }
            }
        }
    }
}
