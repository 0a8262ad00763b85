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
    val green = Color(0xFF14C793)
    val greenStrong = Color(0xFF0EA87A)
    /**
     * Same RGB as green with a low alpha byte, so it tints whatever lies beneath it.
     */
    val greenSoft = Color(0x1F14C793)
    val greenDark = Color(0xFF0B7A5C)

    // 深色
    val dark = Color(0xFF08130F)
    val darkMid = Color(0xFF0C241C)
    val darkEnd = Color(0xFF0A1A14)
    val darkCard = Color(0xFF0D1F19)
    val onDark = Color(0xFFEEF6F2)
    val onDarkMuted = Color(0xFF8AA39A)

    // 中性色
    val ink = Color(0xFF122019)
    val ink2 = Color(0xFF4B5D55)
    val ink3 = Color(0xFF5A7A70)
    val card = Color(0xFFFFFFFF)
    val line = Color(0xFFDDE9E3)
    val mist = Color(0xFFEEF6F2)

    // 警示
    val warn = Color(0xFFD93025)
    /**
     * Like greenSoft, the soft variants reuse the RGB of warn and amber at low alpha.
     */
    val warnSoft = Color(0x1AD93025)
    val amber = Color(0xFFF9AB00)
    val amberSoft = Color(0x24F9AB00)

    // 功能色
    val blue = Color(0xFF1A73E8)
    val blueSoft = Color(0x1F1A73E8)

    // 指示灯
    val ledRed = Color(0xFFDF2A3F)
    val ledGreen = Color(0xFF74B602)
    val ledOff = Color(0xFFE0E7E3)

    // 保护横幅渐变与图标/文字
    val faultBannerFrom = Color(0xFF1A0D0C)
    val faultBannerTo = Color(0xFF26110F)
    /**
     * Glow and icon background reuse warn's RGB at low alpha over the dark banner gradient.
     */
    val faultBannerGlow = Color(0x29D93025)
    val faultBannerIconBg = Color(0x33D93025)
    val faultBannerIcon = Color(0xFFFF7A6E)
    val faultBannerTitle = Color(0xFFF6DEDB)
    val faultBannerText = Color(0xFFF3C4BF)
    val faultBannerArrow = Color(0xFF8A4A44)
}
