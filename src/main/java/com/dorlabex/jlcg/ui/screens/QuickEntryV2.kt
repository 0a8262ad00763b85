package com.dorlabex.jlcg.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 快捷入口卡（V2）：图标 + 文案，背景/前景独立配色。
 */
data class QuickEntryV2(
    val icon: ImageVector,
    val iconBg: Color,     // 色块着色背景
    val iconTint: Color,   // 图标前景色
    val title: String,     // 文案
)
