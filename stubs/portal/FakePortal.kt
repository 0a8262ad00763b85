/*
 * Stand-in for the product portal (the server behind PortalApi's default origin). A small HTTP
 * server on 127.0.0.1 with an ephemeral port that serves the files of one folder:
 *   - the content bundle `content.json` at PortalApi.CONTENT_URL's path, with an ETag made from its
 *     bytes, answering 304 when the request's If-None-Match carries that ETag;
 *   - per-model details `details/<model>.json` at the same path with `?model=<model>`;
 *   - any other file by its path (manuals, images, the update manifest and APK), 404 when absent.
 * start() sets the System property "jlcg.portal" (read by PortalApi.origin) to its origin, and
 * stop() clears it again. Files are read on every request, so a test may change them between calls.
 *
 * Start:  val portal = FakePortal.start(folder)   // folder defaults to stubs/portal/files
 * Stop:   portal.stop()
 */
package com.dorlabex.jlcg.stubs.portal

import com.dorlabex.jlcg.content.PortalApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * 门户替身：从给定目录提供内容包（ETag / 304）、机型详情、说明书、图片与更新文件。
 */
class FakePortal private constructor(val folder: File, private val server: HttpServer) {

    /** 形如 http://127.0.0.1:54321，无结尾斜杠。 */
    val origin: String = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun stop() {
        server.stop(0)
        if (System.getProperty(PROPERTY) == origin) System.clearProperty(PROPERTY)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path == URI(PortalApi.CONTENT_URL).path) {
                val model = ex.requestURI.rawQuery?.split('&')
                    ?.firstOrNull { it.startsWith("model=") }
                    ?.let { URLDecoder.decode(it.removePrefix("model="), "UTF-8") }
                if (model != null) return sendFile(ex, File(folder, "details/$model.json"))
                val bundle = File(folder, "content.json")
                if (!bundle.isFile) return send(ex, 404, null)
                val bytes = bundle.readBytes()
                val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes)
                    .joinToString("") { "%02x".format(it) }.take(16) + "\""
                ex.responseHeaders.add("ETag", etag)
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) return send(ex, 304, null)
                return send(ex, 200, bytes, "application/json; charset=utf-8")
            }
            sendFile(ex, File(folder, path.removePrefix("/")))
        } finally {
            ex.close()
        }
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return send(ex, 404, null)
        val type = when (file.extension.lowercase()) {
            "json" -> "application/json; charset=utf-8"
            "md" -> "text/markdown; charset=utf-8"
            "html" -> "text/html; charset=utf-8"
            "webp" -> "image/webp"
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        send(ex, 200, file.readBytes(), type)
    }

    /** body 为 null 时不带响应体（304 / 404）。 */
    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, type: String? = null) {
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        if (body == null || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    companion object {
        /** PortalApi.origin 读取的 System property。 */
        const val PROPERTY = "jlcg.portal"

        /** AppRun 用的示例门户文件（相对项目根目录）。 */
        val SAMPLE_FILES = File("stubs/portal/files")

        fun start(folder: File = SAMPLE_FILES): FakePortal {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val portal = FakePortal(folder, server)
            server.createContext("/") { portal.handle(it) }
            server.start()
            System.setProperty(PROPERTY, portal.origin)
            return portal
        }
    }
}
