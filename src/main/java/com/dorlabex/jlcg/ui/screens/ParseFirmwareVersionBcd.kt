/*
 * Reads the firmware version from a firmware file name such as "JLCG_V1.2.3.bin" and packs it as
 * BCD, one digit per nibble, into the u16 version field of the OTA START payload.
 */
package com.dorlabex.jlcg.ui.screens

/**
 * 从固件文件名取版本号并按 BCD 打包：`x.y.z` 三段各一位十进制数，依次放入 bit8-11、bit4-7、bit0-3
 * （与 formatModuleVersion 的显示顺序相同），如 "JLCG_V1.2.3.bin" → 0x0123。
 * 前缀 v/V 可省；文件名中无 `x.y.z` 形式的版本（或某段超过一位数）时返回 null。
 */
internal fun String.parseFirmwareVersionBcd(): Int? {
    val m = Regex("""(?<![\d.])[vV]?(\d)\.(\d)\.(\d)(?![\d])""").find(this) ?: return null
    val (major, minor, patch) = m.destructured
    return (major.toInt() shl 8) or (minor.toInt() shl 4) or patch.toInt()
}
