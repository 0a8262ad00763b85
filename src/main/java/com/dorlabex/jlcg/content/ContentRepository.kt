/*
 * Serves the product catalog, per-product detail pages and manuals to the UI, each resolved from
 * the portal, then files under the app's content directory, then the bundled asset. refresh
 * fetches the catalog through PortalApi under a mutex, stores the body and its ETag on disk, and
 * publishes the result through state. When the fetch fails, applyFallback re-parses the disk copy
 * or keeps the bundled content. detail and loadDoc resolve items one at a time with their own
 * caches. loadDoc only goes online within an hour of the last delivered bundle, which it reads
 * from lastRemoteOkAt.
 */
package com.dorlabex.jlcg.content

import android.content.Context
import android.os.SystemClock
import com.dorlabex.jlcg.App
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dynamic product content.
 *
 * Resolution is layered:
 *     network refresh  →  on-disk cache  →  bundled asset (first-run content).
 *
 * [refresh] sends the stored ETag with the bundle.json request, so an unchanged
 * catalog is not transferred again; the in-memory [state] is served meanwhile.
 */
object ContentRepository {

    /** In-process memory TTL: how often [refresh] actually talks to the portal again. */
    private const val TTL_MS = 10 * 60 * 1000L

    /**
     * After a successful portal contact, remote documents are re-fetched for this long.
     * Outside this window the on-disk copy is used instead.
     */
    private const val ONLINE_WINDOW_MS = 60 * 60 * 1000L

    /**
     * Serializes refresh so that only one portal request and one set of cache writes is in flight
     * at a time.
     */
    private val mutex = Mutex()
    /**
     * Set before the request is sent, so a failed attempt also waits a full TTL_MS before
     * retrying. It starts a full TTL_MS back, so the first unforced call goes out even soon after
     * boot.
     */
    private var lastAttemptAt = -TTL_MS

    /**
     * elapsedRealtime of the last successful portal contact — drives doc freshness. It starts a
     * full window back, so no contact counts as recent before a bundle is delivered.
     */
    private var lastRemoteOkAt = -ONLINE_WINDOW_MS
    /**
     * Keyed by model and cleared whenever a new bundle arrives, and so are the per-model files on
     * disk.
     */
    private val detailCache = HashMap<String, ProductDetail>()

    /** The parsed bundled asset, kept so bundled details and manuals can be served offline. */
    private var bundledRoot: JSONObject? = null

    /**
     * loadBundled assigns bundledRoot as a side effect. bundledRoot must therefore stay declared
     * above this line, or its own null initializer would run afterwards and erase the parsed
     * asset.
     */
    private val _state = MutableStateFlow(loadBundled())
    val state: StateFlow<DiscoverContent> = _state.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** Set when a [refresh] delivers a fresh bundle, cleared when a [refresh] fails. */
    private val _remoteReachable = MutableStateFlow(false)
    val remoteReachable: StateFlow<Boolean> = _remoteReachable.asStateFlow()

    private val context: Context get() = App.instance.applicationContext
    /**
     * Calls mkdirs on every access, so callers can write into it without checking that it exists.
     */
    private val cacheDir get() = File(context.filesDir, "content").apply { mkdirs() }

    private fun loadBundled(): DiscoverContent = try {
        val root = context.assets.open("content/bundled.json")
            .bufferedReader().use { it.readText() }
            .let { JSONObject(it) }
            .also { bundledRoot = it }
        // Parsed content keeps its data but is always tagged BUNDLED, with a message telling the
        // user it will update once online.
        ContentParser.parseDiscover(root).copy(
            source = ContentSource.BUNDLED,
            message = "当前展示 APP 内置内容，联网后自动获取最新产品资料",
        )
    } catch (e: Exception) {
        // Any read or parse failure still yields a minimal intro, so state is never left without a
        // value. The exception text goes into the message.
        DiscoverContent(
            intro = ProductIntro(
                company = "示例电源制造厂",
                positioning = "中·大功率锂电池充电器专业制造商",
                about = "专注中、大功率锂电充电器研发与制造，支持 OEM/ODM 定制。",
            ),
            source = ContentSource.BUNDLED,
            message = "产品资料暂不可用：内置内容解析失败（${e.message}）",
        )
    }

    /** Detail shipped in the bundled asset, or null. */
    private fun bundledDetail(model: String): ProductDetail? {
        // Returns null both when the asset failed to load and when it has no entry for this model.
        val details = bundledRoot?.optJSONObject("details") ?: return null
        return details.optJSONObject(model)?.let { ContentParser.parseDetail(it) }
    }

    /** Pull a fresh bundle at most once per [TTL_MS] (unless [force]). */
    suspend fun refresh(force: Boolean = false) {
        // The unlocked check lets frequent callers return without suspending on the mutex.
        if (!force && SystemClock.elapsedRealtime() - lastAttemptAt < TTL_MS) return
        mutex.withLock {
            // Checked again inside the lock: a caller that waited while another refresh ran would
            // otherwise fetch a second time.
            if (!force && SystemClock.elapsedRealtime() - lastAttemptAt < TTL_MS) return
            lastAttemptAt = SystemClock.elapsedRealtime()
            _refreshing.value = true
            try {
                val etagFile = File(cacheDir, "bundle.etag")
                val etag = etagFile.readTextOrNull()
                // A null payload on success means the server answered that the sent ETag is still
                // current.
                PortalApi.fetchDiscover(etag).fold(
                    onSuccess = { payload ->
                        if (payload == null) {
                            // 304: our on-disk copy is current. After a restart state still holds
                            // the bundled asset, so the disk copy is loaded; otherwise it is just
                            // re-validated in UI.
                            val cached = if (_state.value.source == ContentSource.BUNDLED) {
                                File(cacheDir, "bundle.json").readTextOrNull()?.let { runCatching { ContentParser.parseDiscover(JSONObject(it)) }.getOrNull() }
                            } else null
                            _state.value = (cached ?: _state.value).copy(source = ContentSource.REMOTE)
                        } else {
                            // Only a delivered bundle marks the portal as reachable and opens the
                            // one-hour window that loadDoc relies on.
                            lastRemoteOkAt = SystemClock.elapsedRealtime()
                            _remoteReachable.value = true
                            // The raw text is stored rather than the parsed object, so
                            // applyFallback can parse it again later. The ETag is kept only when
                            // the server returned one.
                            writeText(File(cacheDir, "bundle.json"), payload.raw)
                            payload.etag?.let { writeText(etagFile, it) }
                            // Details parsed from an older catalog could be stale, so they are
                            // dropped from memory and disk and reloaded from network or asset on
                            // demand.
                            detailCache.clear()
                            cacheDir.listFiles { f -> f.name.startsWith("detail-") }?.forEach { it.delete() }
                            _state.value = payload.content.copy(source = ContentSource.REMOTE)
                        }
                    },
                    onFailure = { applyFallback(it.message) },
                )
            } finally {
                _refreshing.value = false
            }
        }
    }

    /** Network dead → expose cache, and failing that, surface bundled content. */
    private fun applyFallback(error: String?) {
        // Disk cache comes first. If the file is missing, empty or unparseable, the current state
        // is kept and only relabelled.
        _remoteReachable.value = false
        val cached = File(cacheDir, "bundle.json").readTextOrNull()
        if (cached != null) {
            val parsed = runCatching { ContentParser.parseDiscover(JSONObject(cached)) }.getOrNull()
            if (parsed != null) {
                _state.value = parsed.copy(
                    source = ContentSource.CACHE,
                    message = "未能连接官网，显示本地缓存内容（${error ?: "网络不可用"}）",
                )
                return
            }
        }
        // This keeps whatever content is already shown, including earlier remote content, and
        // changes only its source tag and message.
        _state.value = _state.value.copy(
            source = ContentSource.BUNDLED,
            message = "未能连接官网，显示 APP 内置内容（${error ?: "网络不可用"}）",
        )
    }

    /**
     * Full spec page for one product. Memory → disk cache → network → bundled.
     */
    suspend fun detail(model: String): ProductDetail? {
        // Each source that answers also fills detailCache, so later calls for the same model
        // return from memory.
        detailCache[model]?.let { return it }
        val cacheFile = File(cacheDir, "detail-$model.json")
        // A corrupt cache file parses to null and falls through to the network instead of
        // throwing.
        cacheFile.readTextOrNull()?.let { runCatching { ContentParser.parseDetail(JSONObject(it)) }.getOrNull() }?.let {
            detailCache[model] = it
            return it
        }
        PortalApi.fetchDetail(model).getOrNull()?.let {
            detailCache[model] = it
            // Written back as JSON so the next lookup can use the same parseDetail path as the
            // other sources.
            withContext(Dispatchers.IO) { writeText(cacheFile, detailToJson(it)) }
            return it
        }
        // Null when no layer knows the model. A bundled hit is memoized too, so an offline session
        // stops retrying the network.
        return bundledDetail(model)?.also { detailCache[model] = it }
    }

    /** Round-trip a ProductDetail back to JSON so it can be cached verbatim. */
    private fun detailToJson(d: ProductDetail): String {
        val root = JSONObject()
        root.put("model", d.brief.model)
        root.put("name", d.brief.name)
        root.put("series", d.brief.series)
        root.put("seriesLabel", d.brief.seriesLabel)
        root.put("application", d.brief.application)
        root.put("tagline", d.brief.tagline)
        root.put("keySpecs", JSONArray(d.brief.keySpecs))
        root.put("highlights", JSONArray(d.brief.highlights))
        // org.json removes a key when it is given a null value. JSONObject.NULL keeps the key
        // present with an explicit null.
        root.put("cover", d.brief.cover ?: JSONObject.NULL)
        root.put("image", d.brief.image ?: JSONObject.NULL)
        root.put("features", JSONArray().apply {
            d.features.forEach {
                put(JSONObject().apply {
                    put("title", it.title); put("desc", it.desc)
                    put("tags", JSONArray(it.tags))
                    put("promoMetric", it.promoMetric)
                })
            }
        })
        root.put("specs", JSONArray().apply {
            d.specs.forEach {
                put(JSONObject().apply {
                    put("group", it.group)
                    put("items", JSONArray().apply {
                        it.items.forEach { s -> put(JSONObject().put("label", s.label).put("value", s.value)) }
                    })
                })
            }
        })
        return root.toString()
    }

    /** Document text for a manual ref, and whether it came from the portal. */
    data class DocPayload(val text: String, val fromPortal: Boolean, val name: String)

    /**
     * Resolve a manual for viewing.
     *
     * Resolution order: recent online fetch → on-disk file (incl. older online copy)
     * → APP-bundled copy → empty (caller renders a "not available" state).
     */
    suspend fun loadDoc(manual: ManualRef): DocPayload {
        /**
         * The extension is part of the cache file name, so a Markdown copy and an HTML copy of the
         * same id never overwrite each other.
         */
        val ext = if (manual.isMarkdown) "md" else "html"
        val cacheFile = File(cacheDir, "doc-${manual.id}.$ext")

        /**
         * Example: a bundle delivered 30 minutes ago is within the 60-minute window, so the portal
         * is tried first. After 61 minutes the disk copy is used without any network request.
         */
        val recentlyOnline = SystemClock.elapsedRealtime() - lastRemoteOkAt < ONLINE_WINDOW_MS
        if (recentlyOnline && manual.url.isNotBlank()) {
            // A failed or empty download is not cached and falls through to the on-disk copy.
            PortalApi.fetchDoc(PortalApi.absoluteUrl(manual.url)).getOrNull()?.let { bytes ->
                if (bytes.isNotEmpty()) {
                    withContext(Dispatchers.IO) { writeBytes(cacheFile, bytes) }
                    return DocPayload(String(bytes, Charsets.UTF_8), true, manual.title)
                }
            }
        }

        /**
         * The disk copy may come from an earlier online session, so it is reported with fromPortal
         * false.
         */
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            return DocPayload(cacheFile.readText(Charsets.UTF_8), false, manual.title)
        }
        /**
         * An explicit asset on the ref takes precedence. Otherwise the bundled manuals array is
         * scanned for a matching id.
         */
        val asset = manual.bundledAsset
            ?: bundledRoot?.optJSONArray("manuals")?.let { arr ->
                (0 until arr.length()).firstNotNullOfOrNull { i ->
                    val o = arr.optJSONObject(i)
                    if (o != null && o.optString("id") == manual.id) o.optString("bundledAsset") else null
                }
            }
            ?: return DocPayload("", false, manual.title)
        /**
         * A missing or unreadable asset yields empty text, which the caller treats as not
         * available.
         */
        val text = withContext(Dispatchers.IO) {
            runCatching { context.assets.open(asset).bufferedReader().use { it.readText() } }.getOrNull()
        } ?: return DocPayload("", false, manual.title)
        return DocPayload(text, false, manual.title)
    }

    /**
     * A zero-length file counts as absent, and so does any read error.
     */
    private fun File.readTextOrNull(): String? =
        if (exists() && length() > 0L) runCatching { readText() }.getOrNull() else null

    /**
     * Write errors are swallowed, so a failed cache write never interrupts the caller. Both
     * helpers share this behavior.
     */
    private fun writeText(file: File, text: String) {
        runCatching { file.writeText(text, Charsets.UTF_8) }
    }

    private fun writeBytes(file: File, bytes: ByteArray) {
        runCatching { file.writeBytes(bytes) }
    }
}
