/*
 * Turns an item content-type function into an index-based one through items[index].
 */
package com.dorlabex.jlcg.ui.screens

class DebugScreenItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
