/*
 * Parses a start address and comma-separated values from text state, writes them through the BLE
 * link, and reports the written count plus any read-back values.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState

import com.dorlabex.jlcg.ble.BleLink

class DebugScreenWriteAction(
  private val link: BleLink,
  private val addrText: MutableState<String>,
  private val writeValues: MutableState<String>,
  private val resultText: MutableState<String>,
) {
  suspend operator fun invoke() {
    val addr = addrText.value.trim().toInt()
    // For example, "1, 2,3" yields [1, 2, 3]; a blank or non-numeric item makes toInt throw before
    // any write happens.
    val vals = writeValues.value.split(",").map { it.trim().toInt() }
    val response = link.writeRegisters(addr, vals)
    resultText.value =
      "写入成功：${response.count} 个寄存器" + (response.values?.joinToString(",", prefix = "，回读=") ?: "")
  }
}
