/*
 * LED colours, each keyed by a one-letter code.
 */
package com.dorlabex.jlcg.content

/**
 * 发光灯颜色。
 */
enum class FaultLed(val code: String) {
    RED("r"),
    GREEN("g");

    companion object {
        /**
         * Trims and lowercases the input first, so " G " gives GREEN; null or unknown input gives
         * null.
         */
        fun of(raw: String?): FaultLed? {
            val c = raw?.trim()?.lowercase()
            return entries.firstOrNull { it.code == c }
        }
    }
}
