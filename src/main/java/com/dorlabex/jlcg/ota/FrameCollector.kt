/*
 * Takes BLE frames from a flow and sends each one, by its command code, to the matching charger
 * handler for progress, block acks or window acks.
 */
package com.dorlabex.jlcg.ota

import com.dorlabex.jlcg.ble.Cmd
import com.dorlabex.jlcg.ble.Frame
import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.flow.FlowCollector

/** Routes incoming protocol frames to the live [OtaCharger]. */
class FrameCollector(private val charger: OtaCharger) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        // Unknown command codes, and payloads whose parser returns null, are dropped without
        // error.
        when (value.cmd) {
            Cmd.OTA_PROGRESS -> OtaProtocol.parseProgress(value.payload)?.let { charger.handleProgress(it) }
            Cmd.OTA_RETRANSMIT -> OtaProtocol.parseBlockAck(value.payload)?.let { charger.handleBlockAck(it) }
            Cmd.OTA_WIN_ACK -> OtaProtocol.parseWinAck(value.payload)?.let { charger.handleWinAck(it) }
        }
    }
}
