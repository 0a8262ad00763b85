/*
 * Built-in fault table. Each entry pairs a red/green LED blink pattern with a fault name and a
 * remedy. Patterns are written as letter codes, and seq turns them into FaultLed values through
 * FaultLed.of, treating any unknown letter as RED.
 */
package com.dorlabex.jlcg.content

/**
 * 内置默认故障码表。
 */
object FaultCatalog {

    /**
     * Equals the length of the longest default pattern, the eight-blink lock entry.
     */
    const val SEQUENCE_LENGTH = 8

    /**
     * Patterns share prefixes, so r,g and r,g,r are different faults. Only the full length and
     * order tell entries apart.
     */
    val DEFAULT: List<FaultEntry> = listOf(
        FaultEntry(seq("r","g"),            "过流保护", "检查输出线路是否短路、电池是否异常，排除后重新上电。"),
        FaultEntry(seq("r","g","r"),        "过压保护", "确认电池组电压与充电器型号匹配，勿混用不同电压平台电池。"),
        FaultEntry(seq("r","g","r","g"),    "过温保护", "检查进出风口是否被遮挡，移至通风处，冷却后自动恢复。"),
        FaultEntry(seq("r","g","r","g","r"),"电池反接", "检查输出极性与电池接口极性是否一致，联系经销商调整接口。"),
        FaultEntry(seq("r","g","r","g","r","g"),"电池错误","确认充电器型号与电池规格参数一致。"),
        FaultEntry(seq("g","r"),            "外部温度传感器错误", "检查温度传感器连线，联系售后检修。"),
        FaultEntry(seq("g","r","g"),        "电池过热", "暂停充电，待电池冷却后重试；频繁出现请联系售后。"),
        FaultEntry(seq("g","r","g","r"),    "充电器自身故障", "停止使用，联系经销商或厂家检修。"),
        FaultEntry(seq("g","r","g","r","g","r","g","r"),"充电机锁机","故障自诊断已锁定，请联系厂家解锁处理。")
    )

    // 未识别的代码按红灯处理
    private fun seq(vararg codes: String) =
        codes.map { FaultLed.of(it) ?: FaultLed.RED }
}
