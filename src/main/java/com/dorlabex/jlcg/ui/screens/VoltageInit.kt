package com.dorlabex.jlcg.ui.screens

/**
 * 电池电压界面的初始输入状态。
 *
 * @property isCustom 是否显示自定义电压
 * @property customVolt 自定义电压
 * @property batType 电池类型显示文本
 * @property segment 串数段显示文本
 * @property selectedCells 已选串数
 */
internal data class VoltageInit(
    val batType: String,
    val segment: String,
    val isCustom: Boolean,
    val customVolt: Double,
    val selectedCells: Int?
)
