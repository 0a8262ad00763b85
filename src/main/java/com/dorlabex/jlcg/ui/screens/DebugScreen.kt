/*
 * Builds a Compose debug console that reads and writes device registers over the shared BLE link
 * and shows the link log. While the link is not READY only a hint card is drawn. Every button
 * routes its work through runBatch, which sets the shared busy flag (disabling all action
 * buttons), runs the suspend block and turns any exception into the status text. Range reads go
 * through readRegistersWithFallback, whose cells feed the on-screen list, the status line built by
 * describe and the clipboard text built by buildDiagText. The read and write cards share one
 * address field. The quick-read card (DebugScreenActions) goes through runDebug, which follows the
 * same rules as runBatch.
 */
package com.dorlabex.jlcg.ui.screens

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.protocol.Registers
import com.dorlabex.jlcg.ui.theme.Design

/**
 * The diagnostic range covers DIAG_START through DIAG_START + DIAG_COUNT - 1, i.e. 1330..1342. The
 * two single-read buttons also derive their addresses from DIAG_START.
 */
internal const val DIAG_START = 1330
internal const val DIAG_COUNT = 13
/**
 * Caps how many one-register requests a single fallback run may issue, so a rejected large range
 * cannot turn into hundreds of round trips.
 */
private const val FALLBACK_MAX = 16

// ====================== 工具函数（顶层，供各区块复用）======================

/** [MBR] 日志（logcat tag=JLCG）。 */
private fun mbr(msg: String) = Log.i("JLCG", "[MBR] $msg")

/** 4 位大写十六进制。 */
fun hex4(v: Int): String = "%04X".format(v and 0xFFFF)

/**
 * Joins values as space-separated 4-digit hex, e.g. [1, 255] gives "0001 00FF".
 */
private fun hexData(values: List<Int>): String = values.joinToString(" ") { hex4(it) }

/**
 * 打印一个 RegCell 结果列表的 DUMP 行：
 *   [MBR] DUMP 1330~1342 ok=13 fail=0
 */
private fun logDump(cells: List<RegCell>, truncated: Boolean) {
    // first() and last() below would throw on an empty list, so empty results log nothing.
    if (cells.isEmpty()) return
    val ok = cells.count { it.value != null }
    val fail = cells.size - ok
    // The range is printed in decimal from the first and last cell addresses, not from the
    // requested start and count.
    val range = "${cells.first().addr}~${cells.last().addr}"
    mbr("DUMP $range ok=$ok fail=$fail" +
        (if (truncated) " (已截断到 ${cells.size} 个)" else ""))
}

/**
 * 主路径：调 readRegisters(start, count)。成功 → 平摊；Result=2 失败 → 自动降级到
 * 逐个 addr=1 单读；其他错误原样抛。
 * 降级时 count>FALLBACK_MAX 只从 start 起取前 FALLBACK_MAX 个（标 truncated）。
 */
suspend fun readRegistersWithFallback(link: BleLink,
                                      start: Int, count: Int): ReadOutcome {
    // One range request is tried first. Only a RegisterException with result 2 switches to
    // per-address reads; anything else propagates to the caller.
    return try {
        val r = link.readRegisters(start, count)
        // A null values list becomes empty, giving zero cells and no DUMP line.
        val vals = r.values.orEmpty()
        mbr("REQ addr=$start cnt=$count | RSP result=0 count=${r.count} data=[${hexData(vals)}]")
        // Cell addresses are start + index, so if the reply has fewer values than requested, only
        // the leading addresses appear.
        val cells = vals.mapIndexed { i, v -> RegCell(start + i, v) }
        logDump(cells, truncated = false)
        // 参数顺序：cells, truncated, degraded
        ReadOutcome(cells, false, false)
    } catch (re: BleLink.RegisterException) {
        mbr("REQ addr=$start cnt=$count | RSP result=${re.result}")
        // Any other result code is rethrown unchanged; in this screen runBatch shows it as
        // "失败（Result=…）".
        if (re.result != 2) throw re
        // 降级：逐个 addr=1 单读
        val truncated = count > FALLBACK_MAX
        val readCount = if (truncated) FALLBACK_MAX else count
        mbr("FALLBACK addr=$start cnt=$count rejected(result=2) -> 单读 $readCount 次")
        val cells = ArrayList<RegCell>(readCount)
        for (i in 0 until readCount) {
            val a = start + i
            // Each address has its own try, so one rejected register is recorded as a failed cell
            // (null value plus its result code) and the loop continues with the next address.
            try {
                val r2 = link.readRegisters(a, 1)
                val v = r2.values!!.first()          // count=1 保证有 1 个值
                mbr("REG $a = 0x${hex4(v)} ($v)")
                cells.add(RegCell(a, v))
            } catch (re2: BleLink.RegisterException) {
                mbr("REG $a = FAILED result=${re2.result}")
                cells.add(RegCell(a, null, re2.result))
            }
        }
        logDump(cells, truncated)
        // The outcome flags the batch as degraded, and truncated when the count was capped, so
        // describe can explain both in the status text.
        ReadOutcome(cells, truncated, true)
    }
}

/** 生成状态栏提示文案。 */
fun describe(out: ReadOutcome, prefix: String): String {
    // A cell counts as successful exactly when its value is non-null, matching logDump and
    // buildDiagText.
    val ok = out.cells.count { it.value != null }
    val fail = out.cells.size - ok
    return buildString {
        append("$prefix：成功 $ok 个")
        if (fail > 0) append("，失败 $fail 个")
        // The suffixes are appended in a fixed order: failures, then degradation, then truncation.
        // For example, 12 ok and 1 failed after a rejected range reads "成功 12 个，失败 1 个（范围读被拒…）".
        if (out.degraded) append("（范围读被拒 Result=2，已降级为逐个单读）")
        if (out.truncated) append("（已截断到 ${out.cells.size} 个，单批降级上限 $FALLBACK_MAX）")
    }
}

/** 寄存器名称；未登记的寄存器退回到所在区段名。 */
@Composable
fun RegistersName(addr: Int): String {
    val name = Registers.regName(addr)
    // The leading "· " separates the name from the decimal address in each result row.
    return "· " + (name ?: Registers.regionName(addr))
}

/**
 * 调试台页面：未连接时只显示提示卡片；
 * 已连接时提供诊断、读寄存器、写寄存器（0x82）与链路日志。
 */
@Composable
fun DebugScreen() {
    // The link comes from the BleManager singleton. Its state and log flows are collected as
    // Compose state, so a connection change or a new log line recomposes this screen.
    val link = BleManager.link
    val linkState by link.state.collectAsState()
    val logLines by link.log.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // 表单状态
    val addrText = remember { mutableStateOf("1300") }
    val countText = remember { mutableStateOf("17") }
    val writeValues = remember { mutableStateOf("") }
    val resultText = remember { mutableStateOf("") }
    // While true, every action button is disabled, so only one batch runs at a time from this
    // screen.
    val busy = remember { mutableStateOf(false) }
    // Holds the cells from the last range or diagnostic read. They are rendered below the read
    // card and used by the copy button.
    val cells = remember { mutableStateOf<List<RegCell>>(emptyList()) }

    val isReady = linkState == BleLink.State.READY
    // All remember calls sit above this early return, so the form values survive while the link
    // drops and reconnects, as long as the screen stays composed.
    if (!isReady) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppCard {
                Text("请先在设备页连接设备", modifier = Modifier.padding(16.dp),
                    color = Design.textTertiary)
            }
        }
        return
    }

    // Launches in the composition's scope. RegisterException shows its result code, and any other
    // exception, including bad number parsing in the forms, shows its message. The finally block
    // always clears busy, even when the block fails.
    fun runBatch(block: suspend () -> Unit) = runDebug(scope, busy, resultText, block)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("调试台", color = Design.textPrimary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // ---- 单寄存器诊断 ----
        AppCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // These single reads bypass the fallback: a rejection surfaces directly through
                // runBatch. The button labels show the address in 4-digit hex, e.g. 1330 shows as
                // 0532.
                val diagAddr1 = DIAG_START
                val diagAddr2 = DIAG_START + 5

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()) {
                    Button(
                        enabled = !busy.value, modifier = Modifier.weight(1f), onClick = {
                            runBatch {
                                val r = link.readRegisters(diagAddr1, 1)
                                val hex = r.values!!.joinToString(" ") { "%04X".format(it) }
                                resultText.value = "诊断#1 读 ${"%04X".format(diagAddr1)}=$hex"
                            }
                        },
                    ) { Text("单读 ${"%04X".format(diagAddr1)}") }
                    Button(
                        enabled = !busy.value, modifier = Modifier.weight(1f), onClick = {
                            runBatch {
                                val r = link.readRegisters(diagAddr2, 1)
                                val hex = r.values!!.joinToString(" ") { "%04X".format(it) }
                                resultText.value = "诊断#2 读 ${"%04X".format(diagAddr2)}=$hex"
                            }
                        },
                    ) { Text("单读 ${"%04X".format(diagAddr2)}") }
                }
            }
        }

        // ---- 快捷操作 ----
        AppCard { DebugScreenActions(scope, link, busy, resultText) }

        // ---- 读寄存器 ----
        AppCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("读寄存器", color = Design.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                OutlinedTextField(value = addrText.value,
                    onValueChange = { addrText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("起始地址") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(value = countText.value,
                    onValueChange = { countText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("数量") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(enabled = !busy.value, onClick = {
                        runBatch {
                            // Input is parsed as decimal. Non-numeric text throws here before any
                            // request is sent, and runBatch displays the message.
                            val a = addrText.value.toIntOrNull() ?: throw IllegalArgumentException("起始地址非数值")
                            val n = countText.value.toIntOrNull() ?: throw IllegalArgumentException("数量非数值")
                            val out = readRegistersWithFallback(link, a, n)
                            cells.value = out.cells
                            // The prefix shows the requested count in decimal and the start
                            // address in hex, e.g. "读 17 个起=0514" for 1300.
                            resultText.value = describe(out, "读 $n 个起=${"%04X".format(a)}")
                        }
                    }, modifier = Modifier.weight(1f)) { Text("读") }
                    OutlinedButton(enabled = !busy.value, onClick = {
                        runBatch {
                            // Reads the fixed diagnostic range with the same fallback rules. Its
                            // 13 registers stay under FALLBACK_MAX, so it is never truncated.
                            val out = readRegistersWithFallback(link, DIAG_START, DIAG_COUNT)
                            cells.value = out.cells
                            resultText.value = describe(out, "诊断 $DIAG_START~${DIAG_START + DIAG_COUNT - 1}")
                        }
                    }, modifier = Modifier.weight(1f)) { Text("诊断") }
                }
                // Each row shows the decimal address, the register name, then either the value in
                // hex and decimal or the failure result code.
                cells.value.forEach { c ->
                    val v = c.value
                    Text(
                        "${c.addr} ${RegistersName(c.addr)}  " +
                            (if (v != null) "0x${hex4(v)} ($v)" else "FAILED result=${c.result}"),
                        color = if (v != null) Design.textPrimary else Design.textTertiary,
                        fontSize = 12.sp,
                    )
                }
                // Disabled when there are no cells. The copied text uses the same "[MBR]" line
                // format as the logcat output.
                TextButton(
                    enabled = cells.value.isNotEmpty(),
                    onClick = {
                        clipboard.setText(AnnotatedString(buildDiagText(cells.value)))
                        Toast.makeText(context, "已复制诊断", Toast.LENGTH_SHORT).show()
                    },
                ) { Text("复制诊断") }
            }
        }

        // ---- 写寄存器 ----
        AppCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("写寄存器（0x82）", color = Design.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Text("值以英文逗号分隔的十进制 16 位字（如写操作命令 3000=1 即：地址 3000，值 1）",
                    color = Design.textTertiary, fontSize = 11.sp)
                // This field edits the same state as the read card's start address, so typing here
                // also changes the read start.
                OutlinedTextField(value = addrText.value,
                    onValueChange = { addrText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("地址") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(value = writeValues.value,
                    onValueChange = { writeValues.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("值（逗号分隔）") },
                    singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(enabled = !busy.value, modifier = Modifier.weight(1f),
                        onClick = {
                            runBatch {
                                // The address is trimmed and parsed as decimal; a bad value throws
                                // and nothing is written.
                                val addr = addrText.value.trim().toInt()
                                // Values are split on commas and trimmed, e.g. "1, 2,3" gives [1,
                                // 2, 3]. An empty field or an empty item fails to parse, so
                                // nothing is sent.
                                val values = writeValues.value.split(',').map { it.trim().toInt() }
                                link.writeRegisters(addr, values)
                                // The success text is set only after writeRegisters returns
                                // without throwing.
                                resultText.value = "写入成功：地址 $addr，${values.size} 个值"
                            }
                        }) { Text("写入") }
                    OutlinedButton(enabled = !busy.value, modifier = Modifier.weight(1f),
                        onClick = {
                            runBatch {
                                val addr = addrText.value.trim().toInt()
                                // The read-back reads one register at the write address without
                                // the fallback. A null value list yields an empty value text.
                                val r = link.readRegisters(addr, 1)
                                resultText.value = "回读 $addr = " +
                                    r.values.orEmpty().joinToString(" ") { "0x${hex4(it)}" }
                            }
                        }) { Text("回读") }
                }
            }
        }

        // The status line appears only when non-empty; the clear button resets it.
        if (resultText.value.isNotEmpty()) {
            Text(resultText.value, color = Design.primary, fontSize = 12.sp)
        }

        // ---- 链路日志 ----
        Text("链路日志", color = Design.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
        Card(colors = CardDefaults.cardColors(containerColor = Design.inputBg)) {
            LazyColumn(
                Modifier.height(200.dp).padding(8.dp),
            ) {
                // 倒序显示，最新在最上
                items(logLines.asReversed()) { line ->
                    Text(line, color = Design.textTertiary, fontSize = 11.sp)
                }
            }
        }
        // Clears only the read cells and the status text. The link log and the form fields are
        // left as they are.
        TextButton(onClick = { cells.value = emptyList(); resultText.value = "" }) {
            Text("清空结果")
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ---- 帮助函数（compose 外，便于复用）----
fun buildDiagText(cells: List<RegCell>): String {
    // An empty list yields an empty string, so the header never calls first() on nothing.
    if (cells.isEmpty()) return ""
    val sb = StringBuilder()
    val okCnt = cells.count { it.value != null }
    // The header matches logDump's DUMP line but never carries a truncation note.
    sb.append("[MBR] DUMP ${cells.first().addr}~${cells.last().addr} ok=$okCnt fail=${cells.size - okCnt}\n")
    cells.forEach { c ->
        val line = if (c.value != null)
            "[MBR] REG ${c.addr} = 0x${hex4(c.value)} (${c.value})"
        else
            "[MBR] REG ${c.addr} = FAILED result=${c.result}"
        sb.append(line).append('\n')
    }
    // Trims the trailing newline left by the last REG line, so the copied text ends on a register
    // line.
    return sb.toString().trimEnd('\n')
}
