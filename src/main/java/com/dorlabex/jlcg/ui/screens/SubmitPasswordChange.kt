/*
 * Sends the old and new password to the device and reports the outcome. A result of 0 hides the
 * change-password prompt. Any other code is shown as text from Auth.changePwdResultText.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.protocol.Auth

suspend fun submitPasswordChange(
    link: BleLink,
    oldPwd: String,
    newPwd: String,
    context: Context,
    showChangePwd: MutableState<Boolean>
) {
    try {
        val result = link.changePassword(oldPwd, newPwd)
        if (result == 0) {
            showChangePwd.value = false
            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, Auth.changePwdResultText(result), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Every exception gets this same timeout message, and showChangePwd is left unchanged.
        Toast.makeText(context, "修改密码超时", Toast.LENGTH_SHORT).show()
    }
}
