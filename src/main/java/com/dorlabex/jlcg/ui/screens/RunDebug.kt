/*
 * Runs one debug-console batch in the given scope: sets the shared busy flag, runs the suspend
 * block and turns any exception into the status text; DebugScreen's runBatch runs through it.
 * The *Block helpers build the blocks the register card hands to it.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.dorlabex.jlcg.ble.BleLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 执行一次调试操作：busy 置位，失败时把 Result 码或异常信息写入 resultText。 */
internal fun runDebug(
    scope: CoroutineScope, busy: MutableState<Boolean>, resultText: MutableState<String>,
    block: suspend () -> Unit,
) {
    scope.launch {
        busy.value = true
        try { block() }
        catch (e: BleLink.RegisterException) {
            resultText.value = "失败（Result=${e.result}）：${e.message}"
        } catch (e: Exception) {
            resultText.value = "失败：${e.message}"
        } finally { busy.value = false }
    }
}

/** 读取按钮：按输入的起始地址与个数读寄存器（带降级）。 */
internal fun readRegistersBlock(
    link: BleLink, addrText: MutableState<String>, countText: MutableState<String>,
    readRows: MutableState<List<RegCell>>, resultText: MutableState<String>,
): suspend () -> Unit = { ReadRegistersAction(link, addrText, countText, readRows, resultText)() }

/** 清空按钮：清掉读取结果与状态文字。 */
@Suppress("UNUSED_PARAMETER")
internal fun clearRowsBlock(
    link: BleLink, readRows: MutableState<List<RegCell>>, resultText: MutableState<String>,
): suspend () -> Unit = { readRows.value = emptyList(); resultText.value = "" }

/** 复制按钮：读诊断区并复制到剪贴板。 */
internal fun copyRowsBlock(
    link: BleLink, clipboard: ClipboardManager, context: Context,
    readRows: MutableState<List<RegCell>>, resultText: MutableState<String>,
): suspend () -> Unit = { CopyDiagAction(link, clipboard, context, readRows, resultText)() }
