/*
 * Draws one settings row: a tinted icon on a rounded square, the label, and the value on the
 * right. A row with an onClick is tappable while enabled; a disabled row is faded and ignores taps.
 * underline marks the label as a link-like action row.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.ui.theme.Design

/** 设置行：图标 + 名称 + 当前值；有 onClick 且 enabled 时可点击。 */
@Composable
fun SettingRow(
    icon: ImageVector,
    iconBg: Color,
    iconColor: Color,
    label: String,
    value: String,
    enabled: Boolean = true,
    underline: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(36.dp).background(iconBg, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = Design.textPrimary, fontSize = 14.sp,
            textDecoration = if (underline) TextDecoration.Underline else null)
        Text(value, color = Design.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
