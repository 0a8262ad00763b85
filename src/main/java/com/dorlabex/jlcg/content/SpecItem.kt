/*
 * One label/value spec row; SpecGroup filters rows by exact label.
 */
package com.dorlabex.jlcg.content

data class SpecItem(
    val label: String = "",
    val value: String = "",
)
