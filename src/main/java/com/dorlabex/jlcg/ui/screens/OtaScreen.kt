/*
 * The firmware upgrade page (Routes.OTA). The charger part picks a .bin file (its name gives the
 * version through parseFirmwareVersionBcd), offers a force switch, asks for the device password
 * when the link is not authenticated, and starts runOtaStageOne, which drives OtaCharger.start.
 * Progress, stage and the latest message come from OtaCharger.ui; stop aborts the run, leaving the
 * page detaches a run still in flight, and the done/error button returns to idle. The module
 * (RCSP) upgrade sits below it in JlOtaPanel.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.protocol.formatModuleVersion
import com.dorlabex.jlcg.ui.theme.Design
import kotlinx.coroutines.launch

/** OtaCharger 的终态与待命态；其余阶段表示升级在途。 */
private val OTA_RESTING_PHASES = setOf("idle", "done", "error")

/** OtaCharger.UiState.phase 的界面文案。 */
private fun otaPhaseText(phase: String): String = when (phase) {
    "begin" -> "开始升级"
    "transfer" -> "传输固件"
    "verify" -> "整包校验"
    "verified" -> "校验通过"
    "burn" -> "设备烧写中"
    "stage2_retry" -> "烧写重试中"
    "done" -> "升级完成"
    "error" -> "升级失败"
    else -> "待命"
}

/**
 * 读取选中的文件：名称取 DISPLAY_NAME（无则取路径末段），内容整读为字节。
 * 读不到内容时返回 null。
 */
internal fun readPickedFile(context: Context, uri: Uri): Pair<String, ByteArray>? {
    // Any exception from the DISPLAY_NAME query becomes null through runCatching, so the name
    // falls back to the URI's last path segment and then to "firmware"; a bad name never blocks
    // the pick.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "firmware"
    // The whole file is read into memory at once; a null stream or a read exception returns null
    // from the function, which the picker callback treats as "keep the previous selection".
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return null
    return name to bytes
}

/**
 * 固件升级页：充电器 OTA（.bin）与模块 RCSP OTA（.ufw）。
 * 离开页面时若充电器升级仍在途，调用 OtaCharger.detach：升级在设备侧继续，页面不再写错误。
 */
@Composable
fun OtaScreen(onBack: () -> Unit) {
    // Both come from BleManager, so this page watches the same link and the same OtaCharger run
    // that other screens use.
    val link = BleManager.link
    val ota = BleManager.otaCharger
    val linkState by link.state.collectAsState()
    val deviceName by link.deviceName.collectAsState()
    // authenticated stays a State rather than a delegate, because the start button's click lambda
    // reads it at click time and OtaScreenAuthLabel takes it as a State.
    val authenticated = link.authenticated.collectAsState()
    // ui supplies phase, stage, percent, message and detached, which together drive the running
    // flag, the progress block and which button shows.
    val ui by ota.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The picked bytes and name live only while this page is in composition; leaving the page
    // drops the selection.
    val firmware = remember { mutableStateOf<ByteArray?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val force = remember { mutableStateOf(false) }
    // showAuth opens the password dialog; it is set only by the start button when the link is not
    // authenticated.
    val showAuth = remember { mutableStateOf(false) }
    // The typed password is never cleared here, so it is still filled in if the dialog opens
    // again.
    val password = remember { mutableStateOf("") }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick or an unreadable file keeps the previous selection.
        uri?.let { readPickedFile(context, it) }?.let { (name, bytes) ->
            fileName.value = name
            firmware.value = bytes
        }
    }

    // The effect is keyed on ota, so onDispose runs when the page leaves composition.
    DisposableEffect(ota) {
        onDispose {
            // The live value is read from ota.ui rather than the collected ui, which would be the
            // value captured when the effect was created.
            val p = ota.ui.value
            // Leaving during "transfer" with detached false calls detach; leaving at "done",
            // "error" or "idle", or after a detach, does nothing.
            if (p.phase !in OTA_RESTING_PHASES && !p.detached) ota.detach()
        }
    }

    // A detached run no longer reports here, so the page offers a new start instead of its progress.
    val running = ui.phase !in OTA_RESTING_PHASES && !ui.detached
    val ready = linkState == BleLink.State.READY

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubPageHeader("固件升级", if (ready) deviceName else "未连接设备", onBack)
        // The hint stays hidden during a run, so a dropped link does not push the progress card
        // down.
        if (!ready && !running) {
            AppCard {
                Text("请先在设备页连接设备", modifier = Modifier.padding(16.dp),
                    color = Design.textTertiary)
            }
        }

        AppCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("充电器固件", color = Design.textPrimary, fontSize = 15.sp)
                // 点文件名一行同样打开选择器
                Row(Modifier.clickable(enabled = !running) { picker.launch("*/*") },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OtaScreenFileLabel(fileName)
                    OutlinedButton(enabled = !running, onClick = { picker.launch("*/*") }) {
                        OtaScreenFirmwareLabel(firmware)
                    }
                }
                // The version line appears once a file is picked: "JLCG_V1.2.3.bin" parses to
                // 0x0123 for formatModuleVersion, while "fw.bin" gives the "no version" text.
                fileName.value?.let { n ->
                    val ver = n.parseFirmwareVersionBcd()
                    Text(if (ver != null) "固件版本 ${formatModuleVersion(ver)}"
                        else "文件名未含版本号", color = Design.textSecondary, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("强制升级（忽略版本检查）", color = Design.textPrimary,
                        modifier = Modifier.weight(1f))
                    Switch(checked = force.value, enabled = !running,
                        onCheckedChange = { force.value = it })
                }

                // The block shows after any non-idle phase, or in idle while a message remains;
                // idle with no message shows nothing.
                if (ui.phase != "idle" || ui.message != null) {
                    Text("${otaPhaseText(ui.phase)} · 阶段${ui.stage} · ${ui.percent}%",
                        color = Design.textPrimary)
                    // percent is taken as 0 to 100, so 45 becomes a 0.45 fraction.
                    LinearProgressIndicator(progress = { ui.percent / 100f },
                        modifier = Modifier.fillMaxWidth())
                    ui.message?.let { Text(it, color = Design.textSecondary, fontSize = 12.sp) }
                }
                if (ui.detached) {
                    Text("已离开页面，升级在设备侧继续（保持设备供电）", color = Design.textSecondary,
                        fontSize = 12.sp)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The order matters: a run in flight shows only stop; a finished run only the
                    // return button; everything else, including a detached run, gets the start
                    // button.
                    when {
                        running -> OutlinedButton(onClick = { ota.abort("user") }) {
                            OtaScreenStopLabel(ota)
                        }
                        ui.phase == "done" || ui.phase == "error" -> Button(onClick = { ota.backToIdle() }) {
                            // The label gets "success" for done and "error" otherwise.
                            OtaScreenChStateLabel(if (ui.phase == "done") "success" else ui.phase)
                        }
                        else -> Button(
                            enabled = ready && firmware.value != null,
                            onClick = {
                                val fw = firmware.value ?: return@Button
                                if (!authenticated.value) showAuth.value = true
                                else scope.launch { runOtaStageOne(ota, fw, context, fileName, force) }
                            },
                        ) { OtaScreenAuthLabel(authenticated) }
                    }
                }
            }
        }

        // The module upgrade panel is passed only the link readiness, so it shows whatever the
        // charger upgrade's state.
        JlOtaPanel(ready)
    }

    // Confirming only launches authenticateOta with the typed password; it receives neither ota
    // nor the firmware, so starting still takes another press of the start button.
    if (showAuth.value) {
        AlertDialog(
            onDismissRequest = { showAuth.value = false },
            title = { Text("设备密码认证") },
            text = {
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("设备密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { authenticateOta(link, password.value, context, showAuth) }
                }) { Text("认证") }
            },
            dismissButton = {
                TextButton(onClick = { showAuth.value = false }) { Text("取消") }
            },
        )
    }
}
