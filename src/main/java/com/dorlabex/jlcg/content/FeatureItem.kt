/*
 * Feature card data; every field defaults to empty.
 */
package com.dorlabex.jlcg.content

data class FeatureItem(
    val title: String = "",
    val desc: String = "",
    val tags: List<String> = emptyList(),
    val promoMetric: String = ""
)
