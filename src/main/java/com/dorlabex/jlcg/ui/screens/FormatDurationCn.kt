/*
 * Formats a number of seconds as Chinese hours, minutes and seconds, leaving out zero parts: 57600
 * gives "16小时", 5430 gives "1小时30分钟30秒", and 0 gives "0秒".
 */
package com.dorlabex.jlcg.ui.screens

/** 秒数转中文时长（省略为 0 的部分）。 */
fun formatDurationCn(sec: Long): String {
    val h = sec / 3600
    val m = sec % 3600 / 60
    val s = sec % 60
    val text = buildString {
        if (h > 0) append("${h}小时")
        if (m > 0) append("${m}分钟")
        if (s > 0) append("${s}秒")
    }
    return text.ifEmpty { "0秒" }
}
