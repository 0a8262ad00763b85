/*
 * Renders one scanned BLE device as a tappable row showing its name, then its signal strength and
 * address in monospace. A tap is accepted only while the link is DISCONNECTED. It stops the
 * scanner, clears the shared error text and launches the connection in the given coroutine scope,
 * where connectScannedDevice can write failures back into errorMsg.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleScanner
import com.dorlabex.jlcg.ui.theme.Design

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable ColumnScope function type; an instance is invoked directly inside a
 * Column (passing it on as a lambda fails at run time). connState is fixed per instance, so the
 * enabled check uses the state from when the item was built.
 */
internal class ScanDeviceItem(
    private val connState: BleLink.State,
    private val scanner: BleScanner,
    private val scope: CoroutineScope,
    private val link: BleLink,
    private val device: BleScanner.ScanDevice,
    private val errorMsg: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier
                .clickable(enabled = connState == BleLink.State.DISCONNECTED, onClick = {
                    scanner.stop()
                    errorMsg.value = null
                    scope.launch { connectScannedDevice(link, device, errorMsg) }
                })
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            )
            {
                Text(
                    text = device.name,
                    color = Design.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                // For example, a device at -67 dBm reads "RSSI -67dBm · ID: " followed by its
                // address.
                Text(
                    text = "RSSI ${device.rssi}dBm · ID: ${device.address}",
                    color = Design.textTertiary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
