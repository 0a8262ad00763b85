package com.dorlabex.jlcg.content

/** The full product page (features + specs) for one model. */
data class ProductDetail(
    val brief: ProductBrief,
    val features: List<FeatureItem> = emptyList(),
    val specs: List<SpecGroup> = emptyList(),
)
