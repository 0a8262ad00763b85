/*
 * Reads the register at the typed address and shows it in decimal and four-digit hex.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink

internal suspend fun BleLink.readRegisterIntoResult(
    addrText: MutableState<String>,
    resultText: MutableState<String>,
) {
    // Non-numeric text throws NumberFormatException here.
    val addr = addrText.value.trim().toInt()
    val values = readRegisters(addr, 1).values!!
    resultText.value = "回读 $addr = ${values[0]} (0x${"%04X".format(values[0])})"
}
