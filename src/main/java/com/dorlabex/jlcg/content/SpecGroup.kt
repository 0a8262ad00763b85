package com.dorlabex.jlcg.content

/** 规格参数分组 */
data class SpecGroup(
    val group: String = "",
    val items: List<SpecItem> = emptyList(),
) {
    /** APP 展示用，移除「额定电压」 */
    val displayItems get() = items.filter { it.label != "额定电压" }
}

/** 详情页展示的规格行：BX 系列电压可调，移除「额定电压」；其余系列全部展示。 */
fun displayItemsOf(group: SpecGroup, isBx: Boolean): List<SpecItem> =
    if (isBx) group.displayItems else group.items
