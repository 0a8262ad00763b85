/*
 * Renders a centred, semibold disconnect label spanning the full width with 16 dp padding,
 * coloured from Design.accentRed.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

internal object DisconnectLabel : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "断开连接",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Design.accentRed,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
