/*
 * Connects the link to a scanned device's address, turning any thrown failure into text in
 * errorMsg; cancellation of the caller is passed on.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState

import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleScanner
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun connectScannedDevice(
    link: BleLink,
    device: BleScanner.ScanDevice,
    errorMsg: MutableState<String?>,
) {
    runCatching {
        link.connect(device.address)
    }.onFailure {
        // A cancelled caller is passed on, not shown as a failure.
        currentCoroutineContext().ensureActive()
        // A failure without a message falls back to a fixed connection-failed text.
        errorMsg.value = it.message ?: "连接失败"
    }
}
