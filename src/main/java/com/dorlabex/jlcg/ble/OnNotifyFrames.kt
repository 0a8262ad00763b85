/*
 * Routes notifications in one of two ways: the JL RCSP characteristic passes raw bytes to
 * rcspDataListener, and every other characteristic is reassembled and dispatched per short UUID.
 */
package com.dorlabex.jlcg.ble

import android.bluetooth.BluetoothGattCharacteristic

/** 统一处理充电服务与 RCSP 服务通知 */
internal suspend fun BleLink.onNotifyFrames(char: BluetoothGattCharacteristic, value: ByteArray) {
        val uuid = char.uuid
        // RCSP 通知（JL 服务 CHAR_RX）→ 原样字节交给 RCSP 监听者
        val jl = jlNotifyChar
        if (jl != null && uuid == jl.uuid) {
            addLog("RX(JL) ${Codec.hex(value)}")
            rcspDataListener?.invoke(value)
            return
        }
        // 其他通知 → 按特征短 UUID 帧重组与分发
        val short = GattUuids.shortOf(uuid)
        // One reassembler per short UUID, created on first use, keeps partial frames from
        // different characteristics apart.
        val reasm = reassemblers.getOrPut(short) { FrameReassembler() }
        for (frame in reasm.feed(value)) dispatchFrame(short, frame)
    }
