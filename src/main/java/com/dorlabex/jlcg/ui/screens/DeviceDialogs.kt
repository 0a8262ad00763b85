/*
 * Defines the bottom-sheet dialogs for device settings: password entry, password reset and change,
 * maximum voltage with an optional power limit, maximum current, and charging mode. Every dialog
 * is built on ModalShell, which supplies the backdrop, the title block, a scrolling body and the
 * cancel/confirm row. Each dialog keeps its edits in remembered local state and validates them on
 * every recomposition. It reports values only through its confirm callback, or, for AuthDialog, as
 * soon as the digits are complete. Initial arguments are read once into that state, so later
 * changes to them do not reset an open dialog.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorlabex.jlcg.protocol.CurveTemplates
import com.dorlabex.jlcg.ui.theme.Design

/**
 * Full-screen dialog whose translucent backdrop dismisses on tap, with a white sheet aligned to
 * the bottom. The sheet height is capped at nine tenths of the space that BoxWithConstraints
 * measures, so long content scrolls inside the column instead of overflowing. Cancel always calls
 * onDismiss. Confirm only calls onConfirm while confirmEnabled is true, and a null confirmText
 * gives an empty label.
 */
@Composable
fun ModalShell(
    title: String, subtitle: String, onDismiss: () -> Unit,
    confirmText: String? = "确定", confirmEnabled: Boolean = true,
    showConfirm: Boolean = true, showCancel: Boolean = true,
    onConfirm: (() -> Unit)? = {}, content: @Composable ColumnScope.() -> Unit
) {
    // usePlatformDefaultWidth = false lets the backdrop and the sheet span the full window width
    // instead of the platform's narrow dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(Color(0x66000000)).clickable { onDismiss() },
            contentAlignment = Alignment.BottomCenter
        ) {
            // 底部面板：标题、副标题、内容与取消/确定按钮
            Surface(
                modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight * 0.9f),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = Color.White
            ) {
                // Scrolling is applied before padding, so the 20dp inset scrolls along with the
                // content.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                    Text(title, color = Design.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(subtitle, color = Design.textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    content()
                    // When both buttons are hidden, the button row and its spacer are left out
                    // entirely, so content() ends the sheet.
                    if (showCancel || showConfirm) {
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (showCancel) SegmentButton("取消", false, Modifier.weight(1f), onDismiss)
                            // confirmEnabled is also passed as the active flag, so the button is
                            // highlighted only while confirming is allowed. The click check stops
                            // a gray button from firing.
                            if (showConfirm) SegmentButton(confirmText ?: "", confirmEnabled, Modifier.weight(1f)) { if (confirmEnabled) onConfirm?.invoke() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped button whose colour depends only on active. It stays clickable either way, so
 * callers must guard the action themselves, as ModalShell does.
 */
@Composable
fun SegmentButton(text: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.clickable { onClick() }, shape = RoundedCornerShape(12.dp), color = if (active) Design.primary else Design.grayContainer) {
        Text(text, modifier = Modifier.padding(vertical = 10.dp), color = if (active) Color.White else Design.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/**
 * Clamps negatives to 0 and snaps to a 0.5 step by doubling, rounding and halving. With limit true
 * it floors instead of rounding. For example, 3.26 doubles to 6.52, which gives 3.5 when rounded
 * and 3.0 when floored. An input of -1 gives 0.0.
 */
fun snapCur(v: Double, limit: Boolean = false): Double =
    (if (limit) kotlin.math.floor(kotlin.math.max(0.0, v) * 2) else kotlin.math.round(kotlin.math.max(0.0, v) * 2)) / 2

// 密码认证弹窗

@Composable
fun AuthDialog(
    onDismiss: () -> Unit, onSubmit: (String) -> Unit,
    title: String = "设备密码认证", subtitle: String = "请输入 6 位数字密码，输满自动认证",
    length: Int = 6,
    savedPassword: String? = null,   // 保存的密码，用于预填
    onForgot: (() -> Unit)? = null   // 忘记密码入口
) {
    // A saved password is cleaned to digits and cut to length before prefilling. Because remember
    // has no keys, a later savedPassword value is ignored while the dialog stays open.
    var pwd by remember {
        mutableStateOf((savedPassword ?: "").filter { it.isDigit() }.take(length))
    }
    // Narrower boxes keep codes longer than six digits from overflowing the row.
    val boxWidth = if (length > 6) 32.dp else 40.dp
    // The completion check runs after every key, not only after appends. So when a full saved
    // password was prefilled, any digit key submits it unchanged, because the append is skipped
    // and the length still equals length. The value is copied before the field is cleared, so the
    // field is empty when onSubmit runs.
    fun onKey(key: String) {
        if (key == "del") { if (pwd.isNotEmpty()) pwd = pwd.dropLast(1) }
        else if (pwd.length < length) pwd += key
        if (pwd.length == length) { val e = pwd; pwd = ""; onSubmit(e) }
    }
    // The alternate subtitle appears only while a full-length prefilled or typed code is on screen
    // and a saved password exists. It returns to the normal subtitle once a digit is deleted.
    ModalShell(title, if (pwd.isNotEmpty() && pwd.length == length && savedPassword != null)
        "已带出保存的密码，可修改后输满自动认证" else subtitle, onDismiss, showConfirm = false) {
        // Each box is filled and dotted when its index is below the entered length, so 3 digits
        // fill boxes 0 to 2.
        Row(modifier = Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            repeat(length) { i ->
                Box(modifier = Modifier.width(boxWidth).height(48.dp).background(if (pwd.length > i) Design.primaryContainer else Design.grayContainer, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                    if (pwd.length > i) Box(modifier = Modifier.size(10.dp).background(Design.primary, CircleShape))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The empty string is a placeholder that keeps 0 in the middle column. It is drawn
        // transparent and its click is disabled.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // chunked(3) turns the 12 keys into four rows of three, and weight(1f) gives every key
            // an equal share of the row width.
            keys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { key ->
                        Box(
                            modifier = Modifier.weight(1f).height(48.dp).background(if (key.isEmpty()) Color.Transparent else Design.grayContainer, RoundedCornerShape(12.dp))
                                .clickable(enabled = key.isNotEmpty()) { onKey(key) },
                            contentAlignment = Alignment.Center
                        ) {
                            if (key == "del") Text("\u232B", color = Design.textSecondary, fontSize = 18.sp)
                            else if (key.isNotEmpty()) Text(key, color = Design.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // The forgot-password link is shown only when a handler is supplied.
        if (onForgot != null) {
            Spacer(Modifier.height(12.dp))
            Text("忘记密码？", color = Design.primary, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onForgot() })
        }
        Spacer(Modifier.height(8.dp))
    }
}

// "设置新密码"弹窗（两次输入一致才可确认）

@Composable
fun ResetPwdDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The parent keeps copies of both fields, which PwdField reports after filtering them to at
    // most six digits.
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    // Confirm needs exactly six digits and a match. For example, 123456 against 12345 stays
    // disabled.
    val canConfirm = newPwd.length == 6 && newPwd == confirmPwd
    ModalShell("设置新密码", "厂家验证通过，请设置新的 6 位数字密码", onDismiss, confirmEnabled = canConfirm, onConfirm = { onConfirm(newPwd) }) {
        PwdField("新密码", "6位数字新密码", { newPwd = it })
        Spacer(Modifier.height(8.dp))
        PwdField("确认新密码", "再次输入新密码", { confirmPwd = it })
        // The mismatch warning waits until the second field has input, so it does not appear while
        // that field is still empty.
        if (confirmPwd.isNotEmpty() && newPwd != confirmPwd) {
            Spacer(Modifier.height(4.dp))
            Text("两次输入的新密码不一致", color = Design.accentRed, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

// 最高电压设置弹窗：选择电池类型与串数预设，或自定义电压；开启限功率时校验功率。
// 确定回调 (电池类型, 最高电压, 限功率或null)

@Composable fun VoltageDialog(customVolt: Double, cells: Int, maxVolt: Double?, limitPower: Boolean, power: Int, powerCap: Long?, onDismiss: () -> Unit, onConfirm: (String, Double, Int?) -> Unit) {
    // The starting selection is worked out once. It scans the segments in VOLTAGE_RANGE order for
    // the first enabled preset within 0.005 V of customVolt, first for the inferred battery type
    // and then for the other type. When nothing matches, custom mode opens on the inferred type
    // with segment 72V and the raw voltage.
    val init = remember {
        val template = CurveTemplates.inferBatType(customVolt, cells)
        fun find(b: String): Pair<String, CurveTemplates.CellOption>? {
            for (s in CurveTemplates.VOLTAGE_RANGE.keys) {
                val f = CurveTemplates.buildCellOptions(b, s, maxVolt).firstOrNull { !it.disabled && kotlin.math.abs(it.value - customVolt) < 0.005 }
                if (f != null) return s to f
            }
            return null
        }
        // 先按推断的电池类型匹配当前电压，匹配不到再试另一种类型
        var bt = template.key
        var f = find(bt)
        // The fallback type flips between lfp and nmc. batType only switches when the other type
        // actually matched.
        if (f == null) { val other = if (template.key == "lfp") "nmc" else "lfp"; f = find(other); if (f != null) bt = other }
        if (f != null) VoltageInit(bt, f.first, false, f.second.value, f.second.cells)
        else VoltageInit(template.key, "72V", true, customVolt, null)
    }
    var batType by remember { mutableStateOf(init.batType) }
    var segment by remember { mutableStateOf(init.segment) }
    var isCustom by remember { mutableStateOf(init.isCustom) }
    var selectedCells by remember { mutableStateOf(init.selectedCells) }
    var customVoltText by remember { mutableStateOf("%.1f".format(init.customVolt)) }
    // A power of zero or less starts as 0.
    var powerText by remember { mutableStateOf(if (power > 0) power.toString() else "0") }
    // The options are rebuilt on every recomposition, so switching type or segment regrids the
    // presets. maxVolt is passed so that presets above it can come back disabled.
    val opts = CurveTemplates.buildCellOptions(batType, segment, maxVolt)
    // In both modes, the confirmed voltage is parsed from customVoltText, because choosing a
    // preset writes its value into that text.
    val vNum = customVoltText.toDoubleOrNull()
    // The trailing if is the last operand of the &&-chain. Custom values must fall within the
    // type's voltRange, while preset mode only needs some cell count picked. For example, with
    // maxVolt 60, a value of 58.8 passes the cap and 60.1 fails it.
    val voltOk = vNum != null && vNum > 0 && (maxVolt == null || vNum <= maxVolt) &&
        if (isCustom) vNum in CurveTemplates.voltRange(CurveTemplates.byKey(batType)) else selectedCells != null
    val powNum = powerText.trim().toIntOrNull()
    // Without limitPower, power never blocks confirm and the callback gets null. With it, blank or
    // non-numeric text fails, and only 0 or 5 to the cap (powerCap, at most 4320) passes.
    val powOk = !limitPower || (powNum != null && (powNum == 0 || powNum in 5..minOf(powerCap ?: 4320L, 4320L)))
    val confirmOk = voltOk && powOk
    val capNote = if (maxVolt != null) "（上限 $maxVolt V）" else ""
    // vNum!! cannot throw here, because confirm is enabled only when voltOk has already required
    // vNum != null.
    ModalShell("最高电压设置", "选择电池类型与串数，或自定义电压$capNote", onDismiss, confirmEnabled = confirmOk, onConfirm = { onConfirm(batType, vNum!!, if (limitPower) powNum else null) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Another type or segment has other presets, so the picked one is dropped until a new
            // preset is picked.
            SegmentButton("锂", batType == "nmc", modifier = Modifier.weight(1f)) { batType = "nmc"; selectedCells = null }; Spacer(Modifier.width(6.dp))
            SegmentButton("磷酸铁锂", batType == "lfp", modifier = Modifier.weight(1f)) { batType = "lfp"; selectedCells = null }; Spacer(Modifier.width(6.dp))
            Text(if (maxVolt == null) "电池类型·串数" else "电池类型·串数（上锁灰化）", color = Design.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(2f))
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val segments = CurveTemplates.VOLTAGE_RANGE.keys.toList()
            // Spacers go between segment buttons only, so N buttons get N-1 gaps.
            segments.forEachIndexed { i, s -> SegmentButton(s, segment == s, modifier = Modifier.weight(1f)) { segment = s; selectedCells = null }; if (i < segments.size - 1) Spacer(Modifier.width(6.dp)) }
        }
        Spacer(Modifier.height(8.dp))
        opts.chunked(3).forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                row.forEachIndexed { i, o ->
                    val sel = selectedCells == o.cells && !isCustom
                    // Picking a preset leaves custom mode and copies the preset voltage, formatted
                    // to one decimal, into the text that gets validated and submitted. Disabled
                    // presets cannot be clicked.
                    Surface(modifier = Modifier.weight(1f).clickable(enabled = !o.disabled) { selectedCells = o.cells; isCustom = false; customVoltText = "%.1f".format(o.value) }, shape = RoundedCornerShape(10.dp), color = when {
                        // when picks the first match, so a disabled preset is never shown as
                        // selected.
                        o.disabled -> Design.grayContainer.copy(alpha = 0.45f); sel -> Design.primary; else -> Design.grayContainer
                    }) { Text("${o.cells}S\n${"%.1f".format(o.value)}V", modifier = Modifier.padding(vertical = 4.dp), color = if (sel) Color.White else if (o.disabled) Design.textSecondary else Design.textPrimary, fontSize = 10.sp, textAlign = TextAlign.Center) }
                    if (i < row.size - 1) Spacer(Modifier.width(4.dp))
                }
                // Blank weighted spacers fill a short last row, so its tiles keep the same width
                // as the full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(4.dp))
        }
        Spacer(Modifier.height(6.dp))
        // Entering custom mode keeps the current text, so the field starts from the last preset
        // value or the initial voltage.
        Surface(modifier = Modifier.fillMaxWidth().clickable { isCustom = true }, shape = RoundedCornerShape(10.dp), color = if (isCustom) Design.primaryContainer else Design.grayContainer) {
            Text("自定义电压范围 V", modifier = Modifier.padding(10.dp), color = if (isCustom) Design.primary else Design.textSecondary, fontSize = 12.sp)
        }
        if (isCustom) {
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(value = customVoltText, onValueChange = { customVoltText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("最高电压 V${if (maxVolt != null) "（上限 $maxVolt V）" else ""}") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        }
        // The cap note is shown whenever maxVolt is set, in both preset and custom modes.
        if (maxVolt != null) Text("最高电压不能超过服务器下发上限 $maxVolt V", modifier = Modifier.padding(horizontal = 20.dp), color = Design.textSecondary, fontSize = 11.sp)

        if (limitPower) {
            Spacer(Modifier.height(10.dp)); Text("功率限制 W", modifier = Modifier.padding(horizontal = 20.dp), color = Design.textSecondary, fontSize = 12.sp)
            // 没有功率上限时只展示当前值，不可输入
            if (powerCap == null) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (powerText.trim() == "0") "不限制" else powerText.trim().ifEmpty { "暂未获取限制功率数据" },
                        modifier = Modifier.weight(1f), color = Design.textSecondary, fontSize = 12.sp)
                }
            } else {
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Non-digit characters are stripped on input, so minus signs and decimals
                    // cannot occur. An emptied field still fails powOk.
                    OutlinedTextField(value = powerText, onValueChange = { powerText = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.weight(1f), label = { Text("限功率(W)") },
                        placeholder = { Text("0=不限制/≤${powerCap}") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    Text("≤ $powerCap W", color = Design.textSecondary, fontSize = 12.sp)
                }
                // The warning follows powOk, whose upper bound is powerCap (at most 4320).
                if (!powOk) Text("限功率填 0 表示不限制，或填 5~${powerCap}", modifier = Modifier.padding(horizontal = 20.dp), color = Design.accentRed, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// 最大电流弹窗：滑块 0~maxCur，0.5A 步进，也可手动输入

@Composable fun CurrentDialog(current: Double, maxCur: Double, onDismiss: () -> Unit, onConfirm: (Double) -> Unit) {
    // The starting current is snapped to 0.5 A. ok is re-evaluated on each recomposition, so typed
    // values above maxCur disable confirm.
    var v by remember { mutableStateOf(snapCur(current)) }; val ok = v in 0.0..maxCur
    // The field keeps its own text, so partial input stays as typed; when v is 0 it starts empty.
    var text by remember { mutableStateOf(if (v > 0.0) "%.1f".format(v) else "") }
    ModalShell("最大电流设置", "拖动滑块或输入数值（上限 ${maxCur} A，0.5A 步进）"
        , onDismiss = onDismiss, confirmEnabled = ok, onConfirm = { onConfirm(v) }) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Design.iconBgGreen) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("当前最大电流", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Design.textSecondary, fontSize = 11.sp)
                Text("%.1f A".format(v), modifier = Modifier.padding(12.dp), color = Design.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(8.dp))
        // 滑块值限制在 0~maxCur，拖动结果按 0.5A 取整
        Slider(value = v.toFloat().coerceIn(0f, maxCur.toFloat()), onValueChange = { v = snapCur(it.toDouble()); text = "%.1f".format(v) }, valueRange = 0f..maxCur.toFloat())
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("0 A", color = Design.textSecondary, fontSize = 12.sp); Text("$maxCur A", color = Design.textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        // Parsed input is stored in v as typed, without 0.5 A snapping; an emptied field is 0 and
        // unparseable input leaves v as it was.
        OutlinedTextField(value = text, onValueChange = { text = it; v = if (it.isBlank()) 0.0 else it.toDoubleOrNull() ?: v },
            modifier = Modifier.fillMaxWidth(), label = { Text("最大电流 A") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        Spacer(Modifier.height(8.dp))
    }
}

// 充电模式弹窗：自动充电 / 限制输入功率(25W 步进)。回调 (是否限功率, 功率W)

@Composable fun ModeDialog(limit: Boolean, power: Int, maxPower: Int, onDismiss: () -> Unit, onConfirm: (Boolean, Int) -> Unit) {
    // The mode is a string key; only limit and auto are used.
    var mode by remember { mutableStateOf(if (limit) "limit" else "auto") }
    // The starting power is raised to at least 25. It is not lowered to maxPower, so an initial
    // value above maxPower stays until the plus button clamps it.
    var powerValue by remember { mutableStateOf(power.coerceAtLeast(25)) }
    // Confirm is always enabled, and powerValue is passed even in auto mode. The Boolean tells the
    // caller whether to use it.
    ModalShell("充电模式设置", "选择适合的充电模式", onDismiss, onConfirm = { onConfirm(mode == "limit", powerValue) }) {
        Surface(modifier = Modifier.fillMaxWidth().clickable { mode = "auto" }, shape = RoundedCornerShape(14.dp), color = if (mode == "auto") Design.primaryContainer else Design.grayContainer) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("自动充电（推荐）", color = Design.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("根据电池状态自动调整功率，安全高效", color = Design.textSecondary, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Surface(modifier = Modifier.fillMaxWidth().clickable { mode = "limit" }, shape = RoundedCornerShape(14.dp), color = if (mode == "limit") Design.primaryContainer else Design.grayContainer) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("限制输入功率", color = Design.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text("手动限制输入功率上限，范围 25W ~ ${maxPower}W", color = Design.textSecondary, fontSize = 11.sp)
            }
        }
        if (mode == "limit") {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("限制功率", color = Design.textPrimary, fontSize = 14.sp)
                // Each tap lowers the value by 25, with a floor of 25. For example, 40 becomes 15,
                // which is clamped back to 25.
                Surface(modifier = Modifier.size(40.dp).clickable { powerValue = (powerValue - 25).coerceAtLeast(25) }, shape = RoundedCornerShape(10.dp), color = Design.grayContainer) {
                    Text("−", modifier = Modifier.padding(12.dp), color = Design.textPrimary, fontSize = 18.sp, textAlign = TextAlign.Center)
                }
                Text("$powerValue W", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // Each tap raises the value by 25, with a ceiling of maxPower. For example, with
                // maxPower 100, 90 becomes 115, which is clamped to 100.
                Surface(modifier = Modifier.size(40.dp).clickable { powerValue = (powerValue + 25).coerceAtMost(maxPower) }, shape = RoundedCornerShape(10.dp), color = Design.grayContainer) {
                    Text("+", modifier = Modifier.padding(12.dp), color = Design.textPrimary, fontSize = 18.sp, textAlign = TextAlign.Center)
                }
            }
        }
    Spacer(Modifier.height(8.dp))
    }
}

// 修改设备密码弹窗：旧密码 + 新密码（两次一致），回调 (旧密码, 新密码)

@Composable fun ChangePwdDialog(onDismiss: () -> Unit, onConfirm: (String, String) -> Unit) {
    // The three values mirror the three PwdField instances, each already filtered to at most six
    // digits.
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    // Unlike the reset dialog, the old password must also be six digits. It is not compared with
    // the new one.
    val canConfirm = oldPwd.length == 6 && newPwd.length == 6 && newPwd == confirmPwd
    ModalShell("修改设备密码", "先验证旧密码，再设置新密码（6 位数字）", onDismiss, confirmEnabled = canConfirm, onConfirm = { onConfirm(oldPwd, newPwd) }) {
        PwdField("旧密码", "请输入当前密码", { oldPwd = it })
        Spacer(Modifier.height(8.dp))
        PwdField("新密码", "6位数字新密码", { newPwd = it })
        Spacer(Modifier.height(8.dp))
        PwdField("确认新密码", "再次输入新密码", { confirmPwd = it })
        if (confirmPwd.isNotEmpty() && newPwd != confirmPwd) {
            Spacer(Modifier.height(4.dp)); Text("两次输入的新密码不一致", color = Design.accentRed, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Each field keeps its own text in remembered state. The parent only receives the filtered value
 * and cannot set or clear the field.
 */
@Composable private fun PwdField(label: String, placeholder: String, onValueChange: (String) -> Unit) {
    var pwd by remember { mutableStateOf("") }
    // Input is cut to six digits before it is stored or reported, so pasted text such as
    // a12b3456789 becomes 123456. The value is masked and the number-password keyboard is
    // requested.
    OutlinedTextField(
        value = pwd,
        onValueChange = { v -> val f = v.filter { it.isDigit() }.take(6); pwd = f; onValueChange(f) },
        modifier = Modifier.fillMaxWidth(), label = { Text(label) }, placeholder = { Text(placeholder) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true
    )
}

/**
 * Device dialog on ModalShell: a missing subtitle shows as empty text, a null label gives the
 * default confirm text, a required dialog hides cancel, and while loading the confirm button is
 * disabled and reads "处理中…".
 */
@Composable
fun deviceDialogContent(
    title: String, subtitle: String?, onDismiss: () -> Unit, label: String?,
    enabled: Boolean, required: Boolean, loading: Boolean, onConfirm: () -> Unit,
    body: @Composable ColumnScope.() -> Unit
) {
    ModalShell(title, subtitle ?: "", onDismiss, confirmText = if (loading) "处理中…" else label ?: "确定",
        confirmEnabled = enabled && !loading, showCancel = !required, onConfirm = onConfirm, content = body)
}

/** 对话框确定动作：把数值、勾选状态与选中项交给确定回调。 */
fun deviceDialogAction(onConfirm: (Double?, Boolean, Int?) -> Unit, value: Double?, checked: Boolean, index: Int?, state: MutableState<*>) {
    onConfirm(value, checked, index)
}
