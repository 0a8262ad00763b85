/*
 * Holds one manual section reference; level defaults to 2.
 */
package com.dorlabex.jlcg.content

data class DocSection(
    val id: String,
    val title: String,
    val level: Int = 2,
)
