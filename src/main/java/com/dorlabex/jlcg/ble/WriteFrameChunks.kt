/*
 * Splits a frame into chunkSize slices and writes them in order through writeChunk. An empty frame
 * still sends one empty write.
 */
package com.dorlabex.jlcg.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.math.min

/** 按 chunkSize 分片依次写帧（至少写一片）。 */
internal suspend fun BleLink.writeFrameChunks(
    chunkSize: Int,
    frame: ByteArray,
    gatt: BluetoothGatt,
    wChar: BluetoothGattCharacteristic,
    noResponse: Boolean,
) {
    var offset = 0
    do {
        // For example, a 45-byte frame with a chunkSize of 20 goes out as writes of 20, 20 and 5
        // bytes.
        val end = min(offset + chunkSize, frame.size)
        val chunk = frame.copyOfRange(offset, end)
        writeChunk(gatt, wChar, chunk, noResponse)
        offset = end
    } while (offset < frame.size)
}
