/*
 * Reads the fixed diagnostic register block over BLE and writes its cells and summary into the
 * same states the manual read uses.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink

class OtaDiagAction(
    private val link: BleLink,
    private val readRows: MutableState<List<RegCell>>,
    private val resultText: MutableState<String>
) {
    suspend operator fun invoke() {
        // OTA diagnostic block: 13 registers starting at 1330
        val outcome = readRegistersWithFallback(link, DIAG_START, DIAG_COUNT)
        readRows.value = outcome.cells
        resultText.value = describe(outcome, "OTA 诊断")
    }
}
