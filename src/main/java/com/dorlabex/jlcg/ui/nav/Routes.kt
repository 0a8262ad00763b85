/*
 * Defines navigation route strings, pairing each parameterised pattern with a builder that fills
 * its placeholder.
 */
package com.dorlabex.jlcg.ui.nav

/**
 * 导航路由。
 */
internal object Routes {
    const val DISCOVER = "discover"
    const val CURVE = "curve"
    const val PROFILE = "profile"
    const val DEVICE = "device"
    const val FAULT = "fault"

    const val BT_TOOL = "bttool"

    const val PRODUCTS = "products"

    /** 单机型详情，{model} 为机型名。 */
    const val PRODUCT_DETAIL = "product/{model}"

    fun productDetail(model: String) = "product/$model"

    /** 定时充电。 */
    const val TIMER = "timer"

    /** OTA 升级。 */
    const val OTA = "ota"

    /** 调试页。 */
    const val DEBUG = "debug"

    /** 文档页，{docId} 为文档 id；可选 ?anchor= 锚点，为 null 或空白时省略。 */
    const val DOCS = "docs/{docId}?anchor={anchor}"

    fun docsRoute(docId: String, anchor: String? = null): String {
        // The query is dropped when the anchor is null, empty or whitespace, so docsRoute("a", "
        // ") gives "docs/a".
        val query = if (anchor != null && anchor.isNotBlank()) "?anchor=$anchor" else ""
        return "docs/$docId$query"
    }
}
