package com.dorlabex.jlcg.content

/** 产品介绍 */
data class ProductIntro(
    val company: String = "",
    val brand: String = "",
    val slogan: String = "",
    val description: String = "",
    /** 一句话定位 */
    val positioning: String = "",
    /** 公司简介 */
    val about: String = "",
    val series: List<SeriesBrief> = emptyList(),
    val models: List<ProductBrief> = emptyList(),
)
