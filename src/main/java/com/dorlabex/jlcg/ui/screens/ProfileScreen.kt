/*
 * The profile tab: the installed app version, the update check, the entries to the pages no other
 * screen reaches (charger firmware upgrade and the debug console), and the support texts from
 * ContentRepository.state.
 */
package com.dorlabex.jlcg.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Upgrade
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.content.ContentRepository
import com.dorlabex.jlcg.ui.nav.Routes
import com.dorlabex.jlcg.ui.theme.Design
import com.dorlabex.jlcg.updater.UpdateUiState
import com.dorlabex.jlcg.updater.checkUpdate
import kotlinx.coroutines.launch

/** 我的：版本与更新、固件升级 / 调试台入口、售后信息。 */
@Composable
fun ProfileScreen(navController: NavHostController) {
    // The context serves both the package lookup for the version and the toasts from the update
    // check.
    val context = LocalContext.current
    val state by ContentRepository.state.collectAsState()
    // The version is read once and kept across recompositions; a null versionName shows as an
    // empty version after "当前版本".
    val versionName = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
    // 检查更新：有新版本弹出 UpdateDialog，否则提示已是最新 / 检查失败
    val scope = rememberCoroutineScope()
    // updateState holds the latest check result; UpdateDialog at the end renders from it and
    // writes back through its callback.
    var updateState by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    // Each tap launches a new check in the screen's scope; a success stores the returned state
    // whatever it is, while a failure leaves updateState unchanged and shows the exception
    // message.
    val onCheckUpdate: () -> Unit = {
        scope.launch {
            checkUpdate(context).onSuccess {
                updateState = it
                // Idle from a successful check means no newer version, so it only produces the "up
                // to date" toast and no dialog.
                if (it == UpdateUiState.Idle) Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
            }.onFailure { Toast.makeText(context, "检查更新失败：${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        // The column starts under the status bar, so this spacer is as tall as the status bar
        // inset before the extra 16 dp.
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Spacer(Modifier.height(16.dp))
        Text("我的", color = Design.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        SectionTitle("应用")
        AppCard {
            Column(Modifier.padding(horizontal = 16.dp)) {
                SettingRow(Icons.Filled.SystemUpdate, Design.iconBgGreen, Design.primary,
                    label = "检查更新", value = "当前版本 $versionName", onClick = onCheckUpdate)
            }
        }

        SectionTitle("工具")
        AppCard {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // These two rows are the app's entries to Routes.OTA and Routes.DEBUG.
                SettingRow(Icons.Filled.Upgrade, Design.iconBgBlue, Design.accentBlue,
                    label = "固件升级", value = "›", onClick = { navController.navigate(Routes.OTA) })
                HorizontalDivider(color = Design.border)
                SettingRow(Icons.Filled.BugReport, Design.iconBgGray, Design.accentGray,
                    label = "调试台", value = "›", onClick = { navController.navigate(Routes.DEBUG) })
            }
        }

        // Support texts come from the collected ContentRepository state, so the card updates when
        // that state changes.
        SupportCard(state.support)
        Spacer(Modifier.height(24.dp))
    }
    // UpdateDialog sits outside the scrolling column and gets the current updateState; any state
    // it reports back replaces updateState.
    UpdateDialog(updateState) { updateState = it }
}
