package com.dorlabex.jlcg.ui.screens

/** 一次读取的结果：[cells] 各地址的读取结果、[truncated] 是否被截断、[degraded] 是否降级读取。 */
data class ReadOutcome(
    val cells: List<RegCell>,
    val truncated: Boolean,
    val degraded: Boolean,
)
