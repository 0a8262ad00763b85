/*
 * Renders the voltage dialog body as a column-scoped composable that keeps no state of its own: it
 * reads and writes the caller's MutableState holders, so each click updates batType, segment,
 * selectedCells, isCustom, customText and maxCgText directly. Choosing a battery type or a segment
 * asks CurveTemplates.buildCellOptions for the first enabled option and copies its cell count and
 * one-decimal voltage into the shared state. Tapping a cell option copies that option directly.
 * Typing a voltage switches to custom mode and clears the cell selection. The bottom block shows
 * either only the active maximum charge time or, when customVoltageEnabled is true, an editable
 * minutes field whose validity arrives as maxCgValid.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlabex.jlcg.protocol.CurveTemplates
import com.dorlabex.jlcg.ui.theme.Design

/**
 * 电压对话框正文：电池类型、电压区段、串数选项、自定义最高电压输入，以及最长充电时间设置。
 * 选择自定义时，区段与串数区域整体 0.45 透明度。
 */
@Composable
internal fun ColumnScope.VoltageDialogModalContent(
    modelMaxVolt: Double?,
    customVoltageEnabled: Boolean,
    maxCgValid: Boolean,
    curMaxCgTimeSec: Long?,
    batType: MutableState<String>,
    segment: MutableState<String>,
    selectedCells: MutableState<Int?>,
    isCustom: MutableState<Boolean>,
    customText: MutableState<String>,
    options: List<CurveTemplates.CellOption>,
    maxCgText: MutableState<String>
) {
    // 电池类型选择，两个按钮等分宽度
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Keeps the current segment and re-derives the selection from the options rebuilt for
        // "lfp". If every option is disabled, selectedCells becomes null and customText is left as
        // it was. customText is only overwritten outside custom mode, so a typed voltage survives
        // a type switch; an option value of 58.4 would be written as "58.4".
        SegmentButton(
            text = "磷酸铁锂",
            active = batType.value == "lfp",
            modifier = Modifier.weight(1f),
            onClick = {
                batType.value = "lfp"
                val first = CurveTemplates.buildCellOptions("lfp", segment.value, modelMaxVolt)
                    .firstOrNull { !it.disabled }
                selectedCells.value = first?.cells
                if (!isCustom.value) first?.let { customText.value = "%.1f".format(it.value) }
            }
        )
        // Same flow as the lfp button, with the options rebuilt for "nmc".
        SegmentButton(
            text = "三元/锰系",
            active = batType.value == "nmc",
            modifier = Modifier.weight(1f),
            onClick = {
                batType.value = "nmc"
                val first = CurveTemplates.buildCellOptions("nmc", segment.value, modelMaxVolt)
                    .firstOrNull { !it.disabled }
                selectedCells.value = first?.cells
                if (!isCustom.value) first?.let { customText.value = "%.1f".format(it.value) }
            }
        )
    }
    Spacer(Modifier.height(12.dp))

    // 区段与串数选择，自定义时整体半透明
    Column(
        modifier = Modifier.alpha(if (isCustom.value) 0.45f else 1f),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 电压区段按钮
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Buttons appear in the iteration order of VOLTAGE_RANGE's keys, and each key serves
            // as both the label and the stored segment value.
            for (seg in CurveTemplates.VOLTAGE_RANGE.keys) {
                // Disabled segments are still drawn and receive clicks, but the click body skips
                // them and they are faded to 0.45.
                val disabledSeg = CurveTemplates.segmentDisabled(batType.value, seg, modelMaxVolt)
                // In custom mode no segment is highlighted, even though segment.value keeps its
                // last value.
                val selectedSeg = segment.value == seg && !isCustom.value
                SegmentButton(
                    text = seg,
                    active = selectedSeg,
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (disabledSeg) 0.45f else 1f),
                    onClick = {
                        if (!disabledSeg) {
                            // Picking a segment always leaves custom mode and, unlike the type
                            // buttons, always overwrites customText with the first enabled
                            // option's voltage.
                            segment.value = seg
                            isCustom.value = false
                            val first = CurveTemplates.buildCellOptions(batType.value, seg, modelMaxVolt)
                                .firstOrNull { !it.disabled }
                            selectedCells.value = first?.cells
                            first?.let { customText.value = "%.1f".format(it.value) }
                        }
                    }
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // 串数选项，两列
        options.chunked(2).forEach { row ->
            Row(modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                row.forEach { opt ->
                    Surface(
                        modifier = Modifier.weight(1f)
                            .alpha(if (opt.disabled) 0.45f else 1f)
                            .clickable(
                                enabled = !opt.disabled,
                                onClick = {
                                    // 超过机型最高电压的选项点击无效
                                    if (modelMaxVolt == null || opt.value <= modelMaxVolt) {
                                        isCustom.value = false
                                        selectedCells.value = opt.cells
                                        customText.value = "%.1f".format(opt.value)
                                    }
                                }
                            ),
                        shape = RoundedCornerShape(12.dp),
                        color = if (!isCustom.value && selectedCells.value == opt.cells) Design.primary
                                else Design.grayContainer
                    ) {
                        Column(modifier = Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.Top) {
                            Text("${opt.cells}S · ${"%.1f".format(opt.value)}V", color = if (!isCustom.value && selectedCells.value == opt.cells)
                                Color.White else Design.textPrimary, fontSize = 14.sp)
                            if (opt.disabled) {
                                Text("禁用", color = if (!isCustom.value && selectedCells.value == opt.cells)
                                    Color.White.copy(alpha = 0.9f) else Design.accentRed, fontSize = 11.sp)
                            }
                        }
                    }
                }
                // On an odd count the last row gets a weighted spacer so the lone option keeps
                // half width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

    // 自定义开关
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = { isCustom.value = true }),
        shape = RoundedCornerShape(12.dp),
        color = if (isCustom.value) Design.primary else Design.grayContainer
    ) {
        // Tapping this switch only sets isCustom; it leaves selectedCells and customText
        // untouched, so the field below starts with the last option's voltage.
        Row(modifier = Modifier.padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center) {
            Text("自定义最高电压", color = if (isCustom.value) Color.White else Design.textPrimary, fontSize = 14.sp)
        }
    }
    // Only the first element of the hint pair is used, as the field's placeholder.
    val hint = CurveTemplates.customVoltHint(batType.value, modelMaxVolt)
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.alpha(if (isCustom.value) 1f else 0.45f)) {
        Text("最高电压", modifier = Modifier.width(70.dp), color = Design.textPrimary, fontSize = 14.sp)
        // Any edit, including clearing the field, forces custom mode and drops the cell selection.
        // The text is not filtered here, so parsing and range checks depend on the caller.
        OutlinedTextField(
            value = customText.value, onValueChange = { customText.value = it; isCustom.value = true
                selectedCells.value = null  },
            modifier = Modifier.weight(1f),
            placeholder = { Text(hint.first.toString(), fontSize = 13.sp, color = Design.textTertiary) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        Text("V", modifier = Modifier.padding(start = 6.dp),
            color = Design.textSecondary, fontSize = 14.sp)
    }
    Spacer(Modifier.height(12.dp))

    // This flag gates only the maximum charge time editor, not the custom voltage field above.
    if (!customVoltageEnabled) {
        // 不可设置时只展示当前生效的最长充电时间
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            color = Design.iconBgGray) {
            Column(modifier = Modifier.padding(12.dp)) {
                // When curMaxCgTimeSec is null the grey surface is drawn empty.
                curMaxCgTimeSec?.let {
                    Text("当前生效：${formatDurationCn(it)}",
                        color = Design.textTertiary,
                        fontSize = 11.sp)
                }
            }
        }
    } else {
        // 最长充电时间输入
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            Text("最长充电时间", modifier = Modifier.width(92.dp),
                color = Design.textPrimary, fontSize = 14.sp)
            // Input keeps digits only and at most four of them, so "12a345" becomes "1234" and the
            // largest value is 9999; the 5–4320 range is judged through maxCgValid.
            OutlinedTextField(
                value = maxCgText.value,
                onValueChange = {
                    val filtered = it.filter { c -> c.isDigit() }.take(4)
                    maxCgText.value = filtered
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("0", fontSize = 13.sp, color = Design.textTertiary) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            Text("分钟", modifier = Modifier.padding(start = 6.dp),
                color = Design.textSecondary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(4.dp))
        // This rule text always shows and turns red whenever maxCgValid is false, even when the
        // field is empty.
        Text("0 = 默认 16 小时，范围 5~4320 分钟（超过最长充电时间按满充停止）",
            modifier = Modifier.padding(start = 4.dp),
            color = if (maxCgValid) Design.textTertiary else Design.accentRed,
            fontSize = 11.sp)
        // The extra error line appears only for non-empty invalid input, so an empty field never
        // shows it.
        if (!maxCgValid && maxCgText.value.isNotEmpty()) {
            Text("请输入 0 或 5~4320 之间的分钟数",
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                color = Design.accentRed,
                fontSize = 11.sp)
        }
        // The active value is supplied in seconds and formatted by formatDurationCn, while the
        // input above is in minutes.
        curMaxCgTimeSec?.let {
            Text("当前生效：${formatDurationCn(it)}",
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                color = Design.textTertiary,
                fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
}
