/*
 * Fetches portal content over HTTP with the shared client from UpdaterConfig: discover listings
 * and single-model details are parsed by ContentParser, and document files come back as raw bytes.
 * Each suspend function moves to the IO dispatcher, makes a blocking call, and turns any thrown
 * error into Result.failure. fetchDiscover sends a conditional request when the caller passes a
 * stored ETag. absoluteUrl prepares relative document paths for fetchDoc.
 */
package com.dorlabex.jlcg.content

import com.dorlabex.jlcg.updater.UpdaterConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * portal 内容拉取
 * - fetchDiscover / fetchDetail 拉取并解析内容
 * - fetchDoc 下载文件字节
 * - 所有函数 suspend + IO 线程;失败返回 Result.failure
 */
object PortalApi {

    /** portal 地址：System property "jlcg.portal"（测试指向 127.0.0.1），默认官网。 */
    val origin: String get() = System.getProperty("jlcg.portal") ?: "https://www.portal.example"

    val CONTENT_URL get() = "$origin/api/v1/app/content"

    data class DiscoverPayload(
        val content: DiscoverContent,
        val raw: String,
        val etag: String?,
    )

    /**
     * GET discover;带 ETag;304 返回 null
     * 成功返回 payload: DiscoverContent + 原始 JSON + 服务端 ETag
     */
    suspend fun fetchDiscover(etag: String? = null): Result<DiscoverPayload?> =
        withContext(Dispatchers.IO) {
            /**
             * runCatching turns HTTP, empty-body and JSON parse errors into the same failure path.
             */
            runCatching {
                val b = Request.Builder().url(CONTENT_URL)
                // A null or blank ETag sends an unconditional request, so the first fetch always
                // gets a full body.
                if (!etag.isNullOrBlank()) b.header("If-None-Match", etag)
                // use closes the response on every branch, including the ones that throw.
                UpdaterConfig.client.newCall(b.build()).execute().use { r ->
                    when {
                        // Checked before isSuccessful because 304 is not 2xx and would otherwise
                        // be reported as a failure.
                        r.code == 304 -> null
                        !r.isSuccessful -> throw IOException("HTTP ${r.code}")
                        else -> {
                            val body = r.body?.string() ?: throw IOException("空响应体")
                            val dto = ContentParser.parseDiscover(JSONObject(body))
                            // The ETag is null when the header is absent.
                            DiscoverPayload(dto, body, r.header("ETag"))
                        }
                    }
                }
            }
        }

    /**
     * GET discover 详情(单机型)
     * 非 2xx / 缺少型号 → failure
     */
    suspend fun fetchDetail(model: String): Result<ProductDetail> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(detailUrl(model)).build()
            UpdaterConfig.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val body = r.body?.string() ?: throw IOException("空响应体")
                // A null result from parseDetail becomes a failure.
                ContentParser.parseDetail(JSONObject(body)) ?: throw IOException("详情缺少型号字段")
            }
        }
    }

    /**
     * GET 文档字节;非 2xx → failure
     * @param absoluteUrl 已解析的绝对地址
     */
    suspend fun fetchDoc(absoluteUrl: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(absoluteUrl).build()
            UpdaterConfig.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                // bytes() reads the whole body into memory.
                r.body?.bytes() ?: throw IOException("空响应体")
            }
        }
    }

    /** discover 详情 URL;model 原样拼入 query */
    fun detailUrl(model: String): String =
        "${CONTENT_URL}?model=$model"

    /**
     * 解析为绝对 URL
     * - 空白 → ""
     * - 已 http(s) 开头 → 原样
     * - 相对路径 → 补 portal 域
     */
    fun absoluteUrl(url: String): String {
        if (url.isBlank()) return ""
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val rel = if (url.startsWith("/")) url else "/$url"
        return "$origin$rel"
    }
}
