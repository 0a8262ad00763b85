package com.dorlabex.jlcg.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部导航项：路由、标签与图标。
 */
internal data class TabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
