/*
 * Renders a register-debug card. Its input text, busy flag, result text and read rows all live in
 * MutableState holders passed to the constructor, so any change to them recomposes this card. Each
 * button passes runDebug the shared scope, busy flag, result text and a block built from the link
 * and those same holders. All three buttons are disabled while busy is true. The rows card below
 * the buttons appears only once readRows holds entries.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ui.theme.Design
import kotlinx.coroutines.CoroutineScope

class DebugScreenCardContent(
  private val scope: CoroutineScope,
  private val link: BleLink,
  private val clipboard: ClipboardManager,
  private val context: Context,
  private val addrText: MutableState<String>,
  private val countText: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val readRows: MutableState<List<RegCell>>,
  private val resultText: MutableState<String>,
) {
  @Composable
  fun ColumnScope.Content() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text("读寄存器（0x80）", color = Design.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Typed text is stored here without checks, and the Number keyboard only picks the soft
        // keyboard, so the field can still hold blank or non-digit text.
        OutlinedTextField(
          value = addrText.value,
          onValueChange = { addrText.value = it },
          label = { Text("起始地址") },
          singleLine = true,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
          value = countText.value,
          onValueChange = { countText.value = it },
          label = { Text("个数") },
          singleLine = true,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
      }
      Button(
        onClick = { runDebug(scope, busy, resultText, readRegistersBlock(link, addrText, countText, readRows, resultText)) },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text("读取")
      }
      OutlinedButton(
        onClick = { runDebug(scope, busy, resultText, clearRowsBlock(link, readRows, resultText)) },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text("清空")
      }
      OutlinedButton(
        onClick = { runDebug(scope, busy, resultText, copyRowsBlock(link, clipboard, context, readRows, resultText)) },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text("复制")
      }
      // With an empty list the result card is skipped entirely, not drawn empty.
      if (readRows.value.isNotEmpty()) {
        Card(colors = CardDefaults.cardColors(containerColor = Design.inputBg)) {
          Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
          ) {
            // Each RegCell gives two monospace lines, the address and then the value, shown
            // through string templates in list order.
            readRows.value.forEach { c ->
              Text("${c.addr}", color = Design.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
              Text("${c.value}", color = Design.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
          }
        }
      }
    }
  }
}
