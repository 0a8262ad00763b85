package com.dorlabex.jlcg.ui.screens

/** 探测结果：地址 + 读回的值（可为 null）+ 结果码 result。 */
data class RegCell(val addr: Int, val value: Int?, val result: Int = 0)
