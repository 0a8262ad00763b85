/*
 * Checks a password over the BLE link, clearing showAuth on success and otherwise leaving the
 * prompt up with a toast.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink

// 与校验器交互：通过→关掉认证提示；错误→留着重试；异常→提示失败原因
internal suspend fun authenticateOta(
    link: BleLink,
    pwd: String,
    context: Context,
    showAuth: MutableState<Boolean>,
) {
    try {
        if (link.authenticate(pwd)) showAuth.value = false
        else Toast.makeText(context, "密码错误，请重试", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Exceptions never propagate; the caller only sees a long toast.
        Toast.makeText(context, "认证失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
