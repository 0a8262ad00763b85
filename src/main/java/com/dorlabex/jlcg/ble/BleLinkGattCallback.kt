/*
 * Builds the Android GATT callback for a BleLink and drives connection setup in a fixed order:
 * connect, then discover services, then request an MTU of 247, then notify the RCSP listener,
 * prefer 2M PHY and start subscription. Connection, service and MTU events are relaunched on the
 * link's scope. Write and descriptor results resume continuations the link stores in
 * writeContinuation and descriptorContinuation. Notifications go to onNotify and reads go to
 * onReadResult. The deprecated pre-33 overloads take their bytes from characteristic.value.
 */
package com.dorlabex.jlcg.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.launch

internal fun BleLink.createGattCallback(): BluetoothGattCallback = object : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Launching on scope moves the handling off the callback thread and into the link's
            // coroutines; newState values other than connected or disconnected are ignored.
            scope.launch {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        addLog("GATT 已连接，发现服务…")
                        g.discoverServices()
                    }
                    // getAndSet reads the user-initiated flag and resets it in one step, so the
                    // next disconnect starts from false unless the flag is set again.
                    BluetoothProfile.STATE_DISCONNECTED ->
                        handleLinkLost(userInitiated.getAndSet(false))
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            scope.launch {
                // A failed discovery ends setup here, so MTU negotiation and subscription never
                // start.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect("服务发现失败 status=$status"); return@launch
                }
                // 主服务 FF00 缺失（OTA loader 模式）只记录，不阻断 RCSP 通道
                if (g.getService(GattUuids.SERVICE_CHARGER) == null) {
                    addLog("未发现 FF00 主服务（OTA loader 模式），仅启用 RCSP 通道")
                }
                addLog("服务发现完成，请求 MTU ${_mtu.value}→247 …")
                // MTU 协商：结果触发后续订阅。请求未能发起（返回 false）则直接订阅
                if (!g.requestMtu(BleLink.TARGET_MTU)) startSubscription(g)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            scope.launch {
                // The mtu is stored and setup continues whatever the status is; only the RCSP
                // listener receives the status.
                _mtu.value = mtu
                addLog("MTU 协商完成 = $mtu")
                // 把 MTU 结果通知 RCSP 监听者，再继续订阅
                rcspMtuListener?.invoke(mtu, status)
                // The PHY request comes before subscription, and any exception from it is caught
                // and only logged, so subscription always follows.
                request2mPhyIfSupported(g)
                startSubscription(g)
            }
        }

        // 请求 2M PHY（仅偏好）；成败只记日志
        @SuppressLint("MissingPermission")
        private fun request2mPhyIfSupported(g: BluetoothGatt) {
            try {
                // txPhy=rxPhy=PHY_LE_2M_MASK, phyOptions=0（偏好，不强制）
                g.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                addLog("已请求 2M PHY（仅偏好，失败自动回退 1M）")
            } catch (e: Exception) {
                addLog("2M PHY 请求异常，忽略：${e.message}")
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) {
            // A success only calls onWriteConfirmed; a failure fails the pending write waiter
            // instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 一次 ATT 写已确认
                onWriteConfirmed()
            } else {
                // The field is cleared before resuming so a second callback cannot resume the same
                // continuation twice, and isActive skips a waiter that was already cancelled.
                val continuation = writeContinuation
                writeContinuation = null
                if (continuation != null && continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("写入失败 status=$status")
                    )
                }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray,
        ) {
            onNotify(characteristic, value)
        }

        @Deprecated("Deprecated in Java (API < 33)")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // On the legacy path a null value makes the notification get dropped silently.
            onNotify(characteristic, characteristic.value ?: return)
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int,
        ) {
            // Uses the same take, clear and resume pattern as writes, completing the waiter
            // normally on success and with an exception otherwise.
            val c = descriptorContinuation
            descriptorContinuation = null
            if (c != null && c.isActive) {
                if (status == BluetoothGatt.GATT_SUCCESS) c.resume(Unit)
                else c.resumeWithException(IllegalStateException("CCCD 写入失败 status=$status"))
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int,
        ) = onReadResult(characteristic, value, status)

        @Deprecated("Deprecated in Java (API < 33)")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) = onReadResult(characteristic, characteristic.value ?: ByteArray(0), status)
    }
