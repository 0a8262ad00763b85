package com.dorlabex.jlcg.content

/** 发现（Discover）Tab 全量内容。 */
data class DiscoverContent(
    val intro: ProductIntro = ProductIntro(),
    val manuals: List<ManualRef> = emptyList(),
    val support: SupportInfo = SupportInfo(),
    val notices: List<Notice> = emptyList(),
    val updatedAt: String = "",
    val source: ContentSource = ContentSource.BUNDLED,
    /** 内容来源说明（离线、缓存等提示），由 [ContentRepository] 设置 */
    val message: String = "",
    /** 发现首页 hero 大图 */
    val heroImage: String? = null,
    /** 顶部运营 Banner */
    val banner: String? = null,
    /** 常见故障闪烁→故障码映射；为空时由 [FaultCatalog] 兜底 */
    val faults: List<FaultEntry> = emptyList(),
) {
    /** 实际生效的故障映射（为空时退回内置兜底）。 */
    val faultList: List<FaultEntry> get() = faults.ifEmpty { FaultCatalog.DEFAULT }
}
