/*
 * Defines the interface palette as fixed Compose colors; Theme.kt feeds most of them into the
 * Material light color scheme, while the accent and icon-background colors are not part of it.
 */
package com.dorlabex.jlcg.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 界面配色。
 */
object Design {
    // —— 品牌主色 ——
    val Primary = Color(0xFF059669)      // 主色调
    val PrimaryLight = Color(0xFF10B981)  // 浅一级
    val PrimaryDark = Color(0xFF064E3B)  // 深一级
    val PrimaryBg = Color(0xFFECFDF5)
    val PrimaryContainer = Color(0xFFD1FAE5)

    // —— 中性/语义色 ——
    val Surface = Color.White
    /**
     * Same value as PrimaryDark, so body text matches the onPrimaryContainer color.
     */
    val TextPrimary = Color(0xFF064E3B)   // 主色深一级作文字主色
    val TextSecondary = Color(0xFF64748B) // 次要文字
    val TextTertiary = Color(0xFF94A3B8)  // 辅助文字
    /**
     * Same value as PrimaryContainer; it fills both outline roles.
     */
    val Border = Color(0xFFD1FAE5)
    val AccentOrange = Color(0xFFF97316)
    val AccentRed = Color(0xFFEF4444)
    val AccentBlue = Color(0xFF0EA5E9)
    val AccentPurple = Color(0xFF8B5CF6)
    val AccentGray = Color(0xFF94A3B8)

    // 卡片图标底色
    val IconBgOrange = Color(0xFFFFF7ED)
    val IconBgBlue = Color(0xFFF0F9FF)
    val IconBgRed = Color(0xFFFEF2F2)
    val IconBgGreen = Color(0xFFECFDF5)   // = PrimaryBg
    val IconBgGray = Color(0xFFF1F5F9)
    val IconBgPurple = Color(0xFFF5F3FF)

    // 通用浅灰底
    val GrayContainer = Color(0xFFF1F5F9)
    val InputBg = Color(0xFFF8FAFC)

}
