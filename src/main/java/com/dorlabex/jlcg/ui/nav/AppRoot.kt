/*
 * The app's root: a Scaffold whose bottom bar holds one item per tab in TABS, around a NavHost that
 * starts at the discover tab. Each destination's content is an AppRoot*Entry instance built from
 * the shared NavHostController; the product detail and docs routes declare their arguments. The
 * entries are invoked directly inside plain lambdas: the compose compiler gives a class that
 * implements a composable function type a wrong FunctionN bridge, so handing the instance itself
 * to composable() or NavigationBar fails at run time. The Scaffold adds no window insets of its
 * own, so each screen handles the status bar itself.
 */
package com.dorlabex.jlcg.ui.nav

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorlabex.jlcg.ui.screens.DebugScreen
import com.dorlabex.jlcg.ui.screens.OtaScreen
import com.dorlabex.jlcg.ui.screens.UpdateDialog
import com.dorlabex.jlcg.ui.theme.Design
import com.dorlabex.jlcg.updater.UpdateUiState
import com.dorlabex.jlcg.updater.checkUpdate

/** 底部导航的三个 Tab（发现 / 设备 / 我的）。 */
internal val TABS = listOf(
    TabItem(Routes.DISCOVER, "发现", Icons.Filled.Explore),
    TabItem(Routes.DEVICE, "设备", Icons.Filled.Bluetooth),
    TabItem(Routes.PROFILE, "我的", Icons.Filled.Person),
)

/** Tab 图标；文字由 [AppRootTabLabel] 显示，故不设 contentDescription。 */
@Composable
internal fun AppRootTabIcon(tab: TabItem) {
    Icon(tab.icon, contentDescription = null)
}

/** Tab 文字。 */
@Composable
internal fun AppRootTabLabel(tab: TabItem) {
    Text(tab.label)
}

/**
 * 根界面：底部导航 + NavHost。
 */
@Composable
fun AppRoot() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    Scaffold(
        containerColor = Design.inputBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar(containerColor = Design.surface) {
                AppRootNavigationBarContent(backStackEntry?.destination, navController)(this)
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Routes.DISCOVER,
            modifier = Modifier.padding(innerPadding),
        ) {
            composable(Routes.DISCOVER) { AppRootDiscoverEntry(navController)(this, it) }
            composable(Routes.DEVICE) { AppRootDeviceEntry(navController)(this, it) }
            composable(Routes.PROFILE) { AppRootProfileEntry(navController)(this, it) }
            composable(Routes.PRODUCTS) { AppRootProductListEntry(navController)(this, it) }
            composable(
                Routes.PRODUCT_DETAIL,
                arguments = listOf(navArgument("model") { type = NavType.StringType }),
            ) { AppRootProductDetailEntry(navController)(this, it) }
            composable(
                Routes.DOCS,
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                    navArgument("anchor") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { AppRootDocsEntry(navController)(this, it) }
            composable(Routes.FAULT) { AppRootFaultCheckEntry(navController)(this, it) }
            composable(Routes.OTA) { OtaScreen(onBack = { navController.popBackStack() }) }
            composable(Routes.DEBUG) { DebugScreen() }
        }
    }
    // 启动时检查更新；失败时静默（保持 Idle）
    val context = LocalContext.current
    var updateState by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    LaunchedEffect(Unit) { updateState = checkUpdate(context).getOrDefault(UpdateUiState.Idle) }
    UpdateDialog(updateState) { updateState = it }
}
