/*
 * Runs the first upgrade stage with the loaded firmware and reports success or failure to the user
 * by toast.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorlabex.jlcg.ota.OtaCharger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun runOtaStageOne(
    ota: OtaCharger,
    fw: ByteArray,
    context: Context,
    fileName: MutableState<String?>,
    force: MutableState<Boolean>
) {
    try {
        // Version is 0 when no file name is set, and the force flag is read once at call time.
        val ver = fileName.value?.parseFirmwareVersionBcd() ?: 0
        ota.start(fw, ver, force.value)
        Toast.makeText(context, "阶段一完成，升级将在设备侧继续，可离开页面（保持设备供电）", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // A cancelled caller is passed on, not shown as a failure.
        currentCoroutineContext().ensureActive()
        Toast.makeText(context, "升级失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
