/*
 * Shows the update prompt only for the Available or Downloading state and keeps no state of its
 * own, reporting every change through onStateChange. Confirm checks install permission first,
 * moves to Downloading at 0%, and reports progress. It ends in Idle followed by install, or goes
 * back to Available on failure.
 */
package com.dorlabex.jlcg.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design
import com.dorlabex.jlcg.updater.UpdateUiState
import com.dorlabex.jlcg.updater.canRequestInstall
import com.dorlabex.jlcg.updater.currentVersionCode
import com.dorlabex.jlcg.updater.downloadApk
import com.dorlabex.jlcg.updater.gotoInstallPermissionSettings
import com.dorlabex.jlcg.updater.installApk

// 更新对话框：Design 色＋ModalShell 卡片。
// 非必要更新且非下载中才可关闭；下载中显示进度。
@Composable
fun UpdateDialog(state: UpdateUiState, onStateChange: (UpdateUiState) -> Unit) {
    val context = LocalContext.current
    // Any other state renders nothing, because return exits before ModalShell is composed.
    val info = when (state) {
        is UpdateUiState.Available -> state.info
        is UpdateUiState.Downloading -> state.info
        else -> return
    }
    val downloading = state as? UpdateUiState.Downloading
    // The update is required when flagged, or when the installed version code is below
    // minVersionCode (for example 5 < 7). This blocks both dismissal and cancel.
    val mustUpdate = info.forceUpdate || currentVersionCode(context) < info.minVersionCode
    val title = "发现新版本 ${info.versionName}"
    val message = if (mustUpdate) "本次为必要更新，请升级后继续使用"
        else "建议在 Wi-Fi 环境下更新"
    // Dismiss does nothing while downloading or when the update is required, so the dialog can
    // only be closed in the optional, idle case.
    ModalShell(
        title = title,
        subtitle = message,
        onDismiss = remember(downloading, mustUpdate, onStateChange) {
            { if (downloading == null && !mustUpdate) onStateChange(UpdateUiState.Idle) }
        },
        confirmText = if (downloading != null) "下载中 ${downloading.percent}%" else "立即更新",
        confirmEnabled = downloading == null,
        showCancel = !mustUpdate && downloading == null,
        onConfirm = remember(onStateChange, context, info) {
            {
                // Without install permission, the user is sent to settings and must tap again, and
                // no download starts.
                if (!canRequestInstall(context)) {
                    gotoInstallPermissionSettings(context)
                    Toast.makeText(context, "请允许「安装未知应用」后重新点击更新", Toast.LENGTH_LONG).show()
                } else {
                    onStateChange(UpdateUiState.Downloading(info, 0))
                    // Each progress percent p replaces the state with a new Downloading, which
                    // updates both the button label and the bar.
                    downloadApk(context, info, { p -> onStateChange(UpdateUiState.Downloading(info, p)) }) { apk, err ->
                        if (apk != null) { onStateChange(UpdateUiState.Idle); installApk(context, apk) }
                        else { onStateChange(UpdateUiState.Available(info))
                            // On failure the state falls back to Available so the user can retry.
                            Toast.makeText(context, "下载失败：$err", Toast.LENGTH_LONG).show() }
                    }
                }
            }
        }
    ) {
        if (info.changelog.isNotBlank()) {
            Text(info.changelog, color = Design.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
        }
        if (downloading != null) {
            // The 0–100 percent is scaled to the 0–1 fraction the indicator expects, so 45 becomes
            // 0.45.
            LinearProgressIndicator(
                progress = remember<() -> Float>(downloading) { { downloading.percent / 100f } },
                modifier = Modifier.fillMaxWidth(), color = Design.primary
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
