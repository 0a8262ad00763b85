/*
 * Turns an item key function into an index-based one through items[index].
 */
package com.dorlabex.jlcg.ui.screens

class DebugScreenItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
