/*
 * Holds one product's card fields and derives its display chips from the key specs.
 */
package com.dorlabex.jlcg.content

/** A compact card-level product summary. */
data class ProductBrief(
    val model: String,
    val series: String = "",           // series grouping label
    val seriesLabel: String = "",      // display label of the model category
    val application: String = "",
    val name: String = "",
    val tagline: String = "",
    val keySpecs: List<String> = emptyList(),
    val highlights: List<String> = emptyList(),
    val cover: String? = null,
    val image: String? = null,
) {
    /** Card/list chips: trimmed key specs without voltage-only entries, else all non-empty specs. */
    val chips: List<String>
        get() {
            // Trimming first lets padded entries still match VOLTAGE_ONLY or count as empty.
            val filtered = keySpecs
                .map { it.trim() }
                .filter { it.isNotEmpty() && !VOLTAGE_ONLY.matches(it) }
            // Falls back to all trimmed non-empty specs when every one matched VOLTAGE_ONLY; an
            // empty keySpecs yields an empty list.
            return filtered.ifEmpty { keySpecs.map { it.trim() }.filter { it.isNotEmpty() } }
        }

    companion object {
        /** A key spec that is only a voltage, e.g. "48V" or "72 V". */
        private val VOLTAGE_ONLY = Regex("""\d+(\.\d+)?\s*V""", RegexOption.IGNORE_CASE)
    }
}
