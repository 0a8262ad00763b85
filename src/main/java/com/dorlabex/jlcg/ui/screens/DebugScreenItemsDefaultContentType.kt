/*
 * A stateless singleton, so one shared instance serves every list as its per-item mapper.
 */
package com.dorlabex.jlcg.ui.screens

/** items 的默认 contentType，恒为 null。 */
object DebugScreenItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
