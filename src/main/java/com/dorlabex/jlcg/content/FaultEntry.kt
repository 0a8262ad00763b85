/*
 * One fault row: blink pattern, fault name and remedy, all empty by default.
 */
package com.dorlabex.jlcg.content

data class FaultEntry(
    val seq: List<FaultLed> = emptyList(),
    val name: String = "",
    val fix: String = ""
)
