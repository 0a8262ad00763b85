/*
 * Reads the 16-register user config starting at 700, sets the charge-mode flag and, when limiting,
 * the power limit, writes it back, and updates UI state only once the device reports the new flag.
 * The writing state is true for the whole call. A toast reports success, an unconfirmed write or
 * an exception.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.protocol.Registers

suspend fun writeChargeMode(
    link: BleLink,
    limit: Boolean,
    power: Int,
    context: Context,
    writing: MutableState<Boolean>,
    chargeModeEnabled: MutableState<Boolean?>,
    limitPower: MutableState<Int>
) {
    writing.value = true
    try {
        val userConfig = link.readRegisters(Registers.USER_CONFIG_START, Registers.USER_CONFIG_COUNT)
        // A null values field throws here, which the catch turns into a failure toast.
        val newValues = userConfig.values!!.toMutableList()
        // Index 1 holds the charge-mode flag, index 2 the power limit
        newValues[1] = if (limit) 1 else 0
        // With limit off, index 2 keeps the value just read, so the stored limit survives.
        if (limit) newValues[2] = power
        val confirmed = link.writeUserConfigAndConfirm(newValues) { it.btUserCPModeEnable == if (limit) 1 else 0 }
        if (confirmed != null) {
            chargeModeEnabled.value = limit
            if (limit) limitPower.value = power
            Toast.makeText(context, "充电模式设置成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "已写入但未从设备确认到新值，请稍后重试", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "充电模式设置失败：${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on every path, including exceptions, so writing never stays stuck true.
        writing.value = false
    }
}
