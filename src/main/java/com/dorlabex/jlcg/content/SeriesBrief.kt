/*
 * One series summary; every field defaults to empty, never null.
 */
package com.dorlabex.jlcg.content

data class SeriesBrief(
    val id: String = "",
    val label: String = "",
    val spec: String = "",
    val desc: String = "",
    val tags: List<String> = emptyList(),
)
