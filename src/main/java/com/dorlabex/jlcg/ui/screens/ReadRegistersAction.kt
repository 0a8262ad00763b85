/*
 * Reads a user-chosen register range over BLE, taking address and count from two text states and
 * publishing the returned cells and a summary to shared UI states.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink

class ReadRegistersAction(
    private val link: BleLink,
    private val addrText: MutableState<String>,
    private val countText: MutableState<String>,
    private val readRows: MutableState<List<RegCell>>,
    private val resultText: MutableState<String>
) {
    suspend operator fun invoke() {
        // toInt throws NumberFormatException on blank or non-numeric text, so bad input ends the
        // call before any read.
        val addr = addrText.value.trim().toInt()
        val count = countText.value.trim().toInt()
        val outcome = readRegistersWithFallback(link, addr, count)
        readRows.value = outcome.cells
        resultText.value = describe(outcome, "读取")
    }
}
