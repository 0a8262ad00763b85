/*
 * Defines the interface palette as fixed Compose colors; Theme.kt feeds most of them into the
 * Material light color scheme (accentRed as its error color), while the other accent colors and the
 * icon-background colors are not part of it.
 */
package com.dorlabex.jlcg.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 界面配色。
 */
object Design {
    // —— 品牌主色 ——
    val primary = Color(0xFF059669)      // 主色调
    val primaryLight = Color(0xFF10B981)  // 浅一级
    val primaryDark = Color(0xFF064E3B)  // 深一级
    val primaryBg = Color(0xFFECFDF5)
    val primaryContainer = Color(0xFFD1FAE5)

    // —— 中性/语义色 ——
    val surface = Color.White
    /**
     * Same value as primaryDark, so body text matches the onPrimaryContainer color.
     */
    val textPrimary = Color(0xFF064E3B)   // 主色深一级作文字主色
    val textSecondary = Color(0xFF64748B) // 次要文字
    val textTertiary = Color(0xFF94A3B8)  // 辅助文字
    /**
     * Same value as primaryContainer; it fills both outline roles.
     */
    val border = Color(0xFFD1FAE5)
    val accentOrange = Color(0xFFF97316)
    val accentRed = Color(0xFFEF4444)
    val accentBlue = Color(0xFF0EA5E9)
    val accentPurple = Color(0xFF8B5CF6)
    val accentGray = Color(0xFF94A3B8)

    // 卡片图标底色
    val iconBgOrange = Color(0xFFFFF7ED)
    val iconBgBlue = Color(0xFFF0F9FF)
    val iconBgRed = Color(0xFFFEF2F2)
    val iconBgGreen = Color(0xFFECFDF5)   // = primaryBg
    val iconBgGray = Color(0xFFF1F5F9)
    val iconBgPurple = Color(0xFFF5F3FF)

    // 通用浅灰底
    val grayContainer = Color(0xFFF1F5F9)
    val inputBg = Color(0xFFF8FAFC)

}
