/*
 * Reads the diagnostic register block, shows its cells, copies text that buildDiagText builds from
 * them to the clipboard, shows a short toast, and only then updates the summary.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dorlabex.jlcg.ble.BleLink

class CopyDiagAction(
    private val link: BleLink,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val readRows: MutableState<List<RegCell>>,
    private val resultText: MutableState<String>
) {
    suspend operator fun invoke() {
        // OTA diagnostic block: 13 registers starting at 1330
        val outcome = readRegistersWithFallback(link, DIAG_START, DIAG_COUNT)
        readRows.value = outcome.cells
        // The clipboard text comes from the cells just read, so the copy matches the rows on
        // screen.
        clipboard.setText(AnnotatedString(buildDiagText(outcome.cells)))
        Toast.makeText(context, "已复制诊断区到剪贴板", Toast.LENGTH_SHORT).show()
        resultText.value = describe(outcome, "OTA 诊断")
    }
}
