/*
 * Starts the upgrade with the given bytes and turns any thrown exception into a long toast
 * carrying its message.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import com.dorlabex.jlcg.ota.JlRcspOtaManager

internal suspend fun startJlUpgrade(jl: JlRcspOtaManager, f: ByteArray, context: Context) {
    try {
        jl.startUpgrade(f)
    } catch (e: Exception) {
        Toast.makeText(context, "启动失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
