/*
 * Connects the link to a scanned device's address, turning any thrown failure into text in
 * errorMsg.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState

import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleScanner

suspend fun connectScannedDevice(
    link: BleLink,
    device: BleScanner.ScanDevice,
    errorMsg: MutableState<String?>,
) {
    runCatching {
        link.connect(device.address)
    }.onFailure {
        // A failure without a message falls back to a fixed connection-failed text.
        errorMsg.value = it.message ?: "连接失败"
    }
}
