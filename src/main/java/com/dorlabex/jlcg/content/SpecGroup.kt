package com.dorlabex.jlcg.content

/** 规格参数分组 */
data class SpecGroup(
    val group: String = "",
    val items: List<SpecItem> = emptyList(),
) {
    /** APP 展示用，移除「额定电压」 */
    val displayItems get() = items.filter { it.label != "额定电压" }
}
