/*
 * Marks where loaded content came from, each with a display label.
 */
package com.dorlabex.jlcg.content

/** 内容来源。 */
enum class ContentSource(val label: String) {
    BUNDLED("内置内容"),
    CACHE("本地缓存"),
    REMOTE("门户最新")
}
