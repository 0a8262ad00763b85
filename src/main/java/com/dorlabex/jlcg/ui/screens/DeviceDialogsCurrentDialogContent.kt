/*
 * Builds a composable that shows a Double state as a centered, bold, 32 sp number with one decimal
 * and an "A" suffix, in the theme's primary color.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.ui.theme.Design

// Large current readout; the state is read on each recomposition.
internal fun currentDialogContent(valueState: MutableState<Double>): @Composable () -> Unit = @Composable {
  // Formatting uses the default locale, so 12.34 shows as "12.3 A" and 2.0 as "2.0 A", and some
  // locales use a comma as the decimal separator.
  Text(
      text = "${"%.1f".format(valueState.value)} A",
      color = Design.primary,
      fontSize = 32.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
      modifier =
          Modifier.padding(vertical = 18.dp)
              .fillMaxWidth())
}
