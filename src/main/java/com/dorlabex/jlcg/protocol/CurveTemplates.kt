/*
 * Holds the two battery charge curves and turns one of them into firmware register values. The
 * caller picks a Template, either directly or with inferBatType from the live pack voltage and
 * cell count. buildUserTuningFields then scales the template's per-cell ratios to that pack and
 * returns named ×100 integer fields. fieldsToRegisters packs those fields into a fixed 16-word
 * order. The cell-option and hint helpers size the custom-voltage UI from the same per-cell full
 * voltages.
 */
package com.dorlabex.jlcg.protocol

/** 充电曲线模板 + 固件寄存器映射 */
object CurveTemplates {

    /**
     * Only ratios of the per-cell voltages to cellVoltFull reach the registers, so a template
     * works for any cell count; the percentages apply to the pack current.
     */
    data class Template(
        val key: String,
        val name: String,
        val cellVoltFull: Double,      // 单格满充电压 V
        val cellVoltPreCg: Double,     // 单格预充阈值 V
        val cellVoltCv: Double,        // 单格 CV 转折 V
        val cellVoltRecharge: Double,  // 单格再满充阈值 V
        val preCgCurPct: Int,          // 预充电流占比 %
        val cvCgCurPct: Int,           // CV 电流占比 %
        val cutoffCurPct: Int,         // 截止电流占比 %
        val maxCgTimeSec: Int,         // 最大充电时间 s
        val rampDownStep: Int,         // 降流步长
        val activeMode: Int,           // 激活模式
        val activeTime: Int,           // 激活时间
    )

    val LFP = Template("lfp", "磷酸铁锂", 3.65, 2.70, 3.55, 3.33, 25, 50, 10, 43200, 10, 1, 10)
    val NMC = Template("nmc", "三元/锰系", 4.20, 3.00, 4.17, 4.10, 50, 75, 10, 43200, 10, 1, 10)

    /** 自定义档电压硬下限 */
    const val MIN_CUSTOM_VOLT = 12.0

    /** 电压档位合理范围 V */
    val VOLTAGE_RANGE = mapOf(
        "48V" to 50.0..62.0,
        "60V" to 58.0..76.0,
        "72V" to 76.0..96.0,
    )

    /** 电池类型 × 电压档位 → 典型串数(自定义档用) */
    private val CELL_RANGE = mapOf(
        "lfp" to mapOf("48V" to 15..16, "60V" to 17..20, "72V" to 22..25),
        "nmc" to mapOf("48V" to 13..14, "60V" to 15..17, "72V" to 19..22),
    )

    /**
     * Any key other than "nmc", including unknown ones, yields LFP.
     */
    fun byKey(key: String) = if (key == "nmc") NMC else LFP

    /** 从当前生效参数反推电池类型: 单格电压最接近其满充电压的模板,相等时取 LFP */
    fun inferBatType(effectiveVoltV: Double, cells: Int): Template {
        // Non-positive input falls back to LFP, which also avoids dividing by zero cells.
        if (effectiveVoltV <= 0 || cells <= 0) return LFP
        val cellV = effectiveVoltV / cells
        val dLfp = kotlin.math.abs(cellV - LFP.cellVoltFull)
        val dNmc = kotlin.math.abs(cellV - NMC.cellVoltFull)
        // Example: 58.4 V / 16 cells = 3.65 V per cell gives LFP; 54.6 V / 13 = 4.20 V gives NMC;
        // an exact midpoint gives LFP.
        return if (dLfp <= dNmc) LFP else NMC
    }

    /** 模板换算: 百分比×电流 + 电压系数×满充电压,数值均 ×100 取整 */
    fun buildUserTuningFields(t: Template, voltV: Double, curA: Double): Map<String, Int> {
        // Throws IllegalArgumentException when either value is zero or negative.
        require(voltV > 0 && curA > 0) { "当前生效参数未就绪" }
        // Math.rint rounds to the nearest integer, with halves going to even. Example for LFP at
        // 58.4 V and 20 A: the precharge voltage is 2.70/3.65×58.4 = 43.2 V, stored as 4320.
        // curX100 is 2000, so the precharge current is 25% of it, 500.
        val voltX100: (Double) -> Int = { Math.rint(it * 100).toInt() }
        val curX100 = Math.rint(curA * 100).toInt()
        return mapOf(
            "BtUserEnable" to 1,
            "BtUserVoltage" to voltX100(voltV),
            "BtUserCurrent" to curX100,
            "BtUserPreChargeVolt" to voltX100(t.cellVoltPreCg / t.cellVoltFull * voltV),
            "BtUserCVChargeVolt" to voltX100(t.cellVoltCv / t.cellVoltFull * voltV),
            "BtUserRechargeVolt" to voltX100(t.cellVoltRecharge / t.cellVoltFull * voltV),
            "BtUserPreCgCur" to Math.rint(t.preCgCurPct * curX100 / 100.0).toInt(),
            "BtUserCvCgCur" to Math.rint(t.cvCgCurPct * curX100 / 100.0).toInt(),
            "BtUserCutoffCur" to Math.rint(curX100 * t.cutoffCurPct / 100.0).toInt(),
            "RampDownStep" to t.rampDownStep,
            "BtUserActiveMode" to t.activeMode,
            "BtUserActiveTime" to t.activeTime,
            "BtUserMaxCgTime" to t.maxCgTimeSec,
        )
    }

    /** 寄存器值数组(长度 16,每项 16 位;最大充电时间拆为低/高两个字) */
    fun fieldsToRegisters(fields: Map<String, Int>): List<Int> {
        // Missing keys become 0. CP mode and max power are not set by buildUserTuningFields, so
        // they stay 0 unless the caller adds them.
        val reg: (String) -> Int = { k -> (fields[k] ?: 0) and 0xFFFF }
        // The 32-bit time fills the last two words, low word first. Because 43200 fits in 16 bits,
        // its high word is 0.
        val maxCgTime = fields["BtUserMaxCgTime"] ?: 0
        return listOf(
            reg("BtUserEnable"), reg("BtUserCPModeEnable"), reg("BtUserMaxPower"),
            reg("BtUserVoltage"), reg("BtUserCurrent"),
            reg("BtUserActiveMode"), reg("BtUserActiveTime"),
            reg("BtUserPreChargeVolt"), reg("BtUserCVChargeVolt"),
            reg("BtUserPreCgCur"), reg("BtUserCvCgCur"), reg("BtUserCutoffCur"),
            reg("BtUserRechargeVolt"), reg("RampDownStep"),
            maxCgTime and 0xFFFF, (maxCgTime ushr 16) and 0xFFFF,
        )
    }

    /** 自定义滑块允许的电压范围: 12V ~ 单格满充电压×26 */
    fun voltRange(t: Template): ClosedFloatingPointRange<Double> = MIN_CUSTOM_VOLT..(t.cellVoltFull * 26)

    /** 自定义档串数选项 */
    data class CellOption(val cells: Int, val value: Double, val disabled: Boolean)

    fun buildCellOptions(batType: String, segment: String, maxVolt: Double?): List<CellOption> {
        val t = byKey(batType)
        // An unknown type or segment gives an empty list. segmentDisabled then returns true,
        // because all() is true on an empty list.
        val range = CELL_RANGE[batType]?.get(segment) ?: return emptyList()
        return range.map { s ->
            val v = (t.cellVoltFull * s * 100).toInt() / 100.0
            // A null maxVolt never disables an option.
            CellOption(s, v, maxVolt != null && v > maxVolt)
        }
    }

    /** 整档所有串数装不下(maxVolt 太低) → 禁用该电压按钮 */
    fun segmentDisabled(batType: String, segment: String, maxVolt: Double?): Boolean =
        buildCellOptions(batType, segment, maxVolt).all { it.disabled }

    /** 自定义滑块提示: 硬下限 ~ min(单格满充电压×26, maxVolt) */
    fun customVoltHint(batType: String, maxVolt: Double?): Pair<Double, Double> {
        val t = byKey(batType)
        // Example: LFP gives 3.65 × 26 = 94.9. A maxVolt of 80 lowers the upper bound to 80.
        val hi = (t.cellVoltFull * 26).let { if (maxVolt != null && maxVolt < it) maxVolt else it }
        return MIN_CUSTOM_VOLT to hi
    }
}
