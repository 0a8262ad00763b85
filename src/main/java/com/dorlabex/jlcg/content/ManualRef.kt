/*
 * Describes a readable document, and derives its format check and display size from the stored
 * fields.
 */
package com.dorlabex.jlcg.content

/** 
 * 指向一份可读资料（使用说明书 / 故障码手册）。
 */
data class ManualRef(
    val id: String,
    val title: String = "",
    val subtitle: String = "",
    val format: String = "markdown",
    /** 正文 URL。 */
    val url: String = "",
    val version: String = "",
    val size: Long = 0,
    /** assets/ 下的文件名（如 "manual_default.md"）。 */
    val bundledAsset: String? = null,
    /** 应用内分节索引。 */
    val sections: List<DocSection> = emptyList()
) {
    /**
     * Case-insensitive, so "Markdown" also counts.
     */
    val isMarkdown: Boolean get() = format.equals("markdown", ignoreCase = true)
    /**
     * Rounds bytes to the nearest KB: 1536 gives 2 KB and 511 gives 0 KB; a zero or negative size
     * gives an empty string.
     */
    val sizeText: String get() = if (size <= 0) "" else "${(size + 512) / 1024} KB"
}
