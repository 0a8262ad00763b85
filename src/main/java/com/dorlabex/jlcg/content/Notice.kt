/*
 * One notice on the Discover tab: a title linking to a page, with its publishing date as text.
 */
package com.dorlabex.jlcg.content

/** 公告 */
data class Notice(
    val id: String = "",
    val title: String = "",
    val url: String = "",
    val publishedAt: String = "",
)
