/*
 * Opens a setting editor from a monitor panel row. While the charger's parameter window is closed
 * (more than five minutes after start-up) a toast refuses the edit. Otherwise an authenticated link
 * opens the editor at once; without authentication the row key is put into showAuth, so the
 * password dialog appears and opens the editor for that key once the password is accepted.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorlabex.jlcg.ble.ChargerStatus

fun monitorPanelOpenWithAuth(
    context: Context,
    status: State<ChargerStatus>,
    authenticated: State<Boolean>,
    showAuth: MutableState<String?>,
    key: String,
    open: () -> Unit,
) {
    if (!status.value.configWindowOpen) {
        Toast.makeText(context, "充电参数修改窗口已关闭，请重启充电器后再试", Toast.LENGTH_SHORT).show()
        return
    }
    if (authenticated.value) open() else showAuth.value = key
}
