/*
 * Maps JSON content responses into the content model, stripping an optional data envelope first
 * through rootOf. parseDiscover and parseDetail are the entry points and hand nested objects to
 * the private builders. Every array goes through mapObjects or toStringList, so a missing key or a
 * wrong-typed element gives an empty list or a skipped item instead of an exception.
 */
package com.dorlabex.jlcg.content

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON 到内容模型的手写映射。
 *
 * 解析均宽容可选字段；响应若包在 `{ "data": ... }` 封套内，解析器自动剥离该外层。
 */
object ContentParser {

    /** 剥离 `data` 封套；无封套时原样返回。 */
    private fun JSONObject.rootOf(): JSONObject =
        if (has("data") && optJSONObject("data") != null) getJSONObject("data") else this

    fun parseDiscover(json: JSONObject): DiscoverContent {
        // Both {"data":{"product":…}} and {"product":…} reach the same root; a data value that is
        // not an object leaves the outer object in use.
        val root = json.rootOf()
        // A missing product becomes an empty object, so the intro holds empty strings and lists
        // instead of failing.
        val p = root.optJSONObject("product") ?: JSONObject()
        val intro = ProductIntro(
            company = p.optString("company"),
            brand = p.optString("brand"),
            slogan = p.optString("slogan"),
            description = p.optString("description"),
            series = p.optJSONArray("series").mapObjects { parseSeries(it) },
            models = p.optJSONArray("models").mapObjects { parseBrief(it) }
        )
        // source and banner are not read and keep their defaults; faults drop LEDs that
        // FaultLed.of maps to null and entries with a blank name, and when none remain faultList
        // falls back to FaultCatalog.DEFAULT.
        return DiscoverContent(
            intro = intro,
            manuals = root.optJSONArray("manuals").mapObjects { parseManual(it) },
            support = parseSupport(root.optJSONObject("support") ?: JSONObject()),
            notices = root.optJSONArray("notices").mapObjects {
                Notice(
                    id = it.optString("id"),
                    title = it.optString("title"),
                    url = it.optString("url"),
                    publishedAt = it.optString("publishedAt")
                )
            },
            updatedAt = root.optString("updatedAt"),
            heroImage = root.optString("heroImage").takeIf { it.isNotBlank() },
            faults = root.optJSONArray("faults").mapObjects { f ->
                FaultEntry(
                    seq = f.optJSONArray("seq").toStringList().mapNotNull { FaultLed.of(it) },
                    name = f.optString("name"),
                    fix = f.optString("fix")
                )
            }.filter { it.name.isNotBlank() }
        )
    }

    /** 支持 `{ "model": {…} }` 包装或裸 detail 对象；缺少型号时返回 null。 */
    fun parseDetail(json: JSONObject): ProductDetail? {
        val root = json.rootOf()
        // A model object is the detail; a plain model string makes optJSONObject return null, so
        // the root itself is read, and {"model":"X1"} and {"model":{"model":"X1"}} both give X1.
        val d = root.optJSONObject("model") ?: root
        val model = d.optString("model")
        // A blank or absent model returns null instead of an empty ProductDetail.
        if (model.isBlank()) return null
        return ProductDetail(
            brief = parseBrief(d),
            features = d.optJSONArray("features").mapObjects {
                FeatureItem(
                    title = it.optString("title"),
                    desc = it.optString("desc"),
                    tags = it.optJSONArray("tags").toStringList(),
                    promoMetric = it.optString("promoMetric")
                )
            },
            specs = d.optJSONArray("specs").mapObjects { g ->
                SpecGroup(
                    group = g.optString("group"),
                    items = g.optJSONArray("items").mapObjects {
                        SpecItem(label = it.optString("label"), value = it.optString("value"))
                    }
                )
            }
        )
    }

    /**
     * Image fields also reject the text "null", which optString yields for a JSON null, so both
     * become Kotlin null.
     */
    private fun parseBrief(o: JSONObject) = ProductBrief(
        model = o.optString("model"),
        series = o.optString("series"),
        seriesLabel = o.optString("seriesLabel"),
        application = o.optString("application"),
        name = o.optString("name"),
        tagline = o.optString("tagline"),
        keySpecs = o.optJSONArray("keySpecs").toStringList(),
        highlights = o.optJSONArray("highlights").toStringList(),
        cover = o.optString("cover").takeIf { it.isNotBlank() && it != "null" },
        image = o.optString("image").takeIf { it.isNotBlank() && it != "null" }
    )

    private fun parseSeries(o: JSONObject) = SeriesBrief(
        id = o.optString("id"),
        label = o.optString("label"),
        spec = o.optString("spec"),
        desc = o.optString("desc"),
        tags = o.optJSONArray("tags").toStringList()
    )

    /**
     * format falls back to markdown, size to 0, and section level to 2 like DocSection; a blank
     * bundledAsset becomes null.
     */
    private fun parseManual(o: JSONObject) = ManualRef(
        id = o.optString("id"),
        title = o.optString("title"),
        subtitle = o.optString("subtitle"),
        format = o.optString("format", "markdown"),
        url = o.optString("url"),
        version = o.optString("version"),
        size = o.optLong("size"),
        bundledAsset = o.optString("bundledAsset").takeIf { it.isNotBlank() },
        sections = o.optJSONArray("sections").mapObjects {
            DocSection(
                id = it.optString("id"),
                title = it.optString("title"),
                level = it.optInt("level", 2)
            )
        }
    )

    private fun parseSupport(o: JSONObject) = SupportInfo(
        phone = o.optString("phone"),
        email = o.optString("email"),
        address = o.optString("address"),
        hours = o.optString("hours"),
        siteUrl = o.optString("siteUrl")
    )

    /**
     * Skips elements that are not objects, so the result can be shorter than the array; a null
     * array gives an empty list.
     */
    private fun <T> JSONArray?.mapObjects(block: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        val out = ArrayList<T>(length())
        for (i in 0 until length()) optJSONObject(i)?.let { out.add(block(it)) }
        return out
    }

    /**
     * Reads each element as text, so numbers become strings, and leaves out blank entries; a null
     * array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>(length())
        for (i in 0 until length()) {
            val s = optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }
}
