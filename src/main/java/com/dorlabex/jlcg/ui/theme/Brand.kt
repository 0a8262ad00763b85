/*
 * Holds the brand palette as fixed Compose colors grouped by role: greens, dark surfaces,
 * neutrals, warnings, blue, indicator lights and the fault banner. Each literal is ARGB, so its
 * first byte sets opacity.
 */
package com.dorlabex.jlcg.ui.theme

import androidx.compose.ui.graphics.Color

// 品牌配色
object Brand {
    // 绿
    val Green = Color(0xFF14C793)
    val GreenStrong = Color(0xFF0EA87A)
    /**
     * Same RGB as Green with a low alpha byte, so it tints whatever lies beneath it.
     */
    val GreenSoft = Color(0x1F14C793)
    val GreenDark = Color(0xFF0B7A5C)

    // 深色
    val Dark = Color(0xFF08130F)
    val DarkMid = Color(0xFF0C241C)
    val DarkEnd = Color(0xFF0A1A14)
    val DarkCard = Color(0xFF0D1F19)
    val OnDark = Color(0xFFEEF6F2)
    val OnDarkMuted = Color(0xFF8AA39A)

    // 中性色
    val Ink = Color(0xFF122019)
    val Ink2 = Color(0xFF4B5D55)
    val Ink3 = Color(0xFF5A7A70)
    val Card = Color(0xFFFFFFFF)
    val Line = Color(0xFFDDE9E3)
    val Mist = Color(0xFFEEF6F2)

    // 警示
    val Warn = Color(0xFFD93025)
    /**
     * Like GreenSoft, the soft variants reuse the RGB of Warn and Amber at low alpha.
     */
    val WarnSoft = Color(0x1AD93025)
    val Amber = Color(0xFFF9AB00)
    val AmberSoft = Color(0x24F9AB00)

    // 功能色
    val Blue = Color(0xFF1A73E8)
    val BlueSoft = Color(0x1F1A73E8)

    // 指示灯
    val LedRed = Color(0xFFDF2A3F)
    val LedGreen = Color(0xFF74B602)
    val LedOff = Color(0xFFE0E7E3)

    // 保护横幅渐变与图标/文字
    val FaultBannerFrom = Color(0xFF1A0D0C)
    val FaultBannerTo = Color(0xFF26110F)
    /**
     * Glow and icon background reuse Warn's RGB at low alpha over the dark banner gradient.
     */
    val FaultBannerGlow = Color(0x29D93025)
    val FaultBannerIconBg = Color(0x33D93025)
    val FaultBannerIcon = Color(0xFFFF7A6E)
    val FaultBannerTitle = Color(0xFFF6DEDB)
    val FaultBannerText = Color(0xFFF3C4BF)
    val FaultBannerArrow = Color(0xFF8A4A44)
}
