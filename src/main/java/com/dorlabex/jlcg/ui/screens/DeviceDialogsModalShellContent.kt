/*
 * Builds the text slot for a modal's confirm button: the given label, centered, semi-bold at 15
 * sp, with 14 dp of vertical padding.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.ui.theme.Design

// Confirm button label; dimmed when confirming is disabled.
internal fun modalShellContent(confirmEnabled: Boolean, confirmText: String): @Composable () -> Unit = @Composable {
  // The flag changes only the color here: white when enabled, the tertiary text color otherwise.
  // The 14 dp padding sets the button's height around the text.
  Text(
      text = confirmText,
      color = if (confirmEnabled) Color.White else Design.textTertiary,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(vertical = 14.dp))
}
